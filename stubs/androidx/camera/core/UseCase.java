// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves and which needs a
// camera: a use case (preview, photo, video) that ProcessCameraProvider binds to a camera and unbinds.
package androidx.camera.core;

/**
 * Binding here only stores the selector; CameraX's UseCase exposes no public bind or unbind.
 */
public abstract class UseCase {

	private CameraSelector mCamera;

	/** The camera this use case is bound to, or null. */
	public CameraSelector getCamera() {
		return mCamera;
	}

	/** Called by ProcessCameraProvider.bindToLifecycle. */
	public void bindToCamera(CameraSelector camera) {
		mCamera = camera;
		onCameraChanged(camera);
	}

	/** Called by ProcessCameraProvider when the use case is unbound. */
	public void unbindFromCamera() {
		mCamera = null;
		onCameraChanged(null);
	}

	/** The camera now feeding this use case, or null when none does. */
	protected void onCameraChanged(CameraSelector camera) {
	}
}
