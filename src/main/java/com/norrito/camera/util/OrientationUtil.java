/*
 * Works out the clockwise turn, in degrees, that shows a sensor image upright, from a Surface
 * rotation constant and the lens's mounted orientation.
 */
package com.norrito.camera.util;

import android.view.Surface;

public abstract class OrientationUtil {

    /**
     * Clockwise rotation, in degrees, that makes a sensor image upright for the current display
     * rotation. The front lens is mirrored, so the display rotation adds instead of subtracting.
     */
    public static int jpegOrientation(int displayRotation, int sensorOrientation, boolean front) {
        int display = displayRotationDegrees(displayRotation);
        // Example: a back lens at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0;
        // adding 360 keeps the back-lens result from going negative.
        return front
                ? (sensorOrientation + display) % 360
                : (sensorOrientation - display + 360) % 360;
    }

    /** Maps a Surface.ROTATION_* constant to degrees; an unknown value counts as 0. */
    public static int displayRotationDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }
}
