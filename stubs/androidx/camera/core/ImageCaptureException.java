// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves and which needs a
// camera: why a photo could not be taken or saved.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

	private final int mImageCaptureError;

	public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
		super(message, cause);
		mImageCaptureError = imageCaptureError;
	}

	/** One of ImageCapture.ERROR_*. */
	public int getImageCaptureError() {
		return mImageCaptureError;
	}
}
