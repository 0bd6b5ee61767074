/*
 * Holds one recording setup as public final fields, set once in the constructor and never checked,
 * with two helpers that compare the encoder and HDR fields against the Android media constants.
 */
package com.norrito.camera.video;

import android.media.EncoderProfiles;
import android.media.MediaRecorder;

/** One recordable video configuration: size, rate, codecs and dynamic range. */
public final class VideoProfile {
    public final int width;
    public final int height;
    public final int fps;
    public final int videoBitrate;
    /** A MediaRecorder.VideoEncoder constant. */
    public final int videoEncoder;
    public final int audioBitrate;
    public final int audioSampleRate;
    /** A MediaRecorder.AudioEncoder constant. */
    public final int audioEncoder;
    public final int bitDepth;
    /** An EncoderProfiles.VideoProfile.HDR_* constant; 1 is HLG. */
    public final int hdrFormat;
    public final String label;

    /**
     * Arguments follow the field order; all but the label are plain ints, so two swapped values,
     * such as the video and audio bitrates, compile and pass unnoticed.
     */
    public VideoProfile(int width, int height, int fps, int videoBitrate, int videoEncoder,
                        int audioBitrate, int audioSampleRate, int audioEncoder, int bitDepth,
                        int hdrFormat, String label) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrate = videoBitrate;
        this.videoEncoder = videoEncoder;
        this.audioBitrate = audioBitrate;
        this.audioSampleRate = audioSampleRate;
        this.audioEncoder = audioEncoder;
        this.bitDepth = bitDepth;
        this.hdrFormat = hdrFormat;
        this.label = label;
    }

    public boolean isHdr() {
        // Any value other than HDR_NONE counts, so HLG and every other HDR constant report true.
        return hdrFormat != EncoderProfiles.VideoProfile.HDR_NONE;
    }

    public boolean isHevc() {
        // Only HEVC matches; every other video encoder constant reports false.
        return videoEncoder == MediaRecorder.VideoEncoder.HEVC;
    }
}
