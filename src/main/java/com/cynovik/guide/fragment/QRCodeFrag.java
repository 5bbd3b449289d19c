/*
 * Runs a camera QR scanner and sorts each decoded string into a web URL, a coordinate pair or
 * plain text, handing it to the host activity through QRCodeCallback. The camera follows the
 * fragment lifecycle: it starts with scanning in onStart, stops in onStop and is released in
 * onDestroy. ZXing's ResultParser classifies the text, then the two helpers check for a URL and
 * for coordinates in that order.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.google.zxing.Result;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TextParsedResult;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeFrag extends Fragment implements QRCodeView.Delegate {
    private static final String TAG = "QRCodeFrag";
    private ZXingView mQRScanView;

    /**
     * Matches a bare latitude,longitude pair with optional minus signs, optional decimals and
     * optional spaces after the comma, such as 48.85, 2.35; groups 1 and 3 hold the two numbers.
     */
    private static final Pattern sGeoPattern = Pattern.compile("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$");


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        mQRScanView = view.findViewById(R.id.qrscan_view);
        mQRScanView.setDelegate(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanning restarts each time the fragment starts again, since onStop stops the camera.
        mQRScanView.startCamera();
        mQRScanView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    public void onStop() {
        mQRScanView.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mQRScanView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The raw string is wrapped in a ZXing Result with no bytes, points or format so
        // ResultParser can classify it by text alone.
        ParsedResult parsedResult = ResultParser.parseResult(new Result(result, null, null, null));

        // URL wins first, then coordinates; anything else goes out as display text. The host
        // activity must implement QRCodeCallback or the cast throws.
        String url = isURLResult(parsedResult);
        if (url != null) {
            ((QRCodeCallback) requireActivity()).onURLScanned(url);
            return;
        }

        double[] coordinates = isGeoResult(parsedResult);
        if (coordinates != null) {
            ((QRCodeCallback) requireActivity()).onGeoScanned(coordinates[0], coordinates[1]);
            return;
        }

        ((QRCodeCallback) requireActivity()).onTextScanned(parsedResult.getDisplayResult());
    }

    private String isURLResult(ParsedResult parsedResult) {
        String url = null;
        if (parsedResult.getType() == ParsedResultType.URI) {
            String rawText = parsedResult.getDisplayResult();
            Log.i(TAG, "this is a url: " + rawText);
            if (rawText.startsWith("http://") || rawText.startsWith("https://")) {
                url = rawText;
            }
        }

        return url;
    }

    private double[] isGeoResult(ParsedResult parsedResult) {
        // A geo: URI yields latitude and longitude already parsed by ZXing.
        if (parsedResult.getType() == ParsedResultType.GEO && parsedResult instanceof GeoParsedResult) {
            double[] result = new double[2];
            result[0] = ((GeoParsedResult)parsedResult).getLatitude();
            result[1] = ((GeoParsedResult)parsedResult).getLongitude();

            return result;
        }

        // Plain text is tried against sGeoPattern: -33.9,18.4 gives -33.9 and 18.4, while 12,34,56
        // fails to match and returns null. The pattern checks the format only, not coordinate
        // ranges.
        if (parsedResult.getType() == ParsedResultType.TEXT) {
            Matcher m = sGeoPattern.matcher(((TextParsedResult) parsedResult).getText());

            if (m.matches() && m.groupCount() == 4) {
                double[] result = new double[2];
                result[0] = Double.parseDouble(m.group(1));
                result[1] = Double.parseDouble(m.group(3));

                return result;
            }
        }

        return null;
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    public interface QRCodeCallback {
        void onGeoScanned(double latitude, double longitude);

        void onURLScanned(String url);

        void onTextScanned(String text);
    }
}
