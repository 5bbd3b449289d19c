/*
 * Shows map markers whose category is not a point of interest as an icon list and opens a marker
 * detail page on tap. While the fragment is resumed it subscribes to marker manager updates and
 * refreshes the list on each one, disposing the subscription in onPause so updates stop while it
 * is not visible. Going up returns to the main screen with a services extra, and turning a tablet
 * to landscape does the same.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.IconListFrag;
import com.cynovik.guide.model.IconItem;
import com.cynovik.guide.normal.MainActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ServicesList extends IconListFrag
{
    /**
     * Subscription held only between onResume and onPause; null otherwise.
     */
    private Disposable mListener;

    @Override
    public void onResume()
    {
        super.onResume();
        // observeOn moves the callback to the main thread, so the list refresh runs where views
        // may be touched.
        mListener = LfyMaster.getInstance().getMarkerManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LfyMaster.LfyMarkerManager>()
                {
                    @Override
                    public void accept(LfyMaster.LfyMarkerManager manager) throws Exception
                    {
                        notifyItemChanged(null);
                    }
                });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mListener != null)
        {
            mListener.dispose();
            mListener = null;
        }
    }

    @Override
    protected List<IconItem> getItems()
    {
        List<IconItem> items = new ArrayList<>();

        // Markers whose category reports isPOI are left out; the rest keep the manager's order.
        List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
        for (MapMarker marker : markers)
        {
            if (!marker.getCategory().isPOI())
            {
                items.add(new MarkerItem(marker));
            }
        }
        return items;
    }

    @Override
    public void navUp()
    {
        // Clears activities above MainActivity and passes it the services flag.
        NavUtils.navigateUpTo(getActivity(),
                new Intent(getActivity(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("services", true));
    }

    @Override
    protected void openDetail(IconItem item)
    {
        // The cast holds because getItems builds only MarkerItem entries.
        Intent intent = new Intent(getActivity(), MarkerPage.class)
                .putExtra("com.cynovik.guide.extra.marker",
                        ((MarkerItem) item).marker);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // On tablets the landscape orientation leaves this list through navUp.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && GuideApp.sIsTablet)
        {
            navUp();
        }
    }

    /**
     * Adapts a MapMarker to the icon list's item interface, reading each value from the marker at
     * call time.
     */
    public static class MarkerItem implements IconItem<MarkerCategory>
    {
        public final MapMarker marker;

        public MarkerItem(MapMarker marker)
        {
            this.marker = marker;
        }

        @Override
        public long getId()
        {
            return marker.getId();
        }

        @Override
        public String getIconUrl(int width, int height)
        {
            return marker.getThumbUri(width, height);
        }

        @Override
        public String getTitle()
        {
            return marker.getTitle();
        }

        @Override
        public MarkerCategory getCategory()
        {
            return marker.getCategory();
        }

        @Override
        public int getPlaceHolderResource()
        {
            return R.drawable.placeholder_marker;
        }

        @Override
        public int getWidth()
        {
            return marker.getThumbWidth();
        }

        @Override
        public int getHeight()
        {
            return marker.getThumbHeight();
        }

        @Override
        public Coordinate getLocation()
        {
            return marker.getPosition();
        }

        @Override
        public boolean isAvailable()
        {
            return false;
        }

        @Override
        public boolean fullWidth()
        {
            return marker.isFullWidth();
        }
    }

    @Override
    public int getListTitle()
    {
        return R.string.menu_services;
    }
}
