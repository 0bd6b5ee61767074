/*
 * Keeps an on-by-default switch for stripping photo metadata in private shared preferences and
 * applies it when JPEG bytes are written to a content Uri. writeStandardJpeg checks the switch
 * through sanitizeStandardJpegIfEnabled each time it writes. The value in force at that moment
 * decides whether JpegMetadataSanitizer runs.
 */
package com.norrito.camera.storage;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MetadataPrivacy {
    private static final String PREFS = "norrito_camera_privacy";
    private static final String KEY_STRIP_PHOTO_METADATA = "strip_photo_metadata";

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_STRIP_PHOTO_METADATA, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_STRIP_PHOTO_METADATA, enabled)
                .apply();
    }

    public static byte[] sanitizeStandardJpegIfEnabled(Context context, byte[] jpeg) {
        // When the switch is off, the caller's own array is returned and written unchanged.
        return isEnabled(context) ? JpegMetadataSanitizer.sanitize(jpeg) : jpeg;
    }

    public static void writeStandardJpeg(Context context, Uri uri, byte[] jpeg) {
        try {
            byte[] data = sanitizeStandardJpegIfEnabled(context, jpeg);
            try (OutputStream stream = context.getContentResolver().openOutputStream(uri, "w")) {
                // A null stream from the resolver becomes an IOException, so it reaches the caller
                // like any other write failure.
                if (stream == null) throw new IOException("Output stream unavailable");
                stream.write(data);
                stream.flush();
            }
        } catch (Throwable thrown) {
            // Any failure, checked IOException included, propagates unchanged even though the
            // method declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
