// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.lifecycle;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraProvider;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's CameraX: binds use cases to the first camera that CameraManager lists with the
 * selector's facing, as CameraX does, and throws CameraX's IllegalArgumentException when none has.
 */
public final class ProcessCameraProvider implements CameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new ProcessCameraProvider(application);
        return Futures.immediateFuture(instance);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // The owner is ignored, so the lifecycle never closes the camera, and rebinding a use case
        // attaches and lists it again; CameraX follows the owner and skips use cases already
        // bound.
        LifecycleCamera camera = find(selector);
        for (UseCase useCase : useCases) {
            useCase.attach(camera.getCameraCharacteristics());
            bound.add(useCase);
        }
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) useCase.detach();
        bound.clear();
    }

    @Override
    public CameraInfo getCameraInfo(CameraSelector selector) {
        return find(selector);
    }

    private LifecycleCamera find(CameraSelector selector) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A new LifecycleCamera per call, so zoom set through one is not seen by the next,
                // unlike CameraX.
                if (facing != null && facing == selector.getLensFacing()) return new LifecycleCamera(id, characteristics);
            }
        } catch (CameraAccessException error) {
            throw new IllegalArgumentException("No available camera can be found", error);
        }
        throw new IllegalArgumentException("No available camera can be found");
    }
}
