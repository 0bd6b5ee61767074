/*
 * Watches capture results for autofocus state, tells the listener on the UI thread whether the
 * lens is focused, then asks the controller to refresh the preview.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CameraController controller;

    FocusCaptureCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onCaptureCompleted(
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result) {
        Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
        // Only a locked or passively focused state counts; a result with no AF state reports
        // unfocused.
        boolean focused = af != null
                && (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        controller.activity.runOnUiThread(() -> controller.listener.onFocusState(focused));
        controller.updatePreview();
    }
}
