// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.lifecycle;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A bound lens, read from its Camera2 characteristics: the zoom range and the flash unit; focus
 * requests complete at once.
 */
final class LifecycleCamera implements Camera, CameraInfo, CameraControl {
    private final String cameraId;
    private final CameraCharacteristics characteristics;
    private final float minZoom;
    private final float maxZoom;
    private final MutableLiveData<ZoomState> zoom;

    LifecycleCamera(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        // Without CONTROL_ZOOM_RATIO_RANGE the zoom is pinned at 1; CameraX then uses
        // SCALER_AVAILABLE_MAX_DIGITAL_ZOOM.
        minZoom = range == null ? 1f : range.getLower();
        maxZoom = range == null ? 1f : range.getUpper();
        zoom = new MutableLiveData<>(new Zoom(clamp(1f)));
    }

    @Override public CameraControl getCameraControl() { return this; }

    @Override public CameraInfo getCameraInfo() { return this; }

    @Override public CameraCharacteristics getCameraCharacteristics() { return characteristics; }

    @Override public String getCameraId() { return cameraId; }

    @Override public LiveData<ZoomState> getZoomState() { return zoom; }

    @Override
    public boolean hasFlashUnit() {
        return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        // Clamps and keeps out-of-range ratios (with a range of 1 to 8, 10 becomes 8), where
        // CameraX fails the future with IllegalArgumentException and keeps the zoom as it was.
        zoom.setValue(new Zoom(clamp(ratio)));
        return Futures.immediateVoidFuture();
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFuture(new FocusMeteringResult());
    }

    private float clamp(float ratio) {
        return Math.max(minZoom, Math.min(maxZoom, ratio));
    }

    private final class Zoom implements ZoomState {
        private final float ratio;

        Zoom(float ratio) {
            this.ratio = ratio;
        }

        @Override public float getZoomRatio() { return ratio; }

        @Override public float getMinZoomRatio() { return minZoom; }

        @Override public float getMaxZoomRatio() { return maxZoom; }
    }
}
