// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: the file a recording is written to.
package androidx.camera.video;

import androidx.annotation.NonNull;

import java.io.File;

public final class FileOutputOptions {

	private final File mFile;

	private FileOutputOptions(File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	@Override
	public String toString() {
		return "FileOutputOptions(" + mFile + ")";
	}

	public static final class Builder {
		private final File mFile;

		public Builder(@NonNull File file) {
			mFile = file;
		}

		public FileOutputOptions build() {
			return new FileOutputOptions(mFile);
		}
	}
}
