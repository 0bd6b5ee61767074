// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

public final class FocusMeteringAction {

    FocusMeteringAction() {
    }

    public static final class Builder {

        /**
         * The point is dropped, where CameraX's action keeps it to focus and meter on.
         */
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
