// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

public final class FocusMeteringResult {

    /** Stand-in hook. */
    public FocusMeteringResult() {
    }
}
