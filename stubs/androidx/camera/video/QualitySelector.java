// Stand-in for CameraX (androidx.camera:camera-video), which no registry here serves and which needs a
// camera: the quality the recorder is to record in.
package androidx.camera.video;

public final class QualitySelector {

	private final Quality mQuality;

	private QualitySelector(Quality quality) {
		mQuality = quality;
	}

	public static QualitySelector from(Quality quality) {
		return new QualitySelector(quality);
	}

	@Override
	public String toString() {
		return "QualitySelector(" + mQuality + ")";
	}
}
