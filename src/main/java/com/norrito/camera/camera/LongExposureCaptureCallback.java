/*
 * Handles a failed long-exposure capture by freeing the capture lock and reporting the error on
 * the UI thread.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

class LongExposureCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;
    LongExposureCaptureCallback(CameraController controller) { this.controller = controller; }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Reset first so the shutter can be used again after the failure.
        controller.captureBusy = false;
        controller.activity.runOnUiThread(() -> controller.listener.onError("Long Exposure capture failed", null));
    }
}
