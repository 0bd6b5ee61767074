/*
 * Limits a requested exposure time to a positive, ordered [minNs, maxNs] range, and rejects an
 * invalid range with IllegalArgumentException.
 */
package com.norrito.camera.util;

public abstract class LongExposureMath {

    public static long clampExposure(long requestedNs, long minNs, long maxNs) {
        if (minNs <= 0 || maxNs < minNs) throw new IllegalArgumentException("Invalid exposure range");
        return Math.max(minNs, Math.min(maxNs, requestedNs));
    }
}
