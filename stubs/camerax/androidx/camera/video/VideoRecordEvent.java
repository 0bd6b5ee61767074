// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import android.net.Uri;

public abstract class VideoRecordEvent {

    VideoRecordEvent() {
    }

    public static final class Start extends VideoRecordEvent {
        Start() {
        }
    }

    public static final class Pause extends VideoRecordEvent {
        Pause() {
        }
    }

    public static final class Resume extends VideoRecordEvent {
        Resume() {
        }
    }

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_NO_VALID_DATA = 8;

        private final int error;

        Finalize(int error) {
            this.error = error;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }

        public Throwable getCause() {
            return null;
        }

        /** Where the recording was written; empty when it ended in an error. */
        public OutputResults getOutputResults() {
            // Uri.EMPTY even for ERROR_NONE, where CameraX gives the written entry's URI.
            return () -> Uri.EMPTY;
        }
    }
}
