/*
 * Receives a scanner JPEG frame with its display and JPEG rotations.
 */
package com.norrito.camera.camera;

public interface ScannerFrameListener {
    void onScannerFrame(byte[] jpeg, int rotationDegrees, int jpegRotationDegrees);
}
