// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves and which needs a
// camera: the photo use case. takePicture writes a JPEG of one frame to the target file; with no camera
// hardware the frame is a plain grey 640x480 image.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

	public static final int ERROR_FILE_IO = 1;
	public static final int ERROR_INVALID_CAMERA = 4;

	private static final int FRAME_WIDTH = 640;
	private static final int FRAME_HEIGHT = 480;

	private ImageCapture() {
	}

	/**
	 * Takes one picture and saves it to the options' file; the callback is run on the executor. A use
	 * case bound to no camera reports ERROR_INVALID_CAMERA.
	 */
	public void takePicture(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
							final @NonNull OnImageSavedCallback callback) {
		final File file = outputFileOptions.mFile;
		if (getCamera() == null) {
			final ImageCaptureException error = new ImageCaptureException(ERROR_INVALID_CAMERA, "not bound to a camera", null);
			executor.execute(() -> callback.onError(error));
			return;
		}
		Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		try (OutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			final ImageCaptureException error = new ImageCaptureException(ERROR_FILE_IO, "cannot write " + file, e);
			executor.execute(() -> callback.onError(error));
			return;
		} finally {
			frame.recycle();
		}
		final OutputFileResults results = new OutputFileResults(Uri.fromFile(file));
		executor.execute(() -> callback.onImageSaved(results));
	}

	public interface OnImageSavedCallback {
		void onImageSaved(@NonNull OutputFileResults outputFileResults);

		void onError(@NonNull ImageCaptureException exception);
	}

	public static final class OutputFileOptions {
		private final File mFile;

		private OutputFileOptions(File file) {
			mFile = file;
		}

		/**
		 * Takes only a File here; CameraX's builder also accepts MediaStore and OutputStream
		 * targets.
		 */
		public static final class Builder {
			private final File mFile;

			public Builder(@NonNull File file) {
				mFile = file;
			}

			public OutputFileOptions build() {
				return new OutputFileOptions(mFile);
			}
		}
	}

	public static final class OutputFileResults {
		private final Uri mSavedUri;

		OutputFileResults(Uri savedUri) {
			mSavedUri = savedUri;
		}

		public Uri getSavedUri() {
			return mSavedUri;
		}
	}

	/**
	 * Takes no settings here, unlike CameraX's builder (capture mode, target resolution and
	 * others), so every use case behaves alike.
	 */
	public static final class Builder {
		public ImageCapture build() {
			return new ImageCapture();
		}
	}
}
