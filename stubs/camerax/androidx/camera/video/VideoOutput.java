// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

/** What a VideoCapture sends its frames to. */
public interface VideoOutput {
}
