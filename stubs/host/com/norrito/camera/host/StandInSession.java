// Stand-in for a Camera2 capture session of the device this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A configured session over a fixed set of output surfaces. Each capture, burst or repeating
 * request is filmed once (see StandInFrames) and answered on the caller's handler: started, then
 * completed with a result, or failed when the device cannot produce a target's format.
 */
class StandInSession extends CameraCaptureSession {
    private static final AtomicInteger SEQUENCES = new AtomicInteger();

    private final CameraDevice device;
    private final Collection<Surface> outputs;
    private final StateCallback state;
    private final Executor stateExecutor;
    private long frameNumber;
    private boolean closed;

    StandInSession(CameraDevice device, Collection<Surface> outputs, StateCallback state, Executor stateExecutor) {
        this.device = device;
        this.outputs = outputs;
        this.state = state;
        this.stateExecutor = stateExecutor;
    }

    synchronized int submit(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        for (CaptureRequest request : requests) {
            if (!outputs.containsAll(request.getTargets())) {
                throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
            }
        }
        int sequence = SEQUENCES.incrementAndGet();
        // A handler is made even when callback is null, so a thread with no looper fails here,
        // where a real session accepts a null callback and handler.
        Handler answer = handler != null ? handler : new Handler(Looper.myLooper());
        for (CaptureRequest request : requests) {
            long frame = ++frameNumber;
            long timestamp = SystemClock.elapsedRealtimeNanos();
            boolean filmed = StandInFrames.film(request, timestamp);
            if (callback == null) continue;
            answer.post(() -> {
                callback.onCaptureStarted(this, request, timestamp, frame);
                if (filmed) {
                    callback.onCaptureCompleted(this, request, StandInFrames.result(device.getId(), request, sequence, frame, timestamp));
                } else {
                    callback.onCaptureFailed(this, request, new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, sequence, frame, null));
                }
            });
        }
        long last = frameNumber;
        if (callback != null) answer.post(() -> callback.onCaptureSequenceCompleted(this, sequence, last));
        return sequence;
    }

    @Override public CameraDevice getDevice() { return device; }

    @Override public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler);
    }

    @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler);
    }

    /**
     * The request is answered once, so onCaptureSequenceCompleted comes right after its single
     * frame, while a real repeating sequence completes only after it is stopped.
     */
    @Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler);
    }

    @Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler);
    }

    /**
     * Both are empty: nothing repeats here, and answers already posted to the handler still
     * arrive, where abortCaptures on a real session discards pending requests.
     */
    @Override public void stopRepeating() { }

    @Override public void abortCaptures() { }

    @Override public void prepare(Surface surface) { }

    @Override public void prepare(int maxCount, Surface surface) { }

    @Override public void tearDown(Surface surface) { }

    @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configurations) { }

    @Override public boolean isReprocessable() { return false; }

    @Override public Surface getInputSurface() { return null; }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        stateExecutor.execute(() -> state.onClosed(this));
    }
}
