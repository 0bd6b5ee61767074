/*
 * Records high-speed video into a pending MediaStore entry and publishes it when done. prepare
 * drops any earlier session, creates the entry, opens it by descriptor, and sets up MediaRecorder
 * to capture at captureFps while tagging playback at playbackFps, which yields slow motion. After
 * start, stopAndPublish returns the published Uri, or null after abandoning the entry on failure.
 * abort cleans up whatever exists at any point.
 */
package com.norrito.camera.video;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.norrito.camera.storage.MediaStoreWriter;

import java.io.IOException;

public final class SlowMotionRecorder {
private final Context context;
private final MediaStoreWriter writer;
private Uri uri;
private ParcelFileDescriptor pfd;
private MediaRecorder recorder;
/**
 * Tracks whether stop is needed, since a recorder that was prepared but never started is only
 * released.
 */
private boolean started;

public SlowMotionRecorder(Context context) {
    this.context = context;
    writer = new MediaStoreWriter(context);
}

public Surface prepare(HighSpeedProfile profile, int orientation) {
    try {
        // Clearing first means a repeated prepare releases the previous recorder and abandons its
        // pending entry.
        abort();
        uri = writer.createPendingVideo("video/mp4", "mp4");
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) throw new IOException("No descriptor");
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(pfd.getFileDescriptor());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(profile.width, profile.height);
            // With capture 240 and playback 30, each second of capture plays for 8 seconds.
            recorder.setCaptureRate(profile.captureFps);
            recorder.setVideoFrameRate(profile.playbackFps);
            // Bitrate is pixels × captureFps / 3, at least 16 Mbps. For 1920×1080 at 240 fps:
            // 2,073,600 × 240 / 3 = 165,888,000 bps. The math is done in long so the product
            // cannot overflow int, and the result is capped at Integer.MAX_VALUE.
            long bitrate = Math.max(
                    16_000_000L,
                    (long) profile.width * profile.height * profile.captureFps / 3L);
            recorder.setVideoEncodingBitRate(
                    bitrate > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bitrate);
            recorder.setOrientationHint(orientation);
            recorder.prepare();
            return recorder.getSurface();
        } catch (Exception exception) {
            // Any failure, runtime ones included, abandons the entry. It is then rethrown as an
            // IOException, wrapped if needed, and finally unchecked through sneakyThrow.
            abort();
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException(exception);
        }
    } catch (IOException exception) {
        throw sneakyThrow(exception);
    }
}

public void start() {
    recorder.start();
    started = true;
}

public Uri stopAndPublish() {
    try {
        if (started) recorder.stop();
        started = false;
        recorder.release();
        recorder = null;
        if (pfd != null) { pfd.close(); pfd = null; }
        writer.publish(uri);
        Uri result = uri;
        uri = null;
        return result;
    } catch (Exception exception) {
        abort();
        return null;
    }
}

public void abort() {
    started = false;
    if (recorder != null) {
        try { recorder.reset(); } catch (Exception ignored) {}
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }
    if (pfd != null) {
        try { pfd.close(); } catch (Exception ignored) {}
        pfd = null;
    }
    if (uri != null) {
        writer.abandon(uri);
        uri = null;
    }
}

// Throws a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
}
}
