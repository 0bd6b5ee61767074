/*
 * Builds the list of recordable video profiles for a camera from its encoder profiles at 2160p,
 * 1080p and 720p. Only sizes the camera can output to MediaRecorder are kept. Each distinct
 * combination of size, fps, codec, bit depth and HDR format becomes one VideoProfile, carrying the
 * first audio profile's settings or AAC defaults plus a display label. If nothing qualifies, a
 * single 1080p30 H.264 fallback is returned. The result is ordered best-first.
 */
package com.norrito.camera.video;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaRecorder;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VideoProfileSelector {
public static List<VideoProfile> query(String cameraId, CameraCharacteristics characteristics) {
    List<VideoProfile> profiles = new ArrayList<>();
    int[] qualities = {
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P
    };
    Set<String> encountered = new HashSet<>();
    StreamConfigurationMap map =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    // Without a stream map the size list is empty, so every encoder profile is skipped and the
    // fallback is used.
    List<Size> mediaRecorderSizes = map == null || map.getOutputSizes(MediaRecorder.class) == null
            ? Collections.emptyList()
            : Arrays.asList(map.getOutputSizes(MediaRecorder.class));

    for (int quality : qualities) {
        // The try sits inside the loop, so a failure in one quality level, such as getAll
        // throwing, skips only that level.
        try {
            EncoderProfiles encoderProfiles = CamcorderProfile.getAll(cameraId, quality);
            if (encoderProfiles == null) continue;
            for (EncoderProfiles.VideoProfile profile : encoderProfiles.getVideoProfiles()) {
                if (!mediaRecorderSizes.contains(
                        new Size(profile.getWidth(), profile.getHeight()))) {
                    continue;
                }
                int bitDepth = 8;
                int hdrFormat = EncoderProfiles.VideoProfile.HDR_NONE;
                // If these getters throw, the profile is treated as 8-bit with no HDR.
                try {
                    bitDepth = profile.getBitDepth();
                    hdrFormat = profile.getHdrFormat();
                } catch (Throwable ignored) {
                }
                String key = profile.getWidth()
                        + "x" + profile.getHeight()
                        + "@" + profile.getFrameRate()
                        + ":" + profile.getCodec()
                        + ":" + bitDepth
                        + ":" + hdrFormat;
                // The key removes duplicates, so the same 1080p30 8-bit SDR entry reported under
                // two quality levels is added only once.
                if (!encountered.add(key)) continue;
                // Audio settings come only from the first audio profile. With none, they default
                // to 128 kbps, 48 kHz and AAC.
                EncoderProfiles.AudioProfile audio = encoderProfiles.getAudioProfiles().isEmpty()
                        ? null
                        : encoderProfiles.getAudioProfiles().get(0);
                profiles.add(new VideoProfile(
                        profile.getWidth(),
                        profile.getHeight(),
                        profile.getFrameRate(),
                        profile.getBitrate(),
                        profile.getCodec(),
                        audio == null ? 128_000 : audio.getBitrate(),
                        audio == null ? 48_000 : audio.getSampleRate(),
                        audio == null
                                ? MediaRecorder.AudioEncoder.AAC
                                : audio.getCodec(),
                        bitDepth,
                        hdrFormat,
                        label(profile.getWidth(), profile.getHeight(),
                                profile.getFrameRate(), profile.getCodec(),
                                bitDepth, hdrFormat)));
            }
        } catch (Throwable ignored) {
        }
    }
    if (profiles.isEmpty()) {
        profiles.add(new VideoProfile(1920, 1080, 30, 16_000_000, MediaRecorder.VideoEncoder.H264,
                128_000, 48_000, MediaRecorder.AudioEncoder.AAC, 8, EncoderProfiles.VideoProfile.HDR_NONE,
                "1080p30 AVC"));
    }
    // Order is: more pixels first, then HDR before SDR, then higher fps, then HEVC before others,
    // then higher bitrate. So 4K30 precedes 1080p60, and among 1080p entries an HDR 30 fps profile
    // precedes an SDR 60 fps one.
    profiles.sort((a, b) -> {
        long pixelsA = (long) a.width * a.height;
        long pixelsB = (long) b.width * b.height;
        if (pixelsA != pixelsB) return Long.compare(pixelsB, pixelsA);
        if (a.isHdr() != b.isHdr()) return a.isHdr() ? -1 : 1;
        if (a.fps != b.fps) return Integer.compare(b.fps, a.fps);
        if (a.isHevc() != b.isHevc()) return a.isHevc() ? -1 : 1;
        return Integer.compare(b.videoBitrate, a.videoBitrate);
    });
    return profiles;
}

private static String label(
        int width, int height, int fps, int codec, int bitDepth, int hdrFormat) {
    // Height alone picks the name: 2160 or more gives "4K", 1080 or more gives "1080p", and
    // anything else shows its height, as in "720p".
    String resolution = height >= 2160
            ? "4K"
            : height >= 1080
            ? "1080p"
            : height + "p";
    // HDR is shown only with at least 10-bit depth and a nonzero HDR format. HEVC is labelled
    // HEVC, and all others AVC.
    String extra = bitDepth >= 10 && hdrFormat != EncoderProfiles.VideoProfile.HDR_NONE ? " HDR" : "";
    // For example, 1920×1080 at 60 fps HEVC, 10-bit with an HDR format, gives "1080p60 HEVC HDR",
    // and 720p at 30 fps H.264 gives "720p30 AVC".
    return resolution + fps + (codec == MediaRecorder.VideoEncoder.HEVC
            ? " HEVC"
            : " AVC") + extra;
}
}
