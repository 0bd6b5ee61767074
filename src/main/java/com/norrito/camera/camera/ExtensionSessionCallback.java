/*
 * Installs a configured extension session in the controller and starts its preview, or drops to
 * the standard preview session if configuration fails.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraExtensionSession;

import com.norrito.camera.model.ExtensionMode;

class ExtensionSessionCallback extends CameraExtensionSession.StateCallback {
    private final CameraController controller;
    private final int token;
    ExtensionSessionCallback(CameraController controller, int token) {
        this.controller = controller;
        this.token = token;
    }

    @Override
    public void onConfigured(CameraExtensionSession extensionSession) {
        // A session for an outdated generation, or one arriving after the device was released, is
        // closed instead of stored.
        if (token != controller.sessionGeneration || controller.device == null) {
            // close can throw CameraAccessException; it is ignored because this session is being
            // discarded anyway.
            try { extensionSession.close(); } catch (CameraAccessException ignored) { }
            return;
        }
        controller.extensionSession = extensionSession;
        controller.updateExtensionPreview();
    }

    @Override
    public void onConfigureFailed(CameraExtensionSession session) {
        if (token != controller.sessionGeneration) return;
        // Reset before rebuilding so the controller records that no extension is in use.
        controller.extensionMode = ExtensionMode.OFF;
        controller.listener.onError("Extension session failed; using standard camera", null);
        controller.createPreviewSession();
    }
}
