/*
 * Scores a JPEG for Best Shot ranking: it reads the image bounds, decodes a downsampled ARGB copy
 * no larger than 384 pixels per side, hands its pixels to BestShotMath.score and recycles the
 * bitmap. Missing, unreadable or undecodable input scores negative infinity, so it ranks below any
 * finite score.
 */
package com.norrito.camera.processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrito.camera.util.BestShotMath;

public abstract class BestShotSelector {
    private static final int MAX_SCORE_DIMENSION = 384;

    public static double scoreJpeg(byte[] jpegBytes) {
        if (jpegBytes == null || jpegBytes.length == 0) {
            return Double.NEGATIVE_INFINITY;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return Double.NEGATIVE_INFINITY;
        }

        // Downsample by powers of two until both sides fit the scoring size.
        int sampleSize = 1;
        // Example: a 4000x3000 image passes through sample sizes 2, 4 and 8 (still 500 wide) and
        // stops at 16, decoding to about 250x187.
        while (bounds.outWidth / sampleSize > MAX_SCORE_DIMENSION
                || bounds.outHeight / sampleSize > MAX_SCORE_DIMENSION) {
            sampleSize <<= 1;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
        if (bitmap == null) {
            return Double.NEGATIVE_INFINITY;
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] rgb = new int[width * height];
            bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
            return BestShotMath.score(rgb, width, height);
        } finally {
            // Recycled in finally so the bitmap's memory is freed even if scoring throws.
            bitmap.recycle();
        }
    }
}
