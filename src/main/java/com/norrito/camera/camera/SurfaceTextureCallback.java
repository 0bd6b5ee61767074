/*
 * Ties the camera's lifetime to the preview TextureView: the camera opens when the texture
 * appears, the preview transform is recomputed on resize, and the camera closes when the texture
 * is destroyed.
 */
package com.norrito.camera.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
    private final CameraController controller;
    SurfaceTextureCallback(CameraController controller) { this.controller = controller; }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        controller.open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        controller.configurePreviewTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        controller.closeCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has been closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
}
