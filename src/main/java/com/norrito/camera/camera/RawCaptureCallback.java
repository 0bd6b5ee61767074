/*
 * Hands a RAW capture's outcome to the controller: a result is stored as pendingRawResult and
 * followed by tryFinishRaw, and a failure goes to failRaw.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

class RawCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final RawSessionCallback owner;
    RawCaptureCallback(RawSessionCallback owner) { this.owner = owner; }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // A result from a superseded session is dropped so it cannot overwrite pendingRawResult
        // for a newer capture.
        if (owner.token != owner.controller.sessionGeneration) return;
        owner.controller.pendingRawResult = result;
        // Called right after storing the result, so the controller can decide whether the RAW
        // capture is complete.
        owner.controller.tryFinishRaw();
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Likewise, a failure from a superseded session cannot abort a newer RAW capture.
        if (owner.token != owner.controller.sessionGeneration) return;
        owner.controller.failRaw("RAW capture failed", null);
    }
}
