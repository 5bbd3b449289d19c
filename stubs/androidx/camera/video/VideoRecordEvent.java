// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: what a recording reports to its listener: Start, then Status with the time recorded, then
// Finalize once the file is complete.
package androidx.camera.video;

public abstract class VideoRecordEvent {

	private final FileOutputOptions mOutputOptions;
	private final long mRecordedDurationMillis;

	VideoRecordEvent(FileOutputOptions outputOptions, long recordedDurationMillis) {
		mOutputOptions = outputOptions;
		mRecordedDurationMillis = recordedDurationMillis;
	}

	public FileOutputOptions getOutputOptions() {
		return mOutputOptions;
	}

	public long getRecordedDurationMillis() {
		return mRecordedDurationMillis;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mOutputOptions + ", " + mRecordedDurationMillis + " ms)";
	}

	public static final class Start extends VideoRecordEvent {
		Start(FileOutputOptions outputOptions) {
			super(outputOptions, 0);
		}
	}

	public static final class Status extends VideoRecordEvent {
		Status(FileOutputOptions outputOptions, long recordedDurationMillis) {
			super(outputOptions, recordedDurationMillis);
		}
	}

	public static final class Finalize extends VideoRecordEvent {
		Finalize(FileOutputOptions outputOptions, long recordedDurationMillis) {
			super(outputOptions, recordedDurationMillis);
		}
	}
}
