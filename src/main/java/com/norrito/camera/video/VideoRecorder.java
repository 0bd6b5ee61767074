/*
 * Records standard video, with optional camcorder audio, into a pending MediaStore entry using the
 * profile's encoder settings unchanged. prepare closes any earlier session, rejects HDR profiles,
 * opens the entry's descriptor, and configures MediaRecorder, returning the surface the camera
 * must render into. Then start, optional pause and resume, and stopAndPublish follow.
 * stopAndPublish returns the published Uri, or null with the entry abandoned if stopping fails.
 * The audioEnabled, started and paused flags make microphone, pause and resume calls in the wrong
 * state return without effect.
 */
package com.norrito.camera.video;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.MicrophoneDirection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.norrito.camera.storage.MediaStoreWriter;

import java.io.IOException;

public final class VideoRecorder implements AutoCloseable {
private final Context context;
private final MediaStoreWriter writer;

private Uri uri;
private ParcelFileDescriptor pfd;
private MediaRecorder recorder;
private boolean audioEnabled;
private boolean started;
private boolean paused;

public VideoRecorder(Context context) {
    this.context = context;
    writer = new MediaStoreWriter(context);
}

public Surface prepare(
        VideoProfile profile, int orientation, boolean withAudio) {
    try {
        close();
        // HDR profiles fail before any entry is created, and the exception reaches the caller
        // unchecked through sneakyThrow.
        if (profile.isHdr()) {
            throw new IOException("HDR profiles require the dedicated MediaCodec HDR pipeline");
        }
        // Stored so the microphone methods do nothing when this recording has no audio.
        audioEnabled = withAudio;
        uri = writer.createPendingVideo("video/mp4", "mp4");
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) {
                // The entry is abandoned here and uri cleared, so the abort in the catch finds
                // nothing left to abandon.
                writer.abandon(uri);
                uri = null;
                throw new IOException("Video descriptor unavailable");
            }

            recorder = new MediaRecorder();
            // MediaRecorder requires sources before setOutputFormat, and encoders and their
            // parameters after it. Reordering these setters makes it throw IllegalStateException.
            if (withAudio) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(pfd.getFileDescriptor());
            recorder.setVideoEncoder(profile.videoEncoder);
            if (withAudio) recorder.setAudioEncoder(profile.audioEncoder);
            recorder.setVideoSize(profile.width, profile.height);
            recorder.setVideoFrameRate(profile.fps);
            recorder.setVideoEncodingBitRate(profile.videoBitrate);
            if (withAudio) {
                recorder.setAudioEncodingBitRate(profile.audioBitrate);
                recorder.setAudioSamplingRate(profile.audioSampleRate);
            }
            recorder.setOrientationHint(orientation);
            recorder.prepare();
            return recorder.getSurface();
        } catch (RuntimeException | IOException exception) {
            abort();
            throw exception;
        }
    } catch (IOException exception) {
        throw sneakyThrow(exception);
    }
}

public void configureMicrophoneForCamera(boolean frontCamera, float fieldDimension) {
    if (recorder == null || !audioEnabled) return;
    // The front camera aims the microphone toward the user and the back camera away. Out-of-range
    // dimensions are clamped to [-1, 1], so 1.5 becomes 1. Errors are swallowed so audio tuning
    // never stops a recording.
    int direction = frontCamera
            ? MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER
            : MicrophoneDirection.MIC_DIRECTION_AWAY_FROM_USER;
    try { recorder.setPreferredMicrophoneDirection(direction); } catch (Throwable ignored) {}
    try { recorder.setPreferredMicrophoneFieldDimension(Math.max(-1f, Math.min(1f, fieldDimension))); } catch (Throwable ignored) {}
}

public void updateAudioZoom(float value) {
    if (recorder == null || !audioEnabled) return;
    // Applies the same clamping as configureMicrophoneForCamera, for changes made during
    // recording.
    try { recorder.setPreferredMicrophoneFieldDimension(Math.max(-1f, Math.min(1f, value))); } catch (Throwable ignored) {}
}

public void start() {
    // Throws if prepare has not succeeded, unlike pause and resume, which silently ignore the
    // wrong state.
    if (recorder == null) throw new IllegalStateException("Recorder not prepared");
    recorder.start();
    started = true;
    paused = false;
}

public void pause() {
    if (!started || paused || recorder == null) return;
    recorder.pause();
    paused = true;
}

public void resume() {
    if (!started || !paused || recorder == null) return;
    recorder.resume();
    paused = false;
}

public boolean isPaused() {
    return paused;
}

public Uri stopAndPublish() {
    // Returns null when nothing was prepared.
    if (recorder == null) return null;
    try {
        if (started) recorder.stop();
        started = false;
        paused = false;
        // Resets before releasing, and a failure to close the descriptor below is ignored so
        // publishing still happens.
        recorder.reset();
        recorder.release();
        recorder = null;
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
            pfd = null;
        }
        writer.publish(uri);
        Uri published = uri;
        uri = null;
        return published;
    } catch (RuntimeException exception) {
        abort();
        return null;
    }
}

/**
 * Each step checks its own field, so this can run repeatedly or after a partial prepare.
 */
public void abort() {
    started = false;
    paused = false;
    if (recorder != null) {
        try { recorder.reset(); } catch (Exception ignored) {}
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }
    if (pfd != null) {
        try {
            pfd.close();
        } catch (IOException ignored) {
        }
        pfd = null;
    }
    if (uri != null) {
        writer.abandon(uri);
        uri = null;
    }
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
