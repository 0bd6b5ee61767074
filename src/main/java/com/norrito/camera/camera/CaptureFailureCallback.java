/*
 * Reports a failed single capture: it clears the controller's captureBusy flag on the callback
 * thread, then posts a generic "Capture failed" error to the listener on the activity's UI thread.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

class CaptureFailureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;

    CaptureFailureCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        controller.captureBusy = false;
        controller.activity.runOnUiThread(() -> controller.listener.onError("Capture failed", null));
    }
}
