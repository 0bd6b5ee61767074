// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.concurrent.Executor;

/**
 * The viewfinder output. When attached it asks the app for a surface at a 4:3 preview size the
 * lens offers; a camera-less host never draws into it.
 */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private Executor executor;
    private SurfaceProvider provider;
    private SurfaceRequest request;

    Preview() {
    }

    /**
     * Only records the provider, so a request goes out on the next attach, whereas CameraX sends
     * one at once when the Preview is already bound.
     */
    public void setSurfaceProvider(Executor executor, SurfaceProvider provider) {
        this.executor = executor;
        this.provider = provider;
    }

    @Override
    public void attach(CameraCharacteristics characteristics) {
        super.attach(characteristics);
        if (provider == null) return;
        SurfaceRequest next = new SurfaceRequest(resolution(characteristics));
        request = next;
        SurfaceProvider target = provider;
        executor.execute(() -> target.onSurfaceRequested(next));
    }

    @Override
    public void detach() {
        super.detach();
        if (request != null) request.release();
        request = null;
    }

    /** The largest 4:3 SurfaceTexture size whose long side is at most 1920. */
    private static Size resolution(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size best = new Size(640, 480);
        if (map == null || map.getOutputSizes(SurfaceTexture.class) == null) return best;
        for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
            boolean fourThree = size.getWidth() * 3 == size.getHeight() * 4;
            if (fourThree && size.getWidth() <= 1920 && size.getWidth() > best.getWidth()) best = size;
        }
        return best;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
