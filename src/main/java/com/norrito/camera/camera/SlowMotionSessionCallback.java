/*
 * Starts slow-motion recording on a constrained high-speed session. It first checks the session's
 * generation and type. It then builds a record-template request for the preview and record
 * surfaces, locked to the profile's capture rate. That request is expanded into a high-speed burst
 * list and repeated. The recorder then starts and slowMotionRecording is set before the listener
 * is told, while failures go through failSlowMotion.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

import com.norrito.camera.video.HighSpeedProfile;

class SlowMotionSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    private final Surface record;
    private final HighSpeedProfile profile;

    SlowMotionSessionCallback(
            CameraController controller,
            int token,
            Surface record,
            HighSpeedProfile profile
    ) {
        this.controller = controller;
        this.token = token;
        this.record = record;
        this.profile = profile;
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.failSlowMotion("Slow motion stream combination unsupported", null);
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        if (token != controller.sessionGeneration) {
            session.close();
            return;
        }
        // createHighSpeedRequestList and setRepeatingBurst are used through the constrained
        // subtype, so any other session type cannot run this mode.
        if (!(session instanceof CameraConstrainedHighSpeedCaptureSession)) {
            controller.failSlowMotion("High-speed session type unavailable", null);
            return;
        }
        controller.session = session;
        try {
            CaptureRequest.Builder builder = controller.device.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD
            );
            builder.addTarget(controller.previewSurface);
            builder.addTarget(record);
            // Minimum and maximum are both captureFps, for example 240 to 240, giving a fixed
            // frame rate for the high-speed stream.
            builder.set(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(profile.captureFps, profile.captureFps)
            );
            // Auto control mode is set explicitly so exposure, focus and white balance run
            // automatically during the burst.
            builder.set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO
            );
            CameraConstrainedHighSpeedCaptureSession highSpeed =
                    (CameraConstrainedHighSpeedCaptureSession) session;
            // createHighSpeedRequestList turns the single request into the list of requests the
            // high-speed session repeats as a burst.
            highSpeed.setRepeatingBurst(
                    highSpeed.createHighSpeedRequestList(builder.build()),
                    null,
                    controller.handler
            );
            controller.slowMotionRecorder.start();
            // Set only after the recorder starts, so a throwing start leaves the flag false.
            controller.slowMotionRecording = true;
            controller.listener.onRecordingStarted();
        } catch (Exception e) {
            controller.failSlowMotion("Slow motion start failed", e);
        }
    }
}
