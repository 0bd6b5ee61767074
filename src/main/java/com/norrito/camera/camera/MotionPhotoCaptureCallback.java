/*
 * Routes a failed Motion Photo still capture to the controller's shared motion-failure path.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

class MotionPhotoCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;
    MotionPhotoCaptureCallback(CameraController controller) { this.controller = controller; }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // A capture failure carries no exception, so null is passed as the cause.
        controller.failMotion("Motion Photo still capture failed", null);
    }
}
