/*
 * Feeds the activity's level display with a roll angle worked out from each accelerometer event.
 */
package com.norrito.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** Turns accelerometer readings into the roll that the level shows. */
class CameraActivityLevelListener implements SensorEventListener {
    final CameraActivity activity;

    CameraActivityLevelListener(CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * For example, x 0 and y 9.8 give atan2 of 0, so 0 degrees, while x 9.8 and y 0 give 90; a
     * negative x gives a negative roll.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gravity along the screen's y axis means upright; tilting moves it into x.
        activity.showRoll((float) Math.toDegrees(Math.atan2(event.values[0], event.values[1])));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
