// Stand-in for CameraX (androidx.camera:camera-lifecycle), which no registry here serves and which needs
// a camera: binds use cases to a camera for as long as a lifecycle owner lives.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ProcessCameraProvider {

	private static ProcessCameraProvider sInstance;

	private final List<UseCase> mBound = new ArrayList<>();

	private ProcessCameraProvider() {
	}

	/**
	 * The process's provider, ready at once (there is no camera service to connect to).
	 */
	public static synchronized ProviderFuture getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProcessCameraProvider();
		}
		return new ProviderFuture(sInstance);
	}

	/**
	 * Binds the use cases to the camera until the owner is destroyed.
	 */
	public void bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
								@NonNull UseCase... useCases) {
		// Binds at once and returns nothing. CameraX returns a Camera, runs it only while the
		// owner is started, and throws for a use case bound to another owner, which this stub just
		// adds again.
		final List<UseCase> bound = new ArrayList<>();
		for (UseCase useCase : useCases) {
			useCase.bindToCamera(cameraSelector);
			bound.add(useCase);
			mBound.add(useCase);
		}
		lifecycleOwner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onDestroy(@NonNull LifecycleOwner owner) {
				unbind(bound);
			}
		});
	}

	public void unbindAll() {
		unbind(new ArrayList<>(mBound));
	}

	private void unbind(List<UseCase> useCases) {
		for (UseCase useCase : useCases) {
			if (mBound.remove(useCase)) {
				useCase.unbindFromCamera();
			}
		}
	}

	/**
	 * The provider once it is ready (CameraX hands a ListenableFuture, which is not on this build's
	 * compile class path): listeners run on their executor.
	 */
	public static final class ProviderFuture {
		private final ProcessCameraProvider mProvider;

		private ProviderFuture(ProcessCameraProvider provider) {
			mProvider = provider;
		}

		public void addListener(Runnable listener, Executor executor) {
			executor.execute(listener);
		}

		public ProcessCameraProvider get() {
			return mProvider;
		}
	}
}
