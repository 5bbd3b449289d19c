/*
 * Shows one map marker passed as a serializable intent extra. The screen has its title, an
 * optional subtitle, a logo from MarkerManager, a visit-page view that opens the marker's URL, and
 * a MarkerPageFrag for the body.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.fragment.MarkerPageFrag;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.sdk.core.model.MapMarker;

public class MarkerPage extends FragmentActivity {

    private static final String TAG = "MarkerPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present, because every view set up below reads from the marker.
        final MapMarker marker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");
        setContentView(R.layout.marker_page);

        final TextView title = findViewById(R.id.title_bar_title);
        title.setText(marker.getTitle());

        // A null or empty subtitle hides the subtitle view.
        if (marker.getSubtitle() == null || marker.getSubtitle().length() == 0) {
            findViewById(R.id.title_bar_subtitle).setVisibility(View.GONE);
        } else {
            final TextView subtitle = findViewById(R.id.title_bar_subtitle);
            subtitle.setText(marker.getSubtitle());
        }

        ImageView logo = findViewById(R.id.icon_marker);
        logo.setImageBitmap(MarkerManager.getMarkerLogo(marker, this));

        final View visitPageView = findViewById(R.id.visit_page);
        // Hidden when the marker has no URL, so the click handler below only runs when Uri.parse
        // has a URL to work on.
        visitPageView.setVisibility(marker.getUrl() == null ? View.GONE : View.VISIBLE);
        visitPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marker.getUrl())));
            }
        });

        // Added only on first creation; after a recreation the fragment tagged "marker" is
        // restored instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.marker_page, MarkerPageFrag.newInstance(marker), "marker").commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Needs GuideApp.localeManager, which the application's attachBaseContext sets before any
        // activity is created.
        super.attachBaseContext(GuideApp.localeManager.setLocale(base));
    }

    public void onClick(View view) {
        // Only the back button is handled; it finishes the activity.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
