// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/** A request for the surface a Preview draws into. */
public final class SurfaceRequest {
    private final Size resolution;
    private Executor executor;
    private Consumer<Result> resultListener;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    /**
     * Drops the surface, and a repeat call replaces the listener, where CameraX answers a repeat
     * with RESULT_SURFACE_ALREADY_PROVIDED.
     */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        this.executor = executor;
        this.resultListener = resultListener;
    }

    /** The preview is done with the surface: the app may release it. */
    void release() {
        if (resultListener == null) return;
        Consumer<Result> listener = resultListener;
        resultListener = null;
        executor.execute(() -> listener.accept(new Result()));
    }

    /** How the preview ended with a provided surface. */
    public static final class Result {
        Result() {
        }
    }
}
