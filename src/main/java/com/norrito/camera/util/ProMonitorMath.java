/*
 * Downsamples a luminance plane to at most 160×90 and, depending on the flags, builds a 64-bin
 * histogram, a zebra mask of near-white samples and a focus-peaking mask of strong edges. analyze
 * point-samples the center of each output cell from the source frame. Result carries the sampled
 * size along with the bins and masks. A mask is null when its flag is off, and the bins stay all
 * zero when the histogram is off.
 */
package com.norrito.camera.util;

public abstract class ProMonitorMath {
    /**
     * Masks are row-major, width×height in size, with 1 marking a hit and 0 otherwise.
     */
    public static final class Result {
        public final int width;
        public final int height;
        public final int[] histogram;
        public final byte[] zebraMask;
        public final byte[] peakingMask;

        public Result(int width, int height, int[] histogram, byte[] zebraMask, byte[] peakingMask) {
            this.width = width;
            this.height = height;
            this.histogram = histogram;
            this.zebraMask = zebraMask;
            this.peakingMask = peakingMask;
        }
    }

    public static Result analyze(byte[] luma, int sourceWidth, int sourceHeight, boolean histogram,
                                  boolean zebra, boolean peaking) {
        if (luma == null || sourceWidth <= 2 || sourceHeight <= 2
                || luma.length < sourceWidth * sourceHeight) {
            throw new IllegalArgumentException("Invalid luminance frame");
        }
        // Each bin covers four luma levels (value >> 2), so values 0..255 fill bins 0..63.
        int[] bins = new int[64];
        int width = Math.min(160, sourceWidth);
        int height = Math.max(1, Math.min(90, sourceHeight));
        byte[] zebraMask = zebra ? new byte[width * height] : null;
        byte[] peakingMask = peaking ? new byte[width * height] : null;
        float sx = sourceWidth / (float) width;
        float sy = sourceHeight / (float) height;
        for (int y = 0; y < height; y++) {
            // Samples the center of each output cell: a 1920-wide source gives sx = 12, so output
            // x 0 reads source x 6.
            int sourceY = Math.min(sourceHeight - 1, (int) ((y + .5f) * sy));
            for (int x = 0; x < width; x++) {
                int sourceX = Math.min(sourceWidth - 1, (int) ((x + .5f) * sx));
                int index = sourceY * sourceWidth + sourceX;
                int value = luma[index] & 255;
                if (histogram) bins[Math.min(63, value >> 2)]++;
                int output = y * width + x;
                // 245 is the zebra threshold on the 0..255 luma scale.
                if (zebra && value >= 245) zebraMask[output] = 1;
                // The edge test uses the full-resolution neighbours of the source pixel, so border
                // samples are skipped to keep index±1 and index±sourceWidth in range. A sum of
                // absolute differences above 115 marks the pixel.
                if (peaking && sourceX > 0 && sourceX < sourceWidth - 1
                        && sourceY > 0 && sourceY < sourceHeight - 1) {
                    int gx = Math.abs((luma[index + 1] & 255) - (luma[index - 1] & 255));
                    int gy = Math.abs((luma[index + sourceWidth] & 255)
                            - (luma[index - sourceWidth] & 255));
                    if (gx + gy > 115) peakingMask[output] = 1;
                }
            }
        }
        return new Result(width, height, bins, zebraMask, peakingMask);
    }
}
