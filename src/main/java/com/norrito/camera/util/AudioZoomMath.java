package com.norrito.camera.util;

/** Maps a zoom ratio to a signed field dimension in [-1, 1]: negative below 1x, positive above. */
public abstract class AudioZoomMath {

    /**
     * The .001 floor avoids dividing by zero when maxZoom or minZoom is exactly 1x.
     */
    public static float fieldDimension(float zoom, float minZoom, float maxZoom) {
        if (zoom >= 1f) {
            float span = Math.max(.001f, maxZoom - 1f);
            return CameraMath.clamp((zoom - 1f) / span, 0f, 1f);
        }
        float span = Math.max(.001f, 1f - minZoom);
        return -CameraMath.clamp((1f - zoom) / span, 0f, 1f);
    }
}
