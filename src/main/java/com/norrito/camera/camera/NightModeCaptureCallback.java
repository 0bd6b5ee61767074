/*
 * Reads the night-mode indicator from each completed capture of a standard session and posts it to
 * the listener on the UI thread as a boolean recommendation.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

class NightModeCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;
    NightModeCaptureCallback(CameraController controller) { this.controller = controller; }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // Any failure while reading the night indicator is ignored.
        try {
            Integer indicator = result.get(CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR);
            // Results without the key yield null and nothing is posted; only the ON value yields
            // true.
            if (indicator != null) controller.activity.runOnUiThread(() ->
                    controller.listener.onNightRecommendation(indicator == CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR_ON));
        } catch (Throwable ignored) { }
    }
}
