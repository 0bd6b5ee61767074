// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.extensions;

public final class ExtensionMode {
    public static final int BOKEH = 1;
    public static final int NIGHT = 3;

    private ExtensionMode() {
    }
}
