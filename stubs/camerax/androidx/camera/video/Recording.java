// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * An active recording. No frame reaches a camera-less host, so stopping finalizes it with the
 * error CameraX gives for a recording without data, ERROR_NO_VALID_DATA.
 */
public final class Recording implements AutoCloseable {
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private boolean paused;
    private boolean finished;

    Recording(Executor executor, Consumer<VideoRecordEvent> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void pause() {
        if (finished || paused) return;
        paused = true;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Pause()));
    }

    public void resume() {
        if (finished || !paused) return;
        paused = false;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Resume()));
    }

    public void stop() {
        if (finished) return;
        finished = true;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA)));
    }

    @Override
    public void close() {
        stop();
    }
}
