/*
 * Runs the CameraX video path on top of CameraXBinding. Each bind asks whether the lens's Recorder
 * supports stabilization, builds a Full HD Recorder and VideoCapture, binds them with the preview
 * and reports the quality, flash unit, stabilization and zoom range. startRecording creates the
 * MediaStore entry and starts one recording, whose events flow back through onEvent. Pause, resume
 * and stop act on that recording, and the Finalize event clears it and reports either the saved
 * Uri or the error.
 */
package com.norrito.camera.quality;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ZoomState;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.lifecycle.LifecycleOwner;

import com.norrito.camera.storage.MediaStoreWriter;

/**
 * The CameraX video path: preview and Full HD recording, with stabilization where the lens has
 * it, into a MediaStore video entry; audio is recorded when RECORD_AUDIO is granted.
 */
public final class CameraXVideoController extends CameraXBinding {
    public interface Listener {
        void onReady(String quality, boolean flash, boolean stabilization, float minZoom, float maxZoom);

        void onRecordingStarted();

        void onRecordingPaused(boolean paused);

        void onSaved(Uri uri, String message);

        void onError(String error, Throwable cause);
    }

    /**
     * Only the label passed to onReady; the recorder's actual quality comes from Quality.FHD in
     * bind.
     */
    private static final String QUALITY = "1080p";

    private final Listener listener;
    private Recorder recorder;
    /**
     * Non-null from start until the Finalize event or close. It both blocks a second start and
     * serves as the recording flag.
     */
    private Recording recording;
    /**
     * Follows the Pause and Resume events rather than the calls, so togglePause picks its action
     * from what CameraX has confirmed.
     */
    private boolean paused;

    public <A extends Activity & LifecycleOwner> CameraXVideoController(A activity, TextureView view, Listener listener) {
        super(activity, view);
        this.listener = listener;
    }

    @Override
    void prepare() {
        // No extra setup is needed before binding, unlike the photo path.
        bind();
    }

    @Override
    void bind() {
        CameraSelector lens = lens();
        CameraInfo info = provider.getCameraInfo(lens);
        boolean stabilization = Recorder.getVideoCapabilities(info).isStabilizationSupported();
        // A new Recorder is built on every bind, so the one from an earlier bind is not reused.
        recorder = new Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.FHD)).build();
        VideoCapture<Recorder> capture = new VideoCapture.Builder<>(recorder)
                .setVideoStabilizationEnabled(stabilization)
                .build();
        provider.unbindAll();
        camera = provider.bindToLifecycle(owner, lens, preview(), capture);
        ZoomState zoom = zoom();
        listener.onReady(QUALITY, info.hasFlashUnit(), stabilization, zoom.getMinZoomRatio(), zoom.getMaxZoomRatio());
    }

    @Override
    void fail(String message, Throwable error) {
        listener.onError(message, error);
    }

    public void startRecording() {
        // Does nothing before the first bind or while a recording is active.
        if (recorder == null || recording != null) return;
        ContentValues values = new ContentValues();
        // The name is VID_ followed by the current time in milliseconds; the folder is the same
        // one MediaStoreWriter uses.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_" + System.currentTimeMillis() + ".mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaStoreWriter.FOLDER);
        MediaStoreOutputOptions options = new MediaStoreOutputOptions.Builder(
                activity.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .setContentValues(values)
                .build();
        PendingRecording pending = recorder.prepareRecording(activity, options);
        // Without the permission the recording still starts, only without sound.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending = pending.withAudioEnabled();
        }
        // The recording is stored at once, before its Start event arrives, so a second start call
        // is refused straight away.
        recording = pending.start(main, this::onEvent);
    }

    private void onEvent(VideoRecordEvent event) {
        // Events arriving after close are dropped, including the final one.
        if (!active) return;
        if (event instanceof VideoRecordEvent.Start) {
            listener.onRecordingStarted();
        } else if (event instanceof VideoRecordEvent.Pause || event instanceof VideoRecordEvent.Resume) {
            paused = event instanceof VideoRecordEvent.Pause;
            listener.onRecordingPaused(paused);
        } else if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
            // Clearing here lets a new recording start after this one ends.
            recording = null;
            paused = false;
            if (finalize.hasError()) {
                // The numeric CameraX error code goes into the message, and the cause is passed
                // along.
                listener.onError("Recording failed (CameraX error " + finalize.getError() + ")", finalize.getCause());
            } else {
                listener.onSaved(finalize.getOutputResults().getOutputUri(), "video/mp4");
            }
        }
    }

    public boolean isRecording() {
        return recording != null;
    }

    public void togglePause() {
        if (recording == null) return;
        if (paused) recording.resume();
        else recording.pause();
    }

    public void stopRecording() {
        if (recording != null) recording.stop();
    }

    /** A recording still running is finalized; its event is not reported once closed. */
    @Override
    public void close() {
        super.close();
        // super.close has already cleared active, so this recording's Finalize never reaches the
        // listener; the field is cleared here instead.
        if (recording != null) recording.close();
        recording = null;
        recorder = null;
    }
}
