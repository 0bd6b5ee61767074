/*
 * Creates MediaStore image and video entries and fills them. createPending inserts an entry
 * flagged pending in the app's folder, openOutput opens it for writing, and publish or abandon
 * ends it. writeImage and writeMotionPhoto run that whole sequence, deleting the entry and
 * rethrowing on any IOException or RuntimeException. Standard JPEGs and the still of a motion
 * photo pass through MetadataPrivacy first.
 */
package com.norrito.camera.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves captures as MediaStore entries under DCIM/Norrito. Each entry is inserted pending, so no
 * gallery sees it half written, and is then published or, on failure, abandoned.
 */
public final class MediaStoreWriter {
    /** Where the app saves its captures, as a MediaStore relative path. */
    public static final String FOLDER = Environment.DIRECTORY_DCIM + "/Norrito";

    /**
     * The application context, so the writer does not keep an activity alive.
     */
    private final Context context;

    public MediaStoreWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Standard JPEGs go through MetadataPrivacy, so the strip-metadata setting holds. */
    public Uri writeImage(byte[] data, String mime, String ext, boolean standardJpeg) throws IOException {
        Uri uri = createPending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG", mime, ext);
        try {
            if (standardJpeg) {
                // MetadataPrivacy is handed the entry and the data; other formats are copied here
                // byte for byte.
                MetadataPrivacy.writeStandardJpeg(context, uri, data);
            } else {
                try (OutputStream out = openOutput(uri)) {
                    out.write(data);
                }
            }
        } catch (IOException | RuntimeException error) {
            abandon(uri);
            throw error;
        }
        // Publishing comes after the stream has closed, so the entry only ever appears complete.
        publish(uri);
        return uri;
    }

    /**
     * Returns the entry still pending; the caller must publish or abandon it.
     */
    public Uri createPendingVideo(String mime, String ext) throws IOException {
        return createPending(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID", mime, ext);
    }

    /** Joins the still and the clip into one Motion Photo JPEG. */
    public Uri writeMotionPhoto(byte[] jpeg, File clip, long presentationUs) throws IOException {
        Uri uri = createPending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "MVIMG", "image/jpeg", "jpg");
        // The clip is streamed from its file after the JPEG, with its length and presentation time
        // passed on.
        try (OutputStream out = openOutput(uri); InputStream tail = new FileInputStream(clip)) {
            MotionPhotoAssembler.assembleTo(out,
                    MetadataPrivacy.sanitizeStandardJpegIfEnabled(context, jpeg),
                    tail, clip.length(), presentationUs);
        } catch (IOException | RuntimeException error) {
            abandon(uri);
            throw error;
        }
        publish(uri);
        return uri;
    }

    /** Clears the pending flag, which makes the entry visible to other apps. */
    public void publish(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /** Deletes an entry that will never be published; a null Uri is ignored. */
    public void abandon(Uri uri) {
        if (uri != null) context.getContentResolver().delete(uri, null, null);
    }

    Uri createPending(Uri collection, String prefix, String mime, String ext) throws IOException {
        // Names carry a millisecond stamp in the form PREFIX_yyyyMMdd_HHmmss_SSS.ext. Locale.US
        // keeps the digits ASCII in any locale.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, prefix + "_" + stamp + "." + ext);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER);
        // Set to 1 here and back to 0 by publish.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(collection, values);
        // insert can return null instead of throwing, so the null is turned into an IOException,
        // which lets callers' cleanup paths apply.
        if (uri == null) throw new IOException("MediaStore refused a new " + mime + " entry");
        return uri;
    }

    OutputStream openOutput(Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        OutputStream out = resolver.openOutputStream(uri, "w");
        // A null stream is likewise turned into an IOException.
        if (out == null) throw new IOException("Output stream unavailable");
        return out;
    }
}
