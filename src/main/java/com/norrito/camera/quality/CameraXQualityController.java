/*
 * Runs the CameraX still-photo path on top of CameraXBinding. Once the provider is ready, prepare
 * waits for the ExtensionsManager. Each bind then checks which of night and bokeh the chosen lens
 * offers, builds a quality-first ImageCapture, binds it with the preview and reports the zoom
 * range and night availability. Toggling night or portrait rebinds through rebind, while flash is
 * applied to the existing ImageCapture. takePhoto copies the captured bytes and hands them to
 * MediaStoreWriter as a standard JPEG.
 */
package com.norrito.camera.quality;

import android.app.Activity;
import android.net.Uri;
import android.view.TextureView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ZoomState;
import androidx.camera.extensions.ExtensionMode;
import androidx.camera.extensions.ExtensionsManager;
import androidx.lifecycle.LifecycleOwner;

import com.norrito.camera.storage.MediaStoreWriter;

import java.nio.ByteBuffer;

/**
 * The CameraX photo path: preview, maximum-quality stills saved through MediaStoreWriter (so the
 * metadata privacy setting holds), flash, and CameraX's night and portrait (bokeh) extensions.
 */
public final class CameraXQualityController extends CameraXBinding {
    public interface Listener {
        void onReady(float minZoom, float maxZoom, boolean nightAvailable);

        void onSaved(Uri uri, String message);

        void onError(String error, Throwable cause);
    }

    private final Listener listener;
    private final MediaStoreWriter writer;
    /**
     * Set when the async ExtensionsManager lookup completes; bind reads it on every call.
     */
    private ExtensionsManager extensions;
    private ImageCapture imageCapture;
    private boolean night;
    private boolean portrait;
    private boolean portraitAvailable;
    private boolean flash;

    public <A extends Activity & LifecycleOwner> CameraXQualityController(A activity, TextureView view, Listener listener) {
        super(activity, view);
        this.listener = listener;
        writer = new MediaStoreWriter(activity);
    }

    @Override
    void prepare() {
        await(ExtensionsManager.getInstanceAsync(activity, provider), manager -> {
            extensions = manager;
            bind();
        });
    }

    @Override
    void bind() {
        CameraSelector lens = lens();
        boolean nightAvailable = extensions.isExtensionAvailable(lens, ExtensionMode.NIGHT);
        portraitAvailable = extensions.isExtensionAvailable(lens, ExtensionMode.BOKEH);
        // A mode the new lens lacks is switched off. For example, moving to a lens without night
        // turns night false, and it stays false after switching back.
        night &= nightAvailable;
        portrait &= portraitAvailable;
        // The setters keep night and portrait from both being true, so at most one extension
        // selector is used.
        CameraSelector selector = night ? extensions.getExtensionEnabledCameraSelector(lens, ExtensionMode.NIGHT)
                : portrait ? extensions.getExtensionEnabledCameraSelector(lens, ExtensionMode.BOKEH)
                : lens;
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(flashMode())
                .build();
        // Removes the earlier binding, which this call replaces.
        provider.unbindAll();
        camera = provider.bindToLifecycle(owner, selector, preview(), imageCapture);
        ZoomState zoom = zoom();
        // nightAvailable reports what the lens supports, not whether night is on.
        listener.onReady(zoom.getMinZoomRatio(), zoom.getMaxZoomRatio(), nightAvailable);
    }

    @Override
    void fail(String message, Throwable error) {
        listener.onError(message, error);
    }

    public void takePhoto() {
        if (imageCapture == null) return;
        // The callbacks run on the main executor, so the save and the listener calls happen on the
        // main thread.
        imageCapture.takePicture(main, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                // Closing the ImageProxy in try-with-resources frees its buffer whether the save
                // succeeds or fails.
                try (image) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // The bytes are copied out because the buffer belongs to the ImageProxy, which
                    // is closed at the end of the block.
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    // Passed as a standard JPEG, so the write goes through MetadataPrivacy. The
                    // mime type serves as the listener message.
                    listener.onSaved(writer.writeImage(data, "image/jpeg", "jpg", true), "image/jpeg");
                } catch (Exception error) {
                    listener.onError("Save failed", error);
                }
            }

            @Override
            public void onError(ImageCaptureException error) {
                listener.onError("CameraX capture failed: " + error.getMessage(), error);
            }
        });
    }

    /** Night and portrait exclude each other; changing either rebinds the lens. */
    public void setNightEnabled(boolean enabled) {
        night = enabled;
        // Turning one mode on clears the other; turning it off leaves the other as it was.
        if (enabled) portrait = false;
        rebind();
    }

    public boolean isNightEnabled() {
        return night;
    }

    public void setPortraitEnabled(boolean enabled) {
        portrait = enabled;
        if (enabled) night = false;
        rebind();
    }

    public boolean isPortraitEnabled() {
        return portrait;
    }

    public boolean isPortraitAvailable() {
        return portraitAvailable;
    }

    public void setFlashEnabled(boolean enabled) {
        flash = enabled;
        // Flash is set on the bound ImageCapture without a rebind; the next bind also reads flash.
        if (imageCapture != null) imageCapture.setFlashMode(flashMode());
    }

    public boolean isFlashEnabled() {
        return flash;
    }

    private int flashMode() {
        return flash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF;
    }

    @Override
    public void close() {
        super.close();
        // Cleared so that takePhoto does nothing after close.
        imageCapture = null;
    }
}
