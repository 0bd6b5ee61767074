/*
 * Starts standard video recording on a configured session: it sets the repeating recording
 * request, starts the video recorder, sets recording and notifies the listener. A stale session, a
 * configure failure or a throwing start all end in cleanupVideoFailure, and the last two also
 * report an error.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

class VideoSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    private final Surface record;

    VideoSessionCallback(CameraController controller, int token, Surface record) {
        this.controller = controller;
        this.token = token;
        this.record = record;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Cleanup runs even for a stale session, so the video setup from this attempt is released
        // rather than left pending.
        if (token != controller.sessionGeneration) { session.close(); controller.cleanupVideoFailure(); return; }
        controller.session = session;
        try {
            // The camera must feed the record surface before the recorder starts, and recording is
            // flagged last so an exception leaves it false.
            controller.setRecordingRequest(record);
            controller.videoRecorder.start();
            controller.recording = true;
            controller.listener.onRecordingStarted();
        } catch (Exception e) {
            controller.listener.onError("Recording start failed", e);
            controller.cleanupVideoFailure();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.listener.onError("Video session failed", null);
        controller.cleanupVideoFailure();
    }
}
