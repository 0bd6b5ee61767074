/*
 * Receives open, disconnect and error events for one camera device and applies them to the shared
 * controller state. Each event is first checked against the generation token captured when this
 * open began. On open it stores the device, prepares the photo, RAW and preview outputs, and loads
 * the video and high-speed profiles. It then builds either an extension session or a plain preview
 * session and reports the camera's features to the listener on the UI thread. A disconnect, or one
 * of three transient errors, closes the device and asks the controller to reopen it.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraDevice;

import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.video.HighSpeedProfileSelector;
import com.norrito.camera.video.VideoProfileSelector;

import java.util.List;

class CameraDeviceCallback extends CameraDevice.StateCallback {
    private final CameraController controller;
    /**
     * Compared with cameraGeneration on each event; a mismatch means the event belongs to an
     * outdated open request.
     */
    private final int token;
    CameraDeviceCallback(CameraController controller, int token) {
        this.controller = controller;
        this.token = token;
    }

    @Override
    public void onOpened(CameraDevice device) {
        // A stale open still delivers a live device, so it is closed here instead of being stored
        // in the controller.
        if (token != controller.cameraGeneration) { device.close(); return; }
        controller.opening = false;
        controller.reopenAttempts = 0;
        controller.device = device;
        controller.configurePhotoReader();
        controller.configureRawReader();
        controller.ensurePreviewSurface();
        controller.videoProfiles = VideoProfileSelector.query(controller.cameraId, controller.characteristics);
        // Takes the first profile as the default, so query must return a non-empty list or get(0)
        // throws.
        controller.videoProfile = controller.videoProfiles.get(0);
        controller.highSpeedProfiles = HighSpeedProfileSelector.query(controller.characteristics);
        if (controller.extensionMode.enabled() && controller.isExtensionSupported(controller.extensionMode)) {
            controller.createExtensionSession();
        } else {
            // Falls back to OFF so the controller's mode matches the plain preview session that is
            // actually built.
            controller.extensionMode = ExtensionMode.OFF;
            controller.createPreviewSession();
        }
        // Computed before posting, so the UI-thread lambda only reads a list that is already
        // built.
        List<ExtensionMode> modes = controller.availableExtensionModes();
        controller.activity.runOnUiThread(() ->
                controller.listener.onReady(
                        controller.capabilities,
                        controller.extensions,
                        controller.zoomPresets(),
                        modes,
                        controller.videoProfiles
                ));
    }

    @Override
    public void onDisconnected(CameraDevice device) {
        if (token != controller.cameraGeneration) return;
        controller.opening = false;
        device.close();
        controller.device = null;
        controller.scheduleReopen("Camera disconnected");
    }

    @Override
    public void onError(CameraDevice device, int error) {
        if (token != controller.cameraGeneration) return;
        controller.opening = false;
        device.close();
        controller.device = null;
        controller.activity.runOnUiThread(() ->
                controller.listener.onError("Camera error " + error, null));
        // Only these three codes are treated as temporary and retried; any other error reports and
        // leaves the device closed.
        if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                || error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                || error == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
            controller.scheduleReopen("Camera temporarily unavailable");
        }
    }
}
