// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

public final class QualitySelector {

    private QualitySelector() {
    }

    public static QualitySelector from(Quality quality) {
        // The quality is dropped; CameraX's selector keeps it.
        return new QualitySelector();
    }
}
