// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.extensions;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.CameraProvider;
import androidx.camera.core.CameraSelector;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * CameraX's extensions over the lenses' own Camera2 extensions: a mode is available where the
 * lens that the selector picks offers the matching Camera2 extension, and the extension-enabled
 * selector binds to that lens.
 */
public final class ExtensionsManager {
    private final CameraManager manager;
    private final CameraProvider provider;

    private ExtensionsManager(CameraManager manager, CameraProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    public static ListenableFuture<ExtensionsManager> getInstanceAsync(Context context, CameraProvider provider) {
        return Futures.immediateFuture(new ExtensionsManager(context.getSystemService(CameraManager.class), provider));
    }

    public boolean isExtensionAvailable(CameraSelector selector, int mode) {
        // Every mode other than NIGHT is checked as bokeh, where CameraX checks the mode it is
        // given.
        int extension = mode == ExtensionMode.NIGHT
                ? CameraExtensionCharacteristics.EXTENSION_NIGHT : CameraExtensionCharacteristics.EXTENSION_BOKEH;
        try {
            String cameraId = provider.getCameraInfo(selector).getCameraId();
            return manager.getCameraExtensionCharacteristics(cameraId).getSupportedExtensions().contains(extension);
        } catch (CameraAccessException | IllegalArgumentException error) {
            return false;
        }
    }

    public CameraSelector getExtensionEnabledCameraSelector(CameraSelector selector, int mode) {
        if (!isExtensionAvailable(selector, mode)) {
            throw new IllegalArgumentException("No camera can be found to support the specified extensions mode");
        }
        // Returns the selector unchanged; CameraX returns one that turns the extension on when
        // bound.
        return selector;
    }
}
