// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

/** A point on the camera surface; the stand-in camera meters the whole frame. */
public class MeteringPoint {
    MeteringPoint() {
    }
}
