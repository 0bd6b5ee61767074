// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

/** Picks a lens by its facing. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Stand-in hook: the facing this selector asks for. */
    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        /**
         * Back by default, whereas CameraX's Builder without requireLensFacing matches any camera.
         */
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
