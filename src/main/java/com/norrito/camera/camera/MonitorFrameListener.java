/*
 * Receives a monitor JPEG frame with its display and JPEG rotations.
 */
package com.norrito.camera.camera;

public interface MonitorFrameListener {
    void onMonitorFrame(byte[] jpeg, int rotationDegrees, int jpegRotationDegrees);
}
