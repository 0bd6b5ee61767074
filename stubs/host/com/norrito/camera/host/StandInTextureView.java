// Stand-in for the GPU layer behind TextureView, which this host (Robolectric) does not draw.
package com.norrito.camera.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * On a phone a TextureView gets its SurfaceTexture, and tells its listener, at its first hardware
 * draw. Robolectric never draws with hardware, so here the surface comes once the view has a size.
 */
@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurfaceTexture() != null || width <= 0 || height <= 0) return;
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) listener.onSurfaceTextureAvailable(texture, width, height);
    }

    /** No frame ever reaches the layer, so it covers nothing beneath it. */
    @Implementation
    protected boolean isOpaque() {
        return false;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
