// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves and which needs a
// camera: the preview use case, which tells its surface provider (a PreviewView) which camera feeds it.
package androidx.camera.core;

public final class Preview extends UseCase {

	private SurfaceProvider mSurfaceProvider;

	private Preview() {
	}

	public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
		mSurfaceProvider = surfaceProvider;
		if (surfaceProvider != null) {
			surfaceProvider.onSurfaceRequested(getCamera());
		}
	}

	@Override
	protected void onCameraChanged(CameraSelector camera) {
		if (mSurfaceProvider != null) {
			mSurfaceProvider.onSurfaceRequested(camera);
		}
	}

	/**
	 * Receives a CameraSelector or null, not CameraX's SurfaceRequest, so no frames are drawn.
	 */
	public interface SurfaceProvider {
		/** The camera whose frames are shown from now on, or null when none is. */
		void onSurfaceRequested(CameraSelector camera);
	}

	public static final class Builder {
		public Preview build() {
			return new Preview();
		}
	}
}
