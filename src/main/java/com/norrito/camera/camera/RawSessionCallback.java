/*
 * Issues one RAW still capture once its dedicated session is configured, with lens shading maps
 * enabled and a timeout armed first. Completion and failure go to RawCaptureCallback, which reads
 * this object's controller and token. Setup errors and configure failures go to failRaw.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

class RawSessionCallback extends CameraCaptureSession.StateCallback {
    /**
     * The controller and token fields are package-visible so RawCaptureCallback can check the
     * generation and reach the controller.
     */
    final CameraController controller;
    final int token;
    private final Surface rawSurface;

    RawSessionCallback(CameraController controller, int token, Surface rawSurface) {
        this.controller = controller;
        this.token = token;
        this.rawSurface = rawSurface;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        if (token != controller.sessionGeneration) { session.close(); return; }
        controller.session = session;
        try {
            CaptureRequest.Builder builder = controller.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(rawSurface);
            controller.applyCommon(builder, false);
            // Asks for the lens shading map so it is included in the capture result.
            builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            // Armed before capture, so a capture that never reports back still ends through the
            // timeout.
            controller.scheduleRawTimeout(token);
            session.capture(builder.build(), new RawCaptureCallback(this), controller.handler);
        } catch (Exception e) { controller.failRaw("RAW request failed", e); }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        controller.failRaw("RAW stream combination unsupported", null);
    }
}
