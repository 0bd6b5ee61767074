// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;

import androidx.camera.core.CameraInfo;

/** Records a VideoCapture's frames into MediaStore entries. */
public final class Recorder implements VideoOutput {

    private Recorder() {
    }

    /** Stabilization is supported when the lens lists a video or preview stabilization mode. */
    public static VideoCapabilities getVideoCapabilities(CameraInfo cameraInfo) {
        int[] modes = cameraInfo.getCameraCharacteristics()
                .get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        boolean supported = false;
        if (modes != null) {
            for (int mode : modes) supported |= mode != CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        }
        boolean stabilization = supported;
        return () -> stabilization;
    }

    public PendingRecording prepareRecording(Context context, MediaStoreOutputOptions options) {
        // The options are ignored, unlike CameraX, which writes to the entry they describe.
        return new PendingRecording(context);
    }

    public static final class Builder {
        /**
         * The selector is dropped; CameraX records at the quality it picks.
         */
        public Builder setQualitySelector(QualitySelector selector) {
            return this;
        }

        public Recorder build() {
            return new Recorder();
        }
    }
}
