/*
 * Records a time-lapse clip into a pending MediaStore entry. Frames are captured at a rate cut by
 * speedMultiplier and played back at up to 30 fps, so the clip plays that many times faster. The
 * lifecycle is prepare (which drops any earlier session), start, then stopAndPublish.
 * stopAndPublish returns the published Uri, or null after abandoning the entry. abort cleans up
 * whatever state exists.
 */
package com.norrito.camera.video;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.norrito.camera.storage.MediaStoreWriter;

import java.io.IOException;

public final class TimeLapseRecorder {
private final Context context;
private final MediaStoreWriter writer;
private Uri uri;
private ParcelFileDescriptor pfd;
private MediaRecorder recorder;
private boolean started;

public TimeLapseRecorder(Context context) {
    this.context = context;
    writer = new MediaStoreWriter(context);
}

public Surface prepare(VideoProfile profile, int orientation, int speedMultiplier) {
    try {
        abort();
        // A multiplier below 2 is rejected before any MediaStore entry is created, and reaches the
        // caller unchecked through sneakyThrow.
        if (speedMultiplier < 2) throw new IOException("Invalid timelapse speed");

        uri = writer.createPendingVideo("video/mp4", "mp4");

        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) throw new IOException("No descriptor");
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(pfd.getFileDescriptor());
            recorder.setVideoEncoder(profile.isHevc()
                    ? MediaRecorder.VideoEncoder.HEVC
                    : MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(profile.width, profile.height);
            recorder.setVideoFrameRate(Math.min(30, profile.fps));
            // Capture rate is the playback rate divided by the multiplier, with a floor of 0.5
            // fps. For 30 fps and ×8 that gives 3.75 fps. For ×120 the 0.25 result is raised to
            // 0.5, which limits the speed-up at 30 fps playback to 60×.
            double captureRate = Math.max(0.5d, Math.min(30, profile.fps) / (double) speedMultiplier);
            recorder.setCaptureRate(captureRate);
            // Uses the profile's bitrate but never less than 4 Mbps.
            recorder.setVideoEncodingBitRate(Math.max(4_000_000, profile.videoBitrate));
            recorder.setOrientationHint(orientation);
            recorder.prepare();
            return recorder.getSurface();
        } catch (Exception exception) {
            // Failures abandon the pending entry and are rethrown as an IOException, wrapping
            // non-IO exceptions.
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
        // Stops only when started; a prepared but unstarted recorder is released and still
        // published.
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
        // Any failure abandons the pending entry and yields null.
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
