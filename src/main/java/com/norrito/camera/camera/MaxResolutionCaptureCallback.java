/*
 * Reacts to a failed maximum-resolution still by clearing the busy flag, reporting on the UI
 * thread and rebuilding the normal preview session.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

class MaxResolutionCaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Held only to reach the owner's controller field, which is package-visible for this use.
     */
    private final MaxResolutionSessionCallback owner;
    MaxResolutionCaptureCallback(MaxResolutionSessionCallback owner) { this.owner = owner; }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        owner.controller.captureBusy = false;
        owner.controller.activity.runOnUiThread(() ->
                owner.controller.listener.onError("Maximum-resolution capture failed", null));
        // The max-resolution session replaced the preview session, so preview is recreated to
        // resume streaming.
        owner.controller.createPreviewSession();
    }
}
