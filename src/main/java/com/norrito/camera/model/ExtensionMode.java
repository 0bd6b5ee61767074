/*
 * Maps each extension choice the camera code offers to its Camera2 extension constant, with OFF
 * standing for no extension.
 */
package com.norrito.camera.model;

import android.hardware.camera2.CameraExtensionCharacteristics;

/**
 * Camera2 extension choices. The order is the one ExtensionCapabilities prints: Auto, HDR, Night,
 * Bokeh, Retouch.
 */
public enum ExtensionMode {
    OFF(-1),
    AUTO(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC),
    HDR(CameraExtensionCharacteristics.EXTENSION_HDR),
    NIGHT(CameraExtensionCharacteristics.EXTENSION_NIGHT),
    BOKEH(CameraExtensionCharacteristics.EXTENSION_BOKEH),
    FACE_RETOUCH(CameraExtensionCharacteristics.EXTENSION_FACE_RETOUCH);

    /** The CameraExtensionCharacteristics constant; OFF has none and holds -1. */
    public final int extension;

    ExtensionMode(int extension) {
        this.extension = extension;
    }

    /**
     * True for every mode except OFF, so callers can test for an active extension without
     * comparing the -1 value.
     */
    public boolean enabled() {
        return this != OFF;
    }
}
