package com.norrito.camera.video;

/** High-speed capture mode with its capture and playback frame rates for slow-motion recording. */
public final class HighSpeedProfile {
    public final int width;
    public final int height;
    public final int captureFps;
    public final int playbackFps;
    public final String label;

    public HighSpeedProfile(int width, int height, int captureFps, int playbackFps) {
        this.width = width;
        this.height = height;
        this.captureFps = captureFps;
        this.playbackFps = playbackFps;
        // Integer division: 240 fps captured for 30 fps playback reads "8x slow". A playbackFps of
        // 0 throws ArithmeticException.
        this.label = height + "p " + captureFps + "fps (" + (captureFps / playbackFps) + "x slow)";
    }
}
