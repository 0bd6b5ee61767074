/*
 * Rates one ARGB frame so candidate frames can be compared, a higher score being better; score
 * walks the interior pixels, turning each into 8-bit luma through luminance, and combines mean
 * edge strength, mean brightness and the share of near-black or near-white pixels.
 */
package com.norrito.camera.util;

public abstract class BestShotMath {

    /** Scores a frame: rewards sharp detail, penalizes clipped pixels and exposure away from mid-grey. */
    public static double score(int[] argb, int width, int height) {
        if (argb == null || width < 3 || height < 3 || argb.length < width * height) {
            return Double.NEGATIVE_INFINITY;
        }
        double gradient = 0;
        double saturation = 0;
        double meanLuma = 0;
        int count = 0;
        // Skips the one-pixel border so the central-difference neighbours idx±1 and idx±width
        // always exist.
        for (int y = 1; y < height - 1; y++) {
            int row = y * width;
            for (int x = 1; x < width - 1; x++) {
                int idx = row + x;
                int luma = luminance(argb[idx]);
                meanLuma += luma;
                if (luma <= 4 || luma >= 251) saturation++;
                int gx = luminance(argb[idx + 1]) - luminance(argb[idx - 1]);
                int gy = luminance(argb[idx + width]) - luminance(argb[idx - width]);
                gradient += Math.abs(gx) + Math.abs(gy);
                count++;
            }
        }
        if (count == 0) return Double.NEGATIVE_INFINITY;
        meanLuma /= count;
        // Example: mean gradient 20, mean luma 100 and 1% clipped pixels give 20 − 28·0.12 −
        // 0.01·80 = 20 − 3.36 − 0.8 = 15.84.
        return gradient / count - Math.abs(meanLuma - 128.0) * .12 - saturation / count * 80.0;
    }

    private static int luminance(int argb) {
        // The integer weights sum to 256, so after the shift pure white gives 255 and pure black
        // gives 0.
        return (((argb >>> 16) & 255) * 77 + ((argb >>> 8) & 255) * 150 + (argb & 255) * 29) >>> 8;
    }
}
