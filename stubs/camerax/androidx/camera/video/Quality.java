// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

public class Quality {
    public static final Quality FHD = new Quality();

    private Quality() {
    }
}
