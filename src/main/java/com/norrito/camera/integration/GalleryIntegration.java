/*
 * Opens a saved item in one fixed gallery app, granting it read access to the URI, and reports
 * whether it launched.
 */
package com.norrito.camera.integration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public abstract class GalleryIntegration {
    public static boolean open(Activity activity, Uri uri, String mimeType) {
        if (uri == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .setPackage("com.norrito.gallery")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checked first so that a gallery app that is missing or can't handle the type yields
        // false instead of a failed launch.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }

        activity.startActivity(intent);
        return true;
    }
}
