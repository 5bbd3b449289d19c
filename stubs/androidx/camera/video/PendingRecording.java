// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: a recording set up by Recorder.prepareRecording, not started yet.
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {

	private final Context mContext;
	private final Recorder mRecorder;
	private final FileOutputOptions mOutputOptions;

	PendingRecording(Context context, Recorder recorder, FileOutputOptions outputOptions) {
		mContext = context;
		mRecorder = recorder;
		mOutputOptions = outputOptions;
	}

	/**
	 * @throws SecurityException without the RECORD_AUDIO permission
	 */
	public PendingRecording withAudioEnabled() {
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("recording audio needs the RECORD_AUDIO permission");
		}
		return this;
	}

	/**
	 * Starts recording; the listener gets the recording's events on the executor.
	 */
	public Recording start(@NonNull Executor listenerExecutor, @NonNull Consumer<VideoRecordEvent> listener) {
		return mRecorder.start(mOutputOptions, listenerExecutor, listener);
	}
}
