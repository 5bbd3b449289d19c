package com.cynovik.guide.fragment;

import com.cynovik.sdk.core.model.MapMarker;

import java.io.File;

/**
 * The body of a marker's page: the marker's own index page (a file of the downloaded markers) in
 * the app's web view, without the browser buttons.
 */
public class MarkerPageFrag extends SimpleWebViewFragment {

    public static MarkerPageFrag newInstance(MapMarker marker) {
        MarkerPageFrag fragment = new MarkerPageFrag();
        fragment.setArguments(SimpleWebViewFragment.newInstance(marker.getTitle(), new File(marker.getIndexPage()), false, 0).getArguments());
        return fragment;
    }
}
