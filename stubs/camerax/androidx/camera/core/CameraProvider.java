// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

/** What an ExtensionsManager needs from a provider: the cameras it can check. */
public interface CameraProvider {
    CameraInfo getCameraInfo(CameraSelector selector);
}
