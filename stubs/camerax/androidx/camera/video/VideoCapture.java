// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import androidx.camera.core.UseCase;

/** The video use case; it hands the bound camera's frames to its output. */
public final class VideoCapture<T extends VideoOutput> extends UseCase {

    VideoCapture() {
    }

    public static final class Builder<T extends VideoOutput> {

        public Builder(T output) {
        }

        /**
         * Ignored here; CameraX turns video stabilization on when bound.
         */
        public Builder<T> setVideoStabilizationEnabled(boolean enabled) {
            return this;
        }

        public VideoCapture<T> build() {
            return new VideoCapture<>();
        }
    }
}
