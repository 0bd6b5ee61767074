/*
 * Saves a raw capture as a DNG MediaStore entry. write creates a pending entry and has DngCreator
 * write the image with an orientation taken from the capture result. It then publishes the entry,
 * or, if writing fails, deletes it and rethrows.
 */
package com.norrito.camera.storage;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a RAW_SENSOR frame as a DNG into a MediaStore entry through Android's DngCreator. */
public final class DngWriter {
    private final MediaStoreWriter writer;

    public DngWriter(Context context) {
        writer = new MediaStoreWriter(context);
    }

    public Uri write(CameraCharacteristics characteristics, CaptureResult result, Image image) throws IOException {
        Uri uri = writer.createPending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "RAW", "image/x-adobe-dng", "dng");
        // Both the creator and the stream close before publish runs, so the entry is complete when
        // it is made visible.
        try (DngCreator creator = new DngCreator(characteristics, result);
             OutputStream out = writer.openOutput(uri)) {
            // The request's JPEG orientation tells which way is up; the DNG stores it as EXIF.
            Integer degrees = result.get(CaptureResult.JPEG_ORIENTATION);
            // With no JPEG orientation in the result, 0 degrees is used, which gives normal
            // orientation.
            creator.setOrientation(exifOrientation(degrees == null ? 0 : degrees));
            creator.writeImage(out, image);
        } catch (IOException | RuntimeException error) {
            writer.abandon(uri);
            throw error;
        }
        writer.publish(uri);
        return uri;
    }

    /**
     * Maps 90, 180 and 270 degrees to the EXIF rotate values; any other value, such as 45, gives
     * normal.
     */
    private static int exifOrientation(int degrees) {
        switch (degrees) {
            case 90: return ExifInterface.ORIENTATION_ROTATE_90;
            case 180: return ExifInterface.ORIENTATION_ROTATE_180;
            case 270: return ExifInterface.ORIENTATION_ROTATE_270;
            default: return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
