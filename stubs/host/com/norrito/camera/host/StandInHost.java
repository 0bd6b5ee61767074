// Sets up the stand-ins of this host (Robolectric) for a run of the app; see README.md.
package com.norrito.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Registers what the stand-in shadows cannot: the lenses, the media store, an accelerometer and
 * free storage;
 * and lets a run wait for the app's camera threads the way a user waits for the screen.
 */
public final class StandInHost {

    private StandInHost() {
    }

    public static StandInMediaStore install() {
        Application application = RuntimeEnvironment.getApplication();
        StandInCameras.install(application);
        shadowOf(application.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A 64 GB volume with 20 GB free, in StatFs's 4 KiB blocks.
        ShadowStatFs.registerStats(application.getFilesDir(), 16_777_216, 5_242_880, 5_242_880);
        return Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Runs every looper, the main one and the camera threads, until all are idle. */
    public static void settle() {
        for (int round = 0; round < 8; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    /** Lets time pass, so delayed camera work (timeouts, the Motion Photo clip) comes due. */
    public static void advance(Duration time) {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
            settle();
        }
    }
}
