/*
 * Relays extension processing progress and failure to the listener on the UI thread, attaching a
 * fixed estimate chosen when the callback was created.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CaptureRequest;

class ExtensionProgressCallback extends CameraExtensionSession.ExtensionCaptureCallback {

    private final CameraController controller;
    /**
     * Passed unchanged with every progress update; its unit is set by whoever constructs this
     * callback.
     */
    private final long estimate;

    ExtensionProgressCallback(CameraController controller, long estimate) {
        this.controller = controller;
        this.estimate = estimate;
    }

    @Override
    public void onCaptureProcessProgressed(CameraExtensionSession session, CaptureRequest request, int progress) {
        controller.activity.runOnUiThread(() -> controller.listener.onExtensionProgress(progress, estimate));
    }

    @Override
    public void onCaptureFailed(CameraExtensionSession session, CaptureRequest request) {
        // Cleared before posting, so a new capture can start even while the error is still queued
        // for the UI.
        controller.captureBusy = false;
        controller.activity.runOnUiThread(() -> controller.listener.onError("Extension capture failed", null));
    }
}
