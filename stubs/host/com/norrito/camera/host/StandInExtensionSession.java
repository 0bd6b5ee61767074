// Stand-in for a Camera2 extension session of the device this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.SystemClock;
import android.view.Surface;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An extension session: the preview request and each still are filmed like a regular session's
 * (StandInFrames); a still reports its processing at 50% and 100% and also fills the postview.
 */
class StandInExtensionSession extends CameraExtensionSession {
    private static final AtomicInteger SEQUENCES = new AtomicInteger();

    private final CameraDevice device;
    private final ExtensionSessionConfiguration configuration;
    private final Set<Surface> outputs = new HashSet<>();
    private long frameNumber;
    private boolean closed;

    StandInExtensionSession(CameraDevice device, ExtensionSessionConfiguration configuration) {
        this.device = device;
        this.configuration = configuration;
        for (OutputConfiguration output : configuration.getOutputConfigurations()) outputs.add(output.getSurface());
        if (configuration.getPostviewOutputConfiguration() != null) {
            outputs.add(configuration.getPostviewOutputConfiguration().getSurface());
        }
    }

    @Override
    public CameraDevice getDevice() {
        return device;
    }

    /**
     * The repeating request is filmed once, not frame after frame as on a device, so stopRepeating
     * has nothing to stop.
     */
    @Override
    public int setRepeatingRequest(CaptureRequest request, Executor executor, ExtensionCaptureCallback callback) {
        return submit(request, executor, callback, false);
    }

    @Override
    public int capture(CaptureRequest request, Executor executor, ExtensionCaptureCallback callback) {
        return submit(request, executor, callback, true);
    }

    private synchronized int submit(CaptureRequest request, Executor executor, ExtensionCaptureCallback callback, boolean still) {
        if (closed) throw new IllegalStateException("Extension session has been closed");
        if (!outputs.containsAll(request.getTargets())) {
            throw new IllegalArgumentException("Capture request targets an unconfigured surface");
        }
        int sequence = SEQUENCES.incrementAndGet();
        long frame = ++frameNumber;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        executor.execute(() -> {
            callback.onCaptureStarted(this, request, timestamp);
            callback.onCaptureProcessStarted(this, request);
            if (still) {
                callback.onCaptureProcessProgressed(this, request, 50);
                callback.onCaptureProcessProgressed(this, request, 100);
            }
            if (StandInFrames.film(request, timestamp)) {
                callback.onCaptureResultAvailable(this, request, StandInFrames.result(device.getId(), request, sequence, frame, timestamp));
                callback.onCaptureSequenceCompleted(this, sequence);
            } else {
                callback.onCaptureFailed(this, request);
            }
        });
        return sequence;
    }

    @Override
    public void stopRepeating() {
    }

    @Override
    public StillCaptureLatency getRealtimeStillCaptureLatency() {
        // Fixed latencies chosen only by Night or not, where Android returns what the extension
        // service reports, which may be null.
        return configuration.getExtension() == CameraExtensionCharacteristics.EXTENSION_NIGHT
                ? new StillCaptureLatency(700, 900) : new StillCaptureLatency(150, 250);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        configuration.getExecutor().execute(() -> configuration.getStateCallback().onClosed(this));
    }
}
