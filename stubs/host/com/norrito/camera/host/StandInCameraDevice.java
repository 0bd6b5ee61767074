// Stand-in for the camera device that this host (Robolectric) opens but cannot stream from.
package com.norrito.camera.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's camera device, whose sessions here film the stand-in scene (StandInSession);
 * it also configures the constrained high-speed and extension sessions that Robolectric leaves out.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        Handler answer = handler != null ? handler : new Handler(Looper.myLooper());
        StandInSession session = new StandInSession(device, new ArrayList<>(outputs), callback, answer::post);
        // Always reports onConfigured without checking the outputs, whereas Android calls
        // onConfigureFailed for a set the device cannot configure.
        answer.post(() -> callback.onConfigured(session));
    }

    @Implementation
    @Override
    protected void createCaptureSession(SessionConfiguration configuration) {
        List<Surface> outputs = new ArrayList<>();
        for (OutputConfiguration output : configuration.getOutputConfigurations()) outputs.add(output.getSurface());
        CameraCaptureSession.StateCallback callback = configuration.getStateCallback();
        StandInSession session = new StandInSession(device, outputs, callback, configuration.getExecutor());
        configuration.getExecutor().execute(() -> callback.onConfigured(session));
    }

    @Implementation
    protected void createExtensionSession(ExtensionSessionConfiguration configuration) {
        CameraExtensionSession.StateCallback callback = configuration.getStateCallback();
        if (!StandInExtensions.supports(device.getId(), configuration.getExtension())) {
            configuration.getExecutor().execute(() -> callback.onConfigureFailed(null));
            return;
        }
        StandInExtensionSession session = new StandInExtensionSession(device, configuration);
        configuration.getExecutor().execute(() -> callback.onConfigured(session));
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        Handler answer = handler != null ? handler : new Handler(Looper.myLooper());
        // High-speed limits are not checked, where Android throws IllegalArgumentException for
        // outputs unfit for constrained high-speed recording.
        StandInHighSpeedSession session = new StandInHighSpeedSession(new StandInSession(device, new ArrayList<>(outputs), callback, answer::post));
        answer.post(() -> callback.onConfigured(session));
    }
}
