// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: a recording in progress. With no camera or microphone, the file it writes is a valid MP4
// movie (ISO base media file: ftyp and moov boxes) of the recorded duration with no tracks.
package androidx.camera.video;

import android.os.SystemClock;
import android.util.Log;

import androidx.core.util.Consumer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class Recording {

	private static final String TAG = "Recording";
	private static final int TIMESCALE = 1000; // movie time units per second: milliseconds

	private final Recorder mRecorder;
	private final FileOutputOptions mOutputOptions;
	private final Executor mExecutor;
	private final Consumer<VideoRecordEvent> mListener;
	private final long mStartMillis;
	private boolean mStopped;

	/** Starts at once: the target file is made and Start is reported. */
	Recording(Recorder recorder, FileOutputOptions outputOptions, Executor executor, Consumer<VideoRecordEvent> listener) {
		mRecorder = recorder;
		mOutputOptions = outputOptions;
		mExecutor = executor;
		mListener = listener;
		mStartMillis = SystemClock.elapsedRealtime();
		writeMovie(0);
		report(new VideoRecordEvent.Start(outputOptions));
	}

	/**
	 * Ends the recording: the file gets its final duration, then Status and Finalize are reported.
	 * Later calls do nothing.
	 */
	public void stop() {
		synchronized (this) {
			if (mStopped) {
				return;
			}
			mStopped = true;
		}
		long duration = SystemClock.elapsedRealtime() - mStartMillis;
		writeMovie(duration);
		mRecorder.onFinalized(this);
		report(new VideoRecordEvent.Status(mOutputOptions, duration));
		report(new VideoRecordEvent.Finalize(mOutputOptions, duration));
	}

	private void report(final VideoRecordEvent event) {
		mExecutor.execute(() -> mListener.accept(event));
	}

	private void writeMovie(long durationMillis) {
		File file = mOutputOptions.getFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// ftyp: major brand, minor version, compatible brands
			out.writeInt(24);
			out.writeBytes("ftyp");
			out.writeBytes("isom");
			out.writeInt(0x200);
			out.writeBytes("isom");
			out.writeBytes("mp41");
			// moov holding only the movie header (mvhd, version 0)
			out.writeInt(8 + 108);
			out.writeBytes("moov");
			out.writeInt(108);
			out.writeBytes("mvhd");
			out.writeInt(0); // version, flags
			out.writeInt(0); // creation time
			out.writeInt(0); // modification time
			out.writeInt(TIMESCALE);
			out.writeInt((int) durationMillis);
			out.writeInt(0x00010000); // rate 1.0
			out.writeShort(0x0100); // volume 1.0
			out.write(new byte[10]); // reserved
			int[] unityMatrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
			for (int value : unityMatrix) {
				out.writeInt(value);
			}
			out.write(new byte[24]); // pre-defined
			out.writeInt(1); // next track id
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
		}
	}
}
