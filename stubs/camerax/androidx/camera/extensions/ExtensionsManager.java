// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.extensions;

import android.content.Context;

import androidx.camera.core.CameraProvider;
import androidx.camera.core.CameraSelector;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** CameraX extensions come from a vendor library that this host lacks, so none is available. */
public final class ExtensionsManager {

    private ExtensionsManager() {
    }

    public static ListenableFuture<ExtensionsManager> getInstanceAsync(Context context, CameraProvider provider) {
        return Futures.immediateFuture(new ExtensionsManager());
    }

    public boolean isExtensionAvailable(CameraSelector selector, int mode) {
        return false;
    }

    public CameraSelector getExtensionEnabledCameraSelector(CameraSelector selector, int mode) {
        throw new IllegalArgumentException("No camera can be found to support the specified extensions mode");
    }
}
