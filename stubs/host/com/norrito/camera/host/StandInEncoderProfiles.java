// Stand-in for the media profiles of the device this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoder profiles of the stand-in lenses: the back camera records 4K HEVC, 1080p AVC, 1080p
 * HEVC in 10-bit HLG and 720p AVC; the front one 1080p and 720p AVC. Audio is AAC, 48 kHz stereo.
 */
@Implements(CamcorderProfile.class)
public class StandInEncoderProfiles extends ShadowCamcorderProfile {

    @Implementation
    protected static EncoderProfiles getAll(String cameraId, int quality) {
        boolean back = StandInCameras.BACK.equals(cameraId);
        if (!back && !StandInCameras.FRONT.equals(cameraId)) return null;
        List<EncoderProfiles.VideoProfile> video = new ArrayList<>();
        // Only 2160P (back camera only), 1080P and 720P yield profiles; every other quality,
        // QUALITY_HIGH and QUALITY_LOW included, gives null here, whereas Android maps those two
        // to a device's highest and lowest profile.
        if (quality == CamcorderProfile.QUALITY_2160P && back) {
            video.add(video(MediaRecorder.VideoEncoder.HEVC, 3840, 2160, 45_000_000, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, 8, EncoderProfiles.VideoProfile.HDR_NONE));
        } else if (quality == CamcorderProfile.QUALITY_1080P) {
            video.add(video(MediaRecorder.VideoEncoder.H264, 1920, 1080, 17_000_000, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, 8, EncoderProfiles.VideoProfile.HDR_NONE));
            if (back) video.add(video(MediaRecorder.VideoEncoder.HEVC, 1920, 1080, 20_000_000, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, 10, EncoderProfiles.VideoProfile.HDR_HLG));
        } else if (quality == CamcorderProfile.QUALITY_720P) {
            video.add(video(MediaRecorder.VideoEncoder.H264, 1280, 720, 10_000_000, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, 8, EncoderProfiles.VideoProfile.HDR_NONE));
        }
        if (video.isEmpty()) return null;
        EncoderProfiles.AudioProfile audio = ReflectionHelpers.callConstructor(EncoderProfiles.AudioProfile.class,
                ClassParameter.from(int.class, MediaRecorder.AudioEncoder.AAC), ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, 48_000), ClassParameter.from(int.class, 192_000),
                ClassParameter.from(int.class, MediaCodecInfo.CodecProfileLevel.AACObjectLC));
        // The 30-second default duration and the MPEG-4 container are fixed, as is the 30 fps of
        // every video profile built below, rather than read from a device's media profiles.
        return ReflectionHelpers.callConstructor(EncoderProfiles.class,
                ClassParameter.from(int.class, 30), ClassParameter.from(int.class, MediaRecorder.OutputFormat.MPEG_4),
                ClassParameter.from(EncoderProfiles.VideoProfile[].class, video.toArray(new EncoderProfiles.VideoProfile[0])),
                ClassParameter.from(EncoderProfiles.AudioProfile[].class, new EncoderProfiles.AudioProfile[]{audio}));
    }

    private static EncoderProfiles.VideoProfile video(int codec, int width, int height, int bitrate, int profile, int bitDepth, int hdr) {
        return ReflectionHelpers.callConstructor(EncoderProfiles.VideoProfile.class,
                ClassParameter.from(int.class, codec), ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height), ClassParameter.from(int.class, 30),
                ClassParameter.from(int.class, bitrate), ClassParameter.from(int.class, profile),
                ClassParameter.from(int.class, EncoderProfiles.VideoProfile.YUV_420),
                ClassParameter.from(int.class, bitDepth), ClassParameter.from(int.class, hdr));
    }
}
