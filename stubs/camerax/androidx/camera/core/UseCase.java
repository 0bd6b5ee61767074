// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

/** A camera output; the provider attaches it to the bound camera and detaches it on unbind. */
public abstract class UseCase {
    private CameraCharacteristics attached;

    /** Stand-in hook, called by ProcessCameraProvider when binding. */
    public void attach(CameraCharacteristics characteristics) {
        attached = characteristics;
    }

    /** Stand-in hook, called by ProcessCameraProvider when unbinding. */
    public void detach() {
        attached = null;
    }

    protected CameraCharacteristics getAttachedCharacteristics() {
        return attached;
    }
}
