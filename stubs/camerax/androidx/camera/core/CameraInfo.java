// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

import androidx.lifecycle.LiveData;

/**
 * Real CameraX reads the lens id and characteristics through Camera2CameraInfo.
 */
public interface CameraInfo {
    /** Stand-in hook: the Camera2 characteristics of the bound lens. */
    CameraCharacteristics getCameraCharacteristics();

    /** Stand-in hook: the Camera2 id of the bound lens. */
    String getCameraId();

    LiveData<ZoomState> getZoomState();

    boolean hasFlashUnit();
}
