/*
 * Forwards the night-mode indicator from each extension capture result to the listener on the UI
 * thread, as a yes/no recommendation.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

class ExtensionNightModeCaptureCallback extends CameraExtensionSession.ExtensionCaptureCallback {
    private final CameraController controller;
    ExtensionNightModeCaptureCallback(CameraController controller) { this.controller = controller; }

    @Override
    public void onCaptureResultAvailable(CameraExtensionSession session, CaptureRequest request, TotalCaptureResult result) {
        try {
            Integer indicator = result.get(CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR);
            // A missing key posts nothing; any value other than ON, including OFF, is reported as
            // false.
            if (indicator != null) controller.activity.runOnUiThread(() ->
                    controller.listener.onNightRecommendation(indicator == CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR_ON));
        } catch (Throwable ignored) { }
    }
}
