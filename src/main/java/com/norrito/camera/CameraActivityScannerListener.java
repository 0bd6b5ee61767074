/*
 * Tries to read a barcode from each scanner frame's luma plane with ZXing and shows any decoded
 * text in the activity's status view. Decoding runs on the calling thread; only the text update is
 * posted to the UI thread.
 */
package com.norrito.camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norrito.camera.camera.CameraController;

/** Decodes QR and barcodes in the scanner's luma frames, on the analysis thread. */
class CameraActivityScannerListener implements CameraController.ScannerFrameListener {
    final CameraActivity activity;
    /**
     * One reader serves every frame, so the finally block resets it after each attempt, whether a
     * code was found or not.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    CameraActivityScannerListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScannerFrame(byte[] yPlane, int width, int height) {
        try {
            // The source spans the whole width by height frame, with no crop and no horizontal
            // mirroring.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(yPlane, width, height, 0, 0, width, height, false))));
            activity.runOnUiThread(() -> activity.status.setText(result.getText()));
        } catch (NotFoundException ignored) {
            // No code in this frame; the next one is tried.
        } finally {
            reader.reset();
        }
    }
}
