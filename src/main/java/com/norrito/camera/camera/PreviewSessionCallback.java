/*
 * Stores a configured preview session and starts its repeating preview, or handles a failed
 * configuration. When the monitoring analysis stream is enabled, a failure drops that stream and
 * retries the preview without it.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;

class PreviewSessionCallback extends CameraCaptureSession.StateCallback {
    private final CameraController controller;
    private final int token;
    PreviewSessionCallback(CameraController controller, int token) {
        this.controller = controller;
        this.token = token;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Also closed when the device is gone, since no preview request can be built without it.
        if (token != controller.sessionGeneration || controller.device == null) { session.close(); return; }
        controller.session = session;
        controller.updatePreview();
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        if (token != controller.sessionGeneration) return;
        // Clearing the flag before retrying makes this a single retry: a second failure falls
        // through to the plain error below.
        if (controller.monitorAnalysisEnabled) {
            controller.monitorAnalysisEnabled = false;
            controller.monitorFrameListener = null;
            controller.closeAnalysisReader();
            controller.listener.onError("Pro monitoring stream combination unavailable; using standard preview", null);
            controller.createPreviewSession();
            return;
        }
        controller.listener.onError("Preview session failed", null);
    }
}
