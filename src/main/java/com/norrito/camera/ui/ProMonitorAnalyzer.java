/*
 * Runs ProMonitorMath.analyze on a dedicated HandlerThread and posts each result to the listener
 * on the main looper. submit copies the flags set by setEnabled when a frame is accepted, so a
 * change affects only later frames. A busy flag, guarded by this object's lock, admits one frame
 * at a time. close quits the worker once its pending work is done.
 */
package com.norrito.camera.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.norrito.camera.util.ProMonitorMath;

/** Performs monitor analysis off the main thread. */
public final class ProMonitorAnalyzer implements AutoCloseable {
    public interface Listener { void onResult(Result result); }

    /**
     * Copies field references from the math result, so the arrays are shared with it, not
     * duplicated.
     */
    public static final class Result {
        public final int width, height;
        public final int[] histogram;
        public final byte[] zebraMask;
        public final byte[] peakingMask;

        Result(ProMonitorMath.Result source) {
            width = source.width;
            height = source.height;
            histogram = source.histogram;
            zebraMask = source.zebraMask;
            peakingMask = source.peakingMask;
        }
    }

    private final HandlerThread thread = new HandlerThread("NorritoProMonitor");
    private final Handler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * Read and written only under the lock on this, from both the submitting thread and the
     * worker.
     */
    private boolean busy;
    /**
     * Volatile so that flags set from any thread are seen by the next submit.
     */
    private volatile boolean histogram;
    private volatile boolean zebra;
    private volatile boolean peaking;

    public ProMonitorAnalyzer(Listener listener) {
        this.listener = listener;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setEnabled(boolean histogram, boolean zebra, boolean peaking) {
        this.histogram = histogram;
        this.zebra = zebra;
        this.peaking = peaking;
    }

    /** Analyzes the frame on the worker thread; frames submitted while one is in progress are dropped. */
    public void submit(byte[] yData, int width, int height) {
        synchronized (this) {
            // Null data and frames of two pixels or fewer in either dimension are rejected, as is
            // any frame that arrives while another is in progress.
            if (busy || yData == null || width <= 2 || height <= 2) return;
            busy = true;
            // Copies the flags so the worker uses the set that was in force when the frame was
            // accepted.
            boolean h = histogram, z = zebra, p = peaking;
            handler.post(() -> {
                Result result = new Result(ProMonitorMath.analyze(yData, width, height, h, z, p));
                // Cleared before the main-thread post, so the next frame can be accepted while the
                // listener call is still queued.
                synchronized (this) { busy = false; }
                if (listener != null) main.post(() -> listener.onResult(result));
            });
        }
    }

    @Override public void close() { thread.quitSafely(); }
}
