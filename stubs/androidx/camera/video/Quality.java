// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: a video quality asked of the recorder.
package androidx.camera.video;

public final class Quality {

	public static final Quality LOWEST = new Quality("LOWEST");
	public static final Quality HIGHEST = new Quality("HIGHEST");

	private final String mName;

	private Quality(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
