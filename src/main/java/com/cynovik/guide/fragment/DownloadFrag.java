/*
 * Shows catalog download progress as a percentage together with a smoothed speed reading. In
 * onViewCreated it subscribes to the catalog manager's progress stream and observes it on the main
 * thread, and onDestroyView disposes of that subscription. Each event carries a pair of
 * (transferred, total), treated as bytes. A speed figure is only computed once at least a second
 * has passed since the last sample. The layout also hosts a map fragment whose ready callback only
 * logs.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class DownloadFrag extends Fragment {
    private Disposable disposable;

    public DownloadFrag() {
    }

    private ProgressBar progressBar;

    /**
     * A value of -1 marks that no sample has been taken yet. The first event only records a
     * baseline.
     */
    private long lastTime = -1;
    private long lastSize = -1;

    private TextView downloadSpeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setMax(100);
        downloadSpeed = view.findViewById(R.id.download_speed);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fake_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.i(DownloadFrag.class.getName(), "onMapReady: " + googleMap);
            }
        });


        disposable = LfyMaster.getInstance().getCatalogManager().observerUpdateProgress().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Pair<Long, Long>>() {
            @Override
            public void accept(Pair<Long, Long> longLongPair) throws Exception {
                // Skips events with an unknown or zero total, which also avoids division by zero.
                if (longLongPair.second <= 0) return;
                // For example, 50 of 200 gives 25.
                progressBar.setProgress((int) (longLongPair.first * 100 / longLongPair.second));

                long now = System.currentTimeMillis();
                if (lastTime < 0) {
                    lastTime = now;
                    lastSize = longLongPair.first;
                } else {
                    // Samples less than a second apart are ignored, so the speed is averaged over
                    // at least one second and the text does not flicker.
                    if (now-lastTime <1000) return;

                    long deltaQuantity = longLongPair.first - lastSize;
                    double avgSpeed = deltaQuantity * 1000.0 / (now-lastTime);
                    avgSpeed /= 1024;

                    // For example, 2,097,152 bytes over 1000 ms gives 2048 KB/s. That is not below
                    // 1024, so it shows as 2.00 MB/s.
                    if (avgSpeed<1024) {
                        downloadSpeed.setText(String.format("%.2f KB/s", avgSpeed));
                    } else {
                        avgSpeed /= 1024;
                        downloadSpeed.setText(String.format("%.2f MB/s", avgSpeed));
                    }

                    lastTime = now;
                    lastSize = longLongPair.first;

                }
            }
        });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates that would otherwise touch views after they are gone.
        disposable.dispose();
    }
}
