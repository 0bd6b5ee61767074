// Stand-in for the camera buffers of ImageReader, which this host (Robolectric) cannot fill.
package com.norrito.camera.host;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An ImageReader whose surface the stand-in camera can find behind a request target, and which
 * queues the frames the camera puts into it until the app acquires them, at most maxImages at once.
 */
@Implements(ImageReader.class)
public class StandInImageReader {
    private static final Map<Surface, StandInImageReader> READERS = Collections.synchronizedMap(new IdentityHashMap<>());

    @RealObject
    private ImageReader reader;
    private final Surface surface = new Surface();
    private final ArrayDeque<Image> queue = new ArrayDeque<>();
    private int acquired;
    private boolean closed;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    @Resetter
    public static void reset() {
        READERS.clear();
    }

    /** The reader whose surface a capture request targets, or null for other surfaces. */
    static StandInImageReader behind(Surface target) {
        return READERS.get(target);
    }

    @Implementation
    protected Surface getSurface() {
        READERS.put(surface, this);
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        // With a null handler, a calling thread that has no looper does not get the
        // IllegalArgumentException that ImageReader throws.
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (queue.isEmpty()) return null;
        if (acquired >= reader.getMaxImages()) {
            throw new IllegalStateException("maxImages (" + reader.getMaxImages() + ") has already been acquired, call #close before acquiring more.");
        }
        acquired++;
        return queue.poll();
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (queue.size() > 1) queue.poll();
        return acquireNextImage();
    }

    @Implementation
    protected synchronized void close() {
        // Unlike ImageReader, whose close makes later calls on it and on images already acquired
        // throw IllegalStateException, frames acquired before this stay readable, and
        // acquireNextImage afterwards just returns null.
        closed = true;
        queue.clear();
        READERS.remove(surface);
    }

    int format() {
        return reader.getImageFormat();
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    /** Queues one frame and tells the app's listener, on its handler. */
    void deliver(long timestamp, int[] rowStrides, int[] pixelStrides, byte[]... planes) {
        synchronized (this) {
            if (closed) return;
            queue.add(new Frame(this, timestamp, rowStrides, pixelStrides, planes));
        }
        ImageReader.OnImageAvailableListener target = listener;
        if (target != null) handler.post(() -> {
            if (!closed) target.onImageAvailable(reader);
        });
    }

    private synchronized void released() {
        acquired--;
    }

    private static final class Frame extends Image {
        private final StandInImageReader owner;
        private final long timestamp;
        private final Plane[] planes;

        Frame(StandInImageReader owner, long timestamp, int[] rowStrides, int[] pixelStrides, byte[][] data) {
            this.owner = owner;
            this.timestamp = timestamp;
            planes = new Plane[data.length];
            for (int i = 0; i < data.length; i++) planes[i] = new FramePlane(rowStrides[i], pixelStrides[i], data[i]);
            mIsImageValid = true;
        }

        @Override public int getFormat() { return owner.format(); }

        @Override public int getWidth() { return owner.width(); }

        @Override public int getHeight() { return owner.height(); }

        @Override public long getTimestamp() { return timestamp; }

        @Override public int getTransform() { return 0; }

        @Override public int getScalingMode() { return 0; }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            if (!mIsImageValid) return;
            mIsImageValid = false;
            owner.released();
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final int rowStride;
        private final int pixelStride;
        private final ByteBuffer buffer;

        FramePlane(int rowStride, int pixelStride, byte[] data) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            buffer = ByteBuffer.wrap(data);
        }

        @Override public int getRowStride() { return rowStride; }

        @Override public int getPixelStride() { return pixelStride; }

        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
