/*
 * Starts time-lapse recording once its session is configured: it sets the repeating recording
 * request, starts the time-lapse recorder and flags the recording before notifying the listener.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

class TimeLapseSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    private final Surface record;

    TimeLapseSessionCallback(CameraController controller, int token, Surface record) {
        this.controller = controller;
        this.token = token;
        this.record = record;
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.failTimeLapse("Time lapse session unsupported", null);
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // A stale session is closed without calling failTimeLapse, leaving the current time-lapse
        // state alone.
        if (token != controller.sessionGeneration) {
            session.close();
            return;
        }
        controller.session = session;
        try {
            // The request must target the record surface before the recorder starts;
            // timeLapseRecording becomes true only after both succeed, otherwise failTimeLapse
            // handles the exception.
            controller.setRecordingRequest(record);
            controller.timeLapseRecorder.start();
            controller.timeLapseRecording = true;
            controller.listener.onRecordingStarted();
        } catch (Exception e) {
            controller.failTimeLapse("Time lapse start failed", e);
        }
    }
}
