/*
 * Runs a Motion Photo sequence once its session is configured. It streams to both the preview and
 * the motion clip surface using the record template, and starts the motion recorder. It then
 * schedules the still grab, the clip stop and a timeout on the controller's handler. Every failure
 * route, including a stale session, goes through failMotion.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

class MotionPhotoSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    private final Surface motion;

    MotionPhotoSessionCallback(CameraController controller, int token, Surface motion) {
        this.controller = controller;
        this.token = token;
        this.motion = motion;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        if (token != controller.sessionGeneration) {
            session.close();
            // Unlike most session callbacks here, a stale session is also reported as a motion
            // failure, so the Motion Photo flow already under way is ended.
            controller.failMotion("Motion Photo session became stale", null);
            return;
        }
        controller.session = session;
        try {
            CaptureRequest.Builder builder = controller.device.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD
            );
            builder.addTarget(controller.previewSurface);
            builder.addTarget(motion);
            controller.applyCommon(builder, true);
            // No capture callback is passed for the repeating stream, which only feeds the preview
            // and motion surfaces.
            session.setRepeatingRequest(builder.build(), null, controller.handler);
            controller.motionRecorder.start();
            // Together these posts take the still 900 ms after recording starts and stop the clip
            // at 2,100 ms, 1,200 ms after the still; each receives this session's token.
            controller.handler.postDelayed(
                    () -> controller.captureMotionStill(token),
                    900L
            );
            controller.handler.postDelayed(
                    () -> controller.stopMotionClip(token),
                    2_100L
            );
            // A separate timeout is armed by the controller for this same token, in addition to
            // the two delayed posts.
            controller.scheduleMotionTimeout(token);
        } catch (Exception e) {
            controller.failMotion("Motion Photo recording failed", e);
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.failMotion("Motion Photo stream combination unsupported", null);
    }
}
