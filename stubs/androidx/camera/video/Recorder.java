// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: the video output of a VideoCapture; it makes recordings to a file, one at a time.
package androidx.camera.video;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class Recorder {

	private final QualitySelector mQualitySelector;
	private Recording mActive;

	private Recorder(QualitySelector qualitySelector) {
		mQualitySelector = qualitySelector;
	}

	public PendingRecording prepareRecording(@NonNull Context context, @NonNull FileOutputOptions outputOptions) {
		return new PendingRecording(context, this, outputOptions);
	}

	/**
	 * @throws IllegalStateException while another recording of this recorder is in progress
	 */
	synchronized Recording start(FileOutputOptions outputOptions, Executor listenerExecutor, Consumer<VideoRecordEvent> listener) {
		if (mActive != null) {
			throw new IllegalStateException("a recording is in progress");
		}
		mActive = new Recording(this, outputOptions, listenerExecutor, listener);
		return mActive;
	}

	synchronized void stopActiveRecording() {
		if (mActive != null) {
			mActive.stop();
		}
	}

	synchronized void onFinalized(Recording recording) {
		if (mActive == recording) {
			mActive = null;
		}
	}

	@Override
	public String toString() {
		return "Recorder(" + mQualitySelector + ")";
	}

	public static final class Builder {
		private QualitySelector mQualitySelector = QualitySelector.from(Quality.HIGHEST);

		public Builder setQualitySelector(@NonNull QualitySelector qualitySelector) {
			mQualitySelector = qualitySelector;
			return this;
		}

		public Recorder build() {
			return new Recorder(mQualitySelector);
		}
	}
}
