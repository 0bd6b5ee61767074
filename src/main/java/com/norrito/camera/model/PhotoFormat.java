/*
 * Names the still formats a capture can be written in.
 */
package com.norrito.camera.model;

/** Still output formats; CameraCapabilities lists the ones a lens can write. */
public enum PhotoFormat {
    JPEG,
    HEIC,
    JPEG_ULTRA_HDR,
    HEIC_ULTRA_HDR
}
