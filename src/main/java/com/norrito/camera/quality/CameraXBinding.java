/*
 * Holds the CameraX setup that the photo and video controllers share. start records the facing,
 * marks the path active and waits for the process camera provider. Once the provider arrives, the
 * subclass's prepare runs, and its bind then attaches use cases through the shared provider, lens
 * and preview helpers. Async results pass through await, which drops them once close has cleared
 * active and reports failures through the subclass's fail. Zoom and focus act only after bind has
 * set camera.
 */
package com.norrito.camera.quality;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.norrito.camera.util.CameraMath;

import java.util.concurrent.Executor;

/**
 * What the CameraX photo and video paths share: the process camera provider, the preview drawn
 * into the activity's TextureView, zoom, tap focus and unbinding. Every callback runs on the main
 * thread, and none acts once the path is closed.
 */
abstract class CameraXBinding {
    /**
     * A continuation for await. It may throw, and await reports whatever it throws through fail.
     */
    interface Step<T> {
        void run(T value) throws Exception;
    }

    final Activity activity;
    final LifecycleOwner owner;
    final Executor main;
    private final TextureView view;
    /**
     * Null until the provider future completes; rebind does nothing before then.
     */
    ProcessCameraProvider provider;
    /**
     * Set by the subclass's bind and cleared by close; zoom and focus calls return early while it
     * is null.
     */
    Camera camera;
    int facing = CameraSelector.LENS_FACING_BACK;
    /**
     * Set by start and cleared by close; await and rebind check it so that callbacks arriving
     * after close do nothing.
     */
    boolean active;

    <A extends Activity & LifecycleOwner> CameraXBinding(A activity, TextureView view) {
        this.activity = activity;
        this.owner = activity;
        this.view = view;
        this.main = activity.getMainExecutor();
    }

    /** Binds to the lens of the given facing, replacing an earlier binding. */
    public void start(int lensFacing) {
        facing = lensFacing;
        active = true;
        await(ProcessCameraProvider.getInstance(activity), ready -> {
            provider = ready;
            prepare();
        });
    }

    /** Called once the provider is ready; binds the path's use cases. */
    abstract void prepare() throws Exception;

    /** Binds the path's use cases to the chosen lens and reports it ready. */
    abstract void bind();

    abstract void fail(String message, Throwable error);

    <T> void await(ListenableFuture<T> future, Step<T> step) {
        future.addListener(() -> {
            // Checked when the future completes rather than when the listener was added, so a
            // close in between cancels the step.
            if (!active) return;
            try {
                step.run(future.get());
            } catch (Exception error) {
                fail("CameraX is unavailable", error);
            }
        }, main);
    }

    void rebind() {
        // Before the provider is ready nothing happens here; the bind that follows prepare reads
        // the settings as they are by then.
        if (!active || provider == null) return;
        try {
            bind();
        } catch (RuntimeException error) {
            fail("CameraX is unavailable", error);
        }
    }

    CameraSelector lens() {
        return new CameraSelector.Builder().requireLensFacing(facing).build();
    }

    ZoomState zoom() {
        // Needs camera to be set, so callers check it for null first.
        return camera.getCameraInfo().getZoomState().getValue();
    }

    Preview preview() {
        Preview preview = new Preview.Builder().build();
        // Surface requests are answered on the main thread, where the TextureView is touched.
        preview.setSurfaceProvider(main, this::provideSurface);
        return preview;
    }

    private void provideSurface(SurfaceRequest request) {
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture == null) {
            // The TextureView has no surface before its first draw: answer once it has.
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // Retries the same request once the texture exists; the listener then stays
                // installed on the view.
                @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) { provideSurface(request); }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) { }
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });
            return;
        }
        // The buffer takes the resolution CameraX asks for, not the view's size.
        texture.setDefaultBufferSize(request.getResolution().getWidth(), request.getResolution().getHeight());
        Surface surface = new Surface(texture);
        // The Surface wrapper is released once CameraX reports it has finished with it.
        request.provideSurface(surface, main, result -> surface.release());
    }

    public float getZoomRatio() {
        return camera == null ? 1f : zoom().getZoomRatio();
    }

    /** CameraX refuses a ratio outside the lens range, so the request is clamped first. */
    public void setZoomRatio(float ratio) {
        if (camera == null) return;
        ZoomState zoom = zoom();
        camera.getCameraControl().setZoomRatio(CameraMath.clamp(ratio, zoom.getMinZoomRatio(), zoom.getMaxZoomRatio()));
    }

    public void focusAt(float x, float y) {
        if (camera == null) return;
        FocusMeteringAction action = new FocusMeteringAction.Builder(
                new SurfaceOrientedMeteringPointFactory(view.getWidth(), view.getHeight()).createPoint(x, y)).build();
        camera.getCameraControl().startFocusAndMetering(action);
    }

    public void close() {
        active = false;
        if (provider != null) provider.unbindAll();
        camera = null;
    }
}
