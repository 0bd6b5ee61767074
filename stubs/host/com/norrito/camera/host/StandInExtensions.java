// Stand-in for the camera extension service of the device this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the stand-in lenses offer as Camera2 extensions: Auto, HDR, Night and Bokeh on the back
 * camera, Night and Face Retouch on the front one. Night shows a postview and takes longest; the
 * processed still is the filmed scene (StandInExtensionSession).
 */
@Implements(CameraExtensionCharacteristics.class)
public class StandInExtensions {
    @RealObject
    private CameraExtensionCharacteristics characteristics;

    static boolean supports(String cameraId, int extension) {
        return extensions(cameraId).contains(extension);
    }

    private static List<Integer> extensions(String cameraId) {
        if (StandInCameras.BACK.equals(cameraId)) {
            return Arrays.asList(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC, CameraExtensionCharacteristics.EXTENSION_HDR,
                    CameraExtensionCharacteristics.EXTENSION_NIGHT, CameraExtensionCharacteristics.EXTENSION_BOKEH);
        }
        if (StandInCameras.FRONT.equals(cameraId)) {
            return Arrays.asList(CameraExtensionCharacteristics.EXTENSION_NIGHT, CameraExtensionCharacteristics.EXTENSION_FACE_RETOUCH);
        }
        return Collections.emptyList();
    }

    private String cameraId() {
        return ReflectionHelpers.getField(characteristics, "mCameraId");
    }

    private boolean back() {
        return StandInCameras.BACK.equals(cameraId());
    }

    @Implementation
    protected List<Integer> getSupportedExtensions() {
        return extensions(cameraId());
    }

    @Implementation
    protected <T> List<Size> getExtensionSupportedSizes(int extension, Class<T> klass) {
        // An unsupported extension gives an empty list here, where Android throws
        // IllegalArgumentException; klass is ignored, so every output class gets the same sizes.
        if (!supports(cameraId(), extension)) return Collections.emptyList();
        return back() ? Arrays.asList(new Size(1920, 1080), new Size(1440, 1080)) : Arrays.asList(new Size(1440, 1080), new Size(1280, 720));
    }

    @Implementation
    protected List<Size> getExtensionSupportedSizes(int extension, int format) {
        // Only JPEG gets sizes, and an unsupported extension gives an empty list rather than the
        // exception Android throws.
        if (!supports(cameraId(), extension) || format != ImageFormat.JPEG) return Collections.emptyList();
        return back() ? Arrays.asList(new Size(2048, 1536), new Size(1920, 1080)) : Collections.singletonList(new Size(1600, 1200));
    }

    @Implementation
    protected boolean isPostviewAvailable(int extension) {
        return extension == CameraExtensionCharacteristics.EXTENSION_NIGHT && supports(cameraId(), extension);
    }

    @Implementation
    protected List<Size> getPostviewSupportedSizes(int extension, Size captureSize, int format) {
        // The postview is always a quarter of the capture size in each direction, so 2048x1536
        // gives 512x384.
        return isPostviewAvailable(extension) && format == ImageFormat.JPEG
                ? Collections.singletonList(new Size(captureSize.getWidth() / 4, captureSize.getHeight() / 4))
                : Collections.emptyList();
    }

    @Implementation
    protected Set<CaptureRequest.Key> getAvailableCaptureRequestKeys(int extension) {
        Set<CaptureRequest.Key> keys = new HashSet<>(Arrays.asList(CaptureRequest.CONTROL_ZOOM_RATIO,
                CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.JPEG_QUALITY, CaptureRequest.JPEG_ORIENTATION));
        if (extension != CameraExtensionCharacteristics.EXTENSION_AUTOMATIC && extension != CameraExtensionCharacteristics.EXTENSION_HDR) {
            keys.add(CaptureRequest.EXTENSION_STRENGTH);
        }
        return keys;
    }

    /** Extensions zoom from 1x to 4x: the ultra-wide lens is not used for them. */
    @Implementation
    @SuppressWarnings("unchecked")
    protected <T> T get(int extension, CameraCharacteristics.Key<T> key) {
        // Every other key gives null, and the 1x to 4x range comes back even for an extension the
        // lens lacks.
        return key.equals(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ? (T) new Range<>(1f, 4f) : null;
    }

    @Implementation
    protected Range<Long> getEstimatedCaptureLatencyRangeMillis(int extension, Size captureOutputSize, int format) {
        return extension == CameraExtensionCharacteristics.EXTENSION_NIGHT ? new Range<>(800L, 2000L) : new Range<>(200L, 600L);
    }
}
