// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Context context;

    PendingRecording(Context context) {
        this.context = context;
    }

    /** CameraX refuses audio without the RECORD_AUDIO permission. */
    public PendingRecording withAudioEnabled() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Attempted to enable audio for recording but application does not have RECORD_AUDIO permission granted.");
        }
        return this;
    }

    /**
     * Starts again on every call; CameraX throws IllegalStateException once this PendingRecording
     * has been started.
     */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        Recording recording = new Recording(executor, listener);
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
        return recording;
    }
}
