/*
 * Takes one still in the sensor's maximum-resolution pixel mode once its dedicated session is
 * configured. The request uses the still template and the controller's common and still-quality
 * settings. Its JPEG orientation is computed from display rotation, sensor orientation and lens
 * facing. A capture failure is handled by MaxResolutionCaptureCallback. Request errors and
 * configure failures here clear captureBusy, report the problem and rebuild the preview session.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.norrito.camera.util.OrientationUtil;

import java.util.Objects;

class MaxResolutionSessionCallback extends CameraCaptureSession.StateCallback {
    /**
     * Package-visible so MaxResolutionCaptureCallback can reach the controller.
     */
    final CameraController controller;
    private final int token;
    private final Surface target;

    MaxResolutionSessionCallback(CameraController controller, int token, Surface target) {
        this.controller = controller;
        this.token = token;
        this.target = target;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Stale sessions are closed without touching captureBusy or the preview.
        if (token != controller.sessionGeneration) { session.close(); return; }
        controller.session = session;
        try {
            CaptureRequest.Builder builder = controller.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(target);
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
            controller.applyCommon(builder, false);
            controller.applyStillQuality(builder);
            // A missing sensor orientation is treated as 0 degrees, and front-facing lenses are
            // flagged so jpegOrientation can treat them differently.
            Integer sensorOrientation = controller.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(controller.characteristics.get(CameraCharacteristics.LENS_FACING), CameraMetadata.LENS_FACING_FRONT);
            builder.set(CaptureRequest.JPEG_ORIENTATION, OrientationUtil.jpegOrientation(
                    controller.activity.getDisplay().getRotation(), sensorOrientation == null ? 0 : sensorOrientation, front));
            session.capture(builder.build(), new MaxResolutionCaptureCallback(this), controller.handler);
        } catch (Exception e) {
            // Any exception from building or submitting the request ends the attempt the same way
            // as a configure failure.
            controller.captureBusy = false;
            controller.listener.onError("Maximum-resolution request failed", e);
            controller.createPreviewSession();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.captureBusy = false;
        controller.listener.onError("Maximum-resolution session unsupported", null);
        controller.createPreviewSession();
    }
}
