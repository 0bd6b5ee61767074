/*
 * Forwards capture-session failures from a Best Shot burst to the controller: each failed frame
 * goes to handleBestShotFailureFrame, while an aborted sequence fails the whole burst with a fixed
 * message and no cause.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

class BestShotCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;

    BestShotCaptureCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        controller.handleBestShotFailureFrame();
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        controller.failBestShot("Best Shot burst aborted", null);
    }
}
