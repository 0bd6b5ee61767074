/*
 * Records a short MP4 into a temp file in the app cache's motion-capture folder, fed through a
 * Surface. The constructor creates the file. prepare configures a MediaRecorder and returns its
 * input surface, start begins encoding, and stop finalizes and returns the file. abort and close
 * release the recorder and delete the file. start and stop use the recorder that prepare sets, so
 * calls must follow that order.
 */
package com.norrito.camera.video;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public final class MotionPhotoRecorder implements AutoCloseable {
private final File file;
private MediaRecorder recorder;

public MotionPhotoRecorder(Context context) {
    try {
        File directory =
                new File(context.getCacheDir(), "motion-capture");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create motion capture cache");
        }
        // createTempFile gives each instance a unique name, so two recorders never write to the
        // same file.
        file = File.createTempFile("motion_", ".mp4", directory);
    } catch (IOException exception) {
        // Rethrows the IOException unchecked, so the constructor needs no throws clause.
        throw sneakyThrow(exception);
    }
}

public Surface prepare(VideoProfile profile, int orientation, boolean audioEnabled) {
    try {
        try {
            recorder = new MediaRecorder();
            if (audioEnabled) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setVideoEncoder(profile.isHevc()
                    ? MediaRecorder.VideoEncoder.HEVC
                    : MediaRecorder.VideoEncoder.H264);
            if (audioEnabled) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(profile.width, profile.height);
            // Caps the rate at 30 fps, so a 60 fps profile records at 30.
            recorder.setVideoFrameRate(Math.min(profile.fps, 30));
            // Clamps the bitrate to the range 8–20 Mbps: a 4 Mbps profile becomes 8 Mbps, and a 50
            // Mbps profile becomes 20 Mbps.
            recorder.setVideoEncodingBitRate(Math.min(Math.max(profile.videoBitrate, 8_000_000), 20_000_000));
            if (audioEnabled) {
                // Non-positive profile values fall back to 48 kHz here and to 128 kbps on the next
                // line.
                recorder.setAudioSamplingRate(profile.audioSampleRate > 0 ? profile.audioSampleRate : 48_000);
                recorder.setAudioEncodingBitRate(profile.audioBitrate > 0 ? profile.audioBitrate : 128_000);
            }
            recorder.setOrientationHint(orientation);
            recorder.prepare();
            return recorder.getSurface();
        } catch (RuntimeException | IOException exception) {
            // A failed setup releases the half-built recorder and deletes the temp file before the
            // exception propagates.
            abort();
            throw exception;
        }
    } catch (IOException exception) {
        throw sneakyThrow(exception);
    }
}

public void start() {
    recorder.start();
}

public File stop() {
    try {
        recorder.stop();
    } finally {
        // The release runs in finally, so it happens even when stop throws. In that case the
        // exception propagates and no file is returned.
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }
    return file;
}

public void abort() {
    try { if (recorder != null) recorder.reset(); } catch (Exception ignored) {}
    try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
    recorder = null;
    // close also calls this, so a caller must move or copy the file returned by stop before
    // closing, or the clip is deleted.
    if (file.exists()) file.delete();
}

@Override
public void close() {
    abort();
}

// Throws a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
}
}
