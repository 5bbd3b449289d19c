// Stand-in for CameraX (androidx.camera:camera-lifecycle), which no registry here serves and which needs
// a camera: binds use cases to a camera for as long as a lifecycle owner lives.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {

	private static ProcessCameraProvider sInstance;

	private final List<UseCase> mBound = new ArrayList<>();

	private ProcessCameraProvider() {
	}

	/**
	 * The process's provider, ready at once (there is no camera service to connect to).
	 */
	public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ProcessCameraProvider();
		}
		ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
		future.set(sInstance);
		return future;
	}

	/**
	 * Binds the use cases to the camera until the owner is destroyed.
	 */
	public void bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
								@NonNull UseCase... useCases) {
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
}
