/*
 * Map pin for a MapMarker that owns a reusable popup view. The constructor builds marker options
 * with an icon from MarkerManager and caches the popup's child views. Each getPopupView call
 * refills those views from the marker before returning the same view instance.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.util.ImageUtil;

import java.io.File;

public class MapMarkerPin extends PopupOverlay.PinWithPopup {

    private static final String TAG = MapMarkerPin.class.getSimpleName();
    private final MapMarker mMapMarker;
    private final View mPopupView;
    private final ImageView mImageView;
    private final TextView mTitleView;
    private final TextView mSubtitleView;
    private final View mLinkView;

    public MapMarkerPin(MapMarker mapMarker, View popupView) {
        super(new MarkerOptions()
                .position(Utils.toLatLng(mapMarker.getPosition()))
                .title(mapMarker.getTitle())
                .snippet(mapMarker.getSubtitle())
                .icon(BitmapDescriptorFactory.fromBitmap(MarkerManager.getMarkerLogo(mapMarker, popupView.getContext()))));
        mMapMarker = mapMarker;
        mPopupView = popupView;

        // Child views are resolved once here and reused on every popup refresh.
        mImageView = mPopupView.findViewById(R.id.comm_image);
        mTitleView = mPopupView.findViewById(R.id.comm_title);
        mSubtitleView = mPopupView.findViewById(R.id.comm_subtitle);
        mLinkView = mPopupView.findViewById(R.id.comm_link);
    }

    private void preparePopupView() {
        // Without a thumbnail URI the image is hidden and no bitmap is loaded.
        if (mMapMarker.getThumbUri() == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);

            // Height comes from the image view's layout params and width follows the thumbnail's
            // aspect ratio. For example, height 100 with a 300x200 thumbnail gives 100 * 300 / 200
            // = 150.
            int scaledHeight = mImageView.getLayoutParams().height;
            int scaledWidth;
            if (mMapMarker.getThumbWidth() != 0 && mMapMarker.getThumbHeight() != 0) {
                scaledWidth = scaledHeight * mMapMarker.getThumbWidth() / mMapMarker.getThumbHeight();
            } else {
                scaledWidth = scaledHeight;
            }
            // The computed width is written back into the layout params so the view is sized to
            // the scaled bitmap.
            mImageView.getLayoutParams().width = scaledWidth;
            mImageView.setImageBitmap(ImageUtil.getScaledBitmap(new File(mMapMarker.getThumbUri().getPath()), scaledWidth, scaledHeight));
        }
        mTitleView.setText(mMapMarker.getTitle());
        String subtitle = mMapMarker.getSubtitle();
        if (subtitle == null || subtitle.length() == 0) {
            mSubtitleView.setVisibility(View.GONE);
        } else {
            mSubtitleView.setVisibility(View.VISIBLE);
            mSubtitleView.setText(subtitle);
        }
        if (mMapMarker.getIndexPage() != null) {
            mLinkView.setVisibility(View.VISIBLE);
        } else {
            mLinkView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getPopupView(Context context, GoogleMap Map) {
        preparePopupView();
        return mPopupView;
    }

    public MapMarker getMapMarker() {
        return mMapMarker;
    }
}
