// Stand-in for a Camera2 high-speed session of the device this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import java.util.Collections;
import java.util.List;

/** A constrained high-speed session: a StandInSession that takes its requests in batches. */
class StandInHighSpeedSession extends CameraConstrainedHighSpeedCaptureSession {
    private final StandInSession session;

    StandInHighSpeedSession(StandInSession session) {
        this.session = session;
    }

    /** One request per 30 fps frame time: 240 fps makes a batch of 8. */
    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        if (fps == null) throw new IllegalArgumentException("High-speed requests need a target FPS range");
        // Every copy here is the same request with all its targets, and neither the targets nor
        // the range is checked against the device's high-speed configurations, which the platform
        // does.
        return Collections.nCopies(Math.max(1, fps.getUpper() / 30), request);
    }

    @Override public CameraDevice getDevice() { return session.getDevice(); }

    /**
     * Passed through here, while a platform constrained high-speed session rejects single requests
     * (capture and setRepeatingRequest) with UnsupportedOperationException.
     */
    @Override public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return session.capture(request, callback, handler);
    }

    @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return session.captureBurst(requests, callback, handler);
    }

    @Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return session.setRepeatingRequest(request, callback, handler);
    }

    @Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return session.setRepeatingBurst(requests, callback, handler);
    }

    @Override public void stopRepeating() { }

    @Override public void abortCaptures() { }

    @Override public void prepare(Surface surface) { }

    @Override public void prepare(int maxCount, Surface surface) { }

    @Override public void tearDown(Surface surface) { }

    @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configurations) { }

    @Override public boolean isReprocessable() { return false; }

    @Override public Surface getInputSurface() { return null; }

    @Override public void close() { session.close(); }
}
