/*
 * Compares the free space on the app's internal files directory with fixed floors of 64 MiB for a
 * photo and 512 MiB for a video.
 */
package com.norrito.camera.system;

import android.content.Context;
import android.os.StatFs;

public abstract class StorageGuard {
    private static final long PHOTO_HEADROOM = 64L * 1024L * 1024L;
    private static final long VIDEO_HEADROOM = 512L * 1024L * 1024L;

    public static long freeBytes(Context context) {
        try {
            return new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) {
            // If the filesystem cannot be queried, this reports unlimited space, so both checks
            // pass instead of blocking capture.
            return Long.MAX_VALUE;
        }
    }

    public static boolean enoughForPhoto(Context context) {
        return freeBytes(context) >= PHOTO_HEADROOM;
    }

    public static boolean enoughForVideo(Context context) {
        return freeBytes(context) >= VIDEO_HEADROOM;
    }
}
