package com.cynovik.guide.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.cynovik.guide.R;
import com.cynovik.zxing.FinishListener;
import com.cynovik.zxing.ViewfinderView;
import com.cynovik.zxing.camera.CameraManager;
import com.cynovik.zxing.result.ResultHandler;
import com.cynovik.zxing.result.ResultHandlerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * This class handles preview surface of the camera, also it calls the core
 * decoding module
 * 
 */
public class QRScanView extends RelativeLayout implements SurfaceHolder.Callback {

	private static final String TAG = QRScanView.class.getSimpleName();

	private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet
			.of(ResultMetadataType.ISSUE_NUMBER,
					ResultMetadataType.SUGGESTED_PRICE,
					ResultMetadataType.ERROR_CORRECTION_LEVEL,
					ResultMetadataType.POSSIBLE_COUNTRY);

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	private OnBarcodeFound mOnBarcodeFoundListener = null;

	private QRScanHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private Result lastResult;

	private CameraManager cameraManager;

	public QRScanView(Context context) {
		super(context);
	}

	public QRScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QRScanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Overrides View.getHandler(), so callers get the QRScanHandler. It is null until initCamera()
	 * creates it and again after stopAndRelease().
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.i(TAG, "onFinishInflate");
		// Only surfaceCreated() sets this to true, so a freshly inflated view always waits for the
		// surface callback.
		hasSurface = false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}  

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
    	// Clearing the animation when hidden stops a running animation from drawing the view after
    	// it is gone.
    	if (visibility == View.GONE) {
    		setAnimation(null);
    	} 
		// The preview SurfaceView is hidden and shown with this view, which creates or destroys
		// its surface.
		findViewById(R.id.preview_view).setVisibility(visibility);
	}

	/**
	 * Must run after inflation, because it looks up child views by id. Each call creates a new
	 * CameraManager.
	 */
	public void init() {
		cameraManager = new CameraManager(getContext().getApplicationContext());

		viewfinderView = findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		handler = null;
		lastResult = null;
		// Depends on viewfinderView being assigned above.
		resetStatusView();

		SurfaceView preview = ((SurfaceView) findViewById(R.id.preview_view));
		// Places the preview in the media-overlay layer so it can sit above another SurfaceView in
		// the window.
		preview.setZOrderMediaOverlay(true);

		SurfaceHolder surfaceHolder = preview.getHolder();
		if (hasSurface) {
			Log.i(TAG, "init the qrscan view and it has surface now");
			// The surface still exists, so surfaceCreated() won't be called;
			// init the camera here.
			initCamera((SurfaceView) preview);
		} else {
			Log.i(TAG, "init the qrscan view and it doesn't have surface now");
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// Required for camera preview on older platform versions; ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;
	}

	/**
	 * Requires init() to have run first, since cameraManager is used without a null check.
	 */
	public void stopAndRelease() {
		if (handler != null) {
			// The decode handler is shut down before the driver closes, so decoding stops before
			// the camera goes away.
			handler.quitSynchronously();
			handler = null;
		}

		cameraManager.closeDriver();
		// While the surface exists the callback stays installed, so surfaceDestroyed() can still
		// clear hasSurface.
		if (!hasSurface) {
			SurfaceView surfaceView = findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
	}
 
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged, and the camera is still initialised.
		if (holder == null) {
			Log.e(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		Log.i(TAG, "qrscan view surfaceCreated");
		if (!hasSurface) {
			hasSurface = true;
			// If the view is not visible, the camera stays closed until init() runs again with
			// hasSurface already true.
			if (getVisibility() == VISIBLE) {
				initCamera((SurfaceView) findViewById(R.id.preview_view));
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is closed here too; surfaceCreated() opens it again when the view is visible.
		hasSurface = false;
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		Log.i(TAG, "qrscan view surfaceDestroyed");
	}

	/**
	 * A valid barcode has been found. Passes it to the listener; if the
	 * listener consumes it, scanning stops, otherwise the preview restarts.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode,
			float scaleFactor) {
		this.lastResult = rawResult;
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				getContext(), rawResult);
		Log.i(TAG, "handle decode, result type: " + resultHandler.getType()
				+ " raw result: " + rawResult.getText());
		// With no listener, or one that returns false, scanning restarts immediately. That also
		// clears lastResult through resetStatusView().
		if (mOnBarcodeFoundListener != null
				&& mOnBarcodeFoundListener.onBarcodeFound(resultHandler)) {
			stopAndRelease();
		} else {
			restartPreviewAfterDelay(0L);
		}
	}

	private void initCamera(SurfaceView surfaceView) {
		if (surfaceView == null) {
			throw new IllegalStateException("No SurfaceView provided");
		}
		// A second call while the camera is open returns early and keeps the existing handler.
		if (cameraManager.isOpen()) {
			Log.w(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceView.getHolder());

			// surface view size
			ViewGroup.LayoutParams svParams = surfaceView.getLayoutParams();
			// The LayoutParams are changed in place, and requestLayout() below applies them.
			svParams.width = cameraManager.getScreenResolution().x;
			svParams.height = cameraManager.getScreenResolution().y;

			// view finder size
			ViewGroup.LayoutParams vfvParams = viewfinderView.getLayoutParams();
			vfvParams.width = cameraManager.getScreenResolution().x;
			vfvParams.height = cameraManager.getScreenResolution().y;

			// request the view to layout all the components
			this.requestLayout();

			// Created once, then reused until stopAndRelease() clears it.
			if (handler == null) {
				handler = new QRScanHandler(this, decodeFormats, characterSet,
						cameraManager);
			}

		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			// Every init failure ends here and finishes the host activity.
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			displayFrameworkBugMessageAndExit();
		}
	}

	private void displayFrameworkBugMessageAndExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(
				R.string.msg_camera_framework_bug));
		// The cast requires the view's context to be an Activity.
		builder.setPositiveButton(R.string.button_ok, new FinishListener(
				(Activity) getContext()));
		builder.setOnCancelListener(new FinishListener((Activity) getContext()));
		builder.show();
	}

	/**
	 * Restart the preview after an interval for continuous scanning.
	 * 
	 * @param delayMS
	 *            Interval before the restart.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		// Without a handler no restart is queued; only the status view is reset.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		resetStatusView();
	}

	private void resetStatusView() {
		viewfinderView.setVisibility(View.VISIBLE);
		lastResult = null;
	}

	/**
	 * Draw the viewfinder
	 */
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void setOnBarcodeFoundListener(OnBarcodeFound onBarcodeFound) {
		mOnBarcodeFoundListener = onBarcodeFound;		
	}
	
	/**
	 * Returning true stops scanning and releases the camera.
	 */
	public interface OnBarcodeFound{
		/**
		 * Called when we found a barcode
		 * 
		 * @param result decoded result
		 * @return return true if we consume the result            
		 */
		public boolean onBarcodeFound(ResultHandler result);
		
	}

}
