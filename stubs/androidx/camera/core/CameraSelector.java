// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves and which needs a
// camera: which camera the use cases are bound to, the back or the front one.
package androidx.camera.core;

/**
 * Only the two defaults exist here; CameraX also offers CameraSelector.Builder.
 */
public final class CameraSelector {

	public static final int LENS_FACING_FRONT = 0;
	public static final int LENS_FACING_BACK = 1;

	public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);
	public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);

	private final int mLensFacing;

	private CameraSelector(int lensFacing) {
		mLensFacing = lensFacing;
	}

	@Override
	public String toString() {
		return mLensFacing == LENS_FACING_BACK ? "back camera" : "front camera";
	}
}
