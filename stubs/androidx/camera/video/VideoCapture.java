// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: the video use case, whose output (a Recorder) records while it is bound to a camera.
package androidx.camera.video;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

public final class VideoCapture<T extends Recorder> extends UseCase {

	private final T mOutput;

	private VideoCapture(T output) {
		mOutput = output;
	}

	public static <T extends Recorder> VideoCapture<T> withOutput(@NonNull T output) {
		return new VideoCapture<>(output);
	}

	public T getOutput() {
		return mOutput;
	}

	/** A recording whose camera goes away ends there. */
	@Override
	protected void onCameraChanged(CameraSelector camera) {
		if (camera == null) {
			mOutput.stopActiveRecording();
		}
	}
}
