/*
 * Rebases presentation timestamps so the first one is zero and later outputs never decrease.
 */
package com.norrito.camera.video;

public final class TimestampNormalizer {
private long firstUs = Long.MIN_VALUE;
private long lastUs = -1L;

public long normalize(long presentationTimeUs) {
    if (firstUs == Long.MIN_VALUE) firstUs = presentationTimeUs;
    long normalized = Math.max(0L, presentationTimeUs - firstUs);
    // Backward steps are held flat: inputs 1000, 1500, 1200 give 0, 500, 500.
    if (normalized < lastUs) normalized = lastUs;
    lastUs = normalized;
    return normalized;
}

public void reset() {
    firstUs = Long.MIN_VALUE;
    lastUs = -1L;
}
}
