// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps): an
// androidx Fragment whose view is the stand-in GoogleMap's view. Each getMapAsync callback is
// called once on the main looper with the map, as soon as the fragment's view exists; a new view
// brings a new map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();
    private final Runnable mDeliver = this::deliverMap;
    private GoogleMapOptions mOptions;
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * The real factory keeps the options in the fragment's arguments, so they survive the fragment
     * being re-created; this field is lost then.
     */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    /** A map fragment in a layout takes its options from the tag's map attributes. */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        mOptions = GoogleMapOptions.createFromAttributes(context, attrs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(requireContext(), mOptions);
        if (!mCallbacks.isEmpty()) {
            mHandler.post(mDeliver);
        }
        return mMap.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mDeliver);
        if (mMap != null) {
            mMap.release();
            mMap = null;
        }
    }

    /**
     * There is no main-thread check here, unlike the real fragment, which throws when getMapAsync
     * is called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        if (mMap != null) {
            mHandler.removeCallbacks(mDeliver);
            mHandler.post(mDeliver);
        }
    }

    private void deliverMap() {
        while (mMap != null && !mCallbacks.isEmpty()) {
            mCallbacks.remove(0).onMapReady(mMap);
        }
    }
}
