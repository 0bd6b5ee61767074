// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    /**
     * The error code is dropped; CameraX's exception returns it from getImageCaptureError.
     */
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
