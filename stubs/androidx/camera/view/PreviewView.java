// Stand-in for CameraX (androidx.camera:camera-view), which no registry here serves and which needs a
// camera: the view a Preview shows its frames in. With no camera hardware it is a plain view that turns
// black while a camera feeds it.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

public class PreviewView extends View {

	private final Preview.SurfaceProvider mSurfaceProvider = new Preview.SurfaceProvider() {
		@Override
		public void onSurfaceRequested(final CameraSelector camera) {
			setBackgroundColor(camera != null ? Color.BLACK : Color.TRANSPARENT);
		}
	};

	public PreviewView(Context context) {
		super(context);
	}

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Preview.SurfaceProvider getSurfaceProvider() {
		return mSurfaceProvider;
	}
}
