/*
 * Starts HLG10 recording once its capture session is configured. It sets the repeating recording
 * request, starts the HDR recorder, then updates the recording flag and notifies the listener. A
 * stale session, a failed configuration or a throwing start each end in cleanupVideoFailure.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

class HdrVideoSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    private final Surface record;

    HdrVideoSessionCallback(CameraController controller, int token, Surface record) {
        this.controller = controller;
        this.token = token;
        this.record = record;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // A stale session is closed and the pending video state is cleaned up, so the attempt does
        // not linger half-started.
        if (token != controller.sessionGeneration) { session.close(); controller.cleanupVideoFailure(); return; }
        controller.session = session;
        try {
            // The camera must be streaming to the record surface before the recorder starts;
            // recording becomes true only after both steps succeed.
            controller.setRecordingRequest(record);
            controller.hdrVideoRecorder.start();
            controller.recording = true;
            controller.listener.onRecordingStarted();
        } catch (Exception e) {
            controller.listener.onError("HLG10 recording start failed", e);
            controller.cleanupVideoFailure();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.listener.onError("HLG10 camera session is unsupported for this profile", null);
        controller.cleanupVideoFailure();
    }
}
