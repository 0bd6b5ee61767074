// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

import java.util.concurrent.Executor;

/**
 * Still capture. No frame ever reaches a camera-less host, so every capture ends in the error
 * CameraX reports then: ERROR_CAPTURE_FAILED while bound, ERROR_CAMERA_CLOSED when not.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;

    private int flashMode;

    ImageCapture(int flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * The mode is kept but no capture here reads it, while CameraX fires the flash by it.
     */
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        ImageCaptureException error = getAttachedCharacteristics() == null
                ? new ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null)
                : new ImageCaptureException(ERROR_CAPTURE_FAILED, "No frame arrived from the camera", null);
        executor.execute(() -> callback.onError(error));
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;

        /**
         * The mode is ignored; CameraX's Builder uses it to trade capture latency against image
         * quality.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(flashMode);
        }
    }
}
