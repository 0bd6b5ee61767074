/*
 * Plain JUnit checks on the math helpers, each fed small hand-made input whose expected result can
 * be worked by hand: best-shot scoring, the monitor's histogram, zebra and peaking masks, exposure
 * clamping, audio zoom, tap mapping and JPEG orientation.
 */
package com.norrito.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import org.junit.Test;

import java.util.Arrays;

public class CameraMathRulesTest {

    /**
     * Opaque gray ARGB: level 128 gives 0xFF808080, since the shifts bind before the ors.
     */
    private static int[] gray(int width, int height, int level) {
        int[] argb = new int[width * height];
        Arrays.fill(argb, 0xFF000000 | level << 16 | level << 8 | level);
        return argb;
    }

    @Test
    public void bestShotPrefersSharpWellExposedFrames() {
        int[] flat = gray(16, 16, 128);
        int[] sharp = gray(16, 16, 128);
        // Stripes two pixels wide: every pixel has a different neighbour on one side.
        for (int i = 0; i < sharp.length; i++) if ((i % 16) / 2 % 2 == 0) sharp[i] = 0xFF606060;
        int[] clipped = gray(16, 16, 255);

        assertTrue(BestShotMath.score(sharp, 16, 16) > BestShotMath.score(flat, 16, 16));
        assertTrue(BestShotMath.score(flat, 16, 16) > BestShotMath.score(clipped, 16, 16));
        // A 2x2 frame is too small to score and gives negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, BestShotMath.score(gray(2, 2, 128), 2, 2), 0);
    }

    @Test
    public void monitorMarksHighlightsAndEdges() {
        byte[] luma = new byte[8 * 8];
        // A single vertical step: columns 0 to 3 at 250, columns 4 to 7 at 10.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) luma[y * 8 + x] = (byte) (x < 4 ? 250 : 10);

        ProMonitorMath.Result result = ProMonitorMath.analyze(luma, 8, 8, true, true, true);

        // Consistent with bins four levels wide: 250 >> 2 is 62 and 10 >> 2 is 2. As a signed byte
        // 250 is -6, so analyze must read luma unsigned.
        assertEquals(32, result.histogram[62]);
        assertEquals(32, result.histogram[2]);
        assertEquals(1, result.zebraMask[3]);
        assertEquals(0, result.zebraMask[4]);
        // Only the columns beside the step, inside the border, see a large difference.
        assertEquals(1, result.peakingMask[8 + 3]);
        assertEquals(0, result.peakingMask[8 + 1]);
        assertThrows(IllegalArgumentException.class, () -> ProMonitorMath.analyze(new byte[4], 2, 2, true, false, false));
    }

    @Test
    public void longExposureClampsIntoTheSensorRangeAndRefusesABadOne() {
        // The third argument bounds the value: 60 s in nanoseconds clamps to 30 s, and a range
        // whose lower end is zero is refused.
        assertEquals(30_000_000_000L, LongExposureMath.clampExposure(60_000_000_000L, 100_000L, 30_000_000_000L));
        assertThrows(IllegalArgumentException.class, () -> LongExposureMath.clampExposure(1L, 0L, 10L));
    }

    @Test
    public void audioZoomIsNegativeTowardsWideAndPositiveTowardsTele() {
        // Linear on each side of 1x: (0.6 - 1) / (1 - 0.6) = -1 and (5.5 - 1) / (10 - 1) = 0.5,
        // within Android's -1 to 1 microphone field dimension.
        assertEquals(-1f, AudioZoomMath.fieldDimension(0.6f, 0.6f, 10f), 0.001f);
        assertEquals(0f, AudioZoomMath.fieldDimension(1f, 0.6f, 10f), 0.001f);
        assertEquals(0.5f, AudioZoomMath.fieldDimension(5.5f, 0.6f, 10f), 0.001f);
    }

    @Test
    public void tapsMapThroughTheSensorRotationAndTheFrontMirror() {
        // A tap 10 px from the left, halfway down a 100 by 100 view, lands at 0.5, 0.9 after a 90
        // degree sensor turn.
        assertArrayEquals(new float[]{.5f, .9f}, PreviewCoordinateMapper.map(10, 50, 100, 100, 100, 100, 0, 90, false), 0.001f);
        // The front preview is mirrored: a tap on the right meters what an unmirrored left tap would.
        assertArrayEquals(PreviewCoordinateMapper.map(10, 50, 100, 100, 100, 100, 0, 270, false),
                PreviewCoordinateMapper.map(90, 50, 100, 100, 100, 100, 0, 270, true), 0.001f);
    }

    @Test
    public void jpegOrientationFollowsTheDisplayAndMirrorsTheFrontLens() {
        // Back lens: (90 - 0) = 90 and (90 - 90) = 0; front lens adds instead: 270 + 90 = 360
        // gives 0 and 270 + 270 = 540 gives 180.
        assertEquals(90, OrientationUtil.jpegOrientation(Surface.ROTATION_0, 90, false));
        assertEquals(0, OrientationUtil.jpegOrientation(Surface.ROTATION_90, 90, false));
        assertEquals(0, OrientationUtil.jpegOrientation(Surface.ROTATION_90, 270, true));
        assertEquals(180, OrientationUtil.jpegOrientation(Surface.ROTATION_270, 270, true));
    }
}
