/*
 * Turns pinch gestures into zoom on whichever camera path is live. The quality photo controller is
 * checked first, then the quality video controller, and the plain camera is used otherwise. The
 * same order is used both to read the zoom and to set it.
 */
package com.norrito.camera;

import android.view.ScaleGestureDetector;

import java.util.Locale;

class CameraActivityScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final CameraActivity activity;

    CameraActivityScaleListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {
        float current = activity.qualityPhotoActive && activity.qualityCamera != null ? activity.qualityCamera.getZoomRatio() : activity.qualityVideoActive && activity.qualityVideo != null ? activity.qualityVideo.getZoomRatio() : activity.camera.getZoomRatio();
        // Zoom scales multiplicatively, so at 2.0x a pinch factor of 1.5 requests 3.0x.
        float next = current * detector.getScaleFactor();
        if (activity.qualityPhotoActive && activity.qualityCamera != null) activity.qualityCamera.setZoomRatio(next);
        else if (activity.qualityVideoActive && activity.qualityVideo != null) activity.qualityVideo.setZoomRatio(next);
        else activity.camera.setZoomRatio(next);
        // The label uses the ratio read back after the set, not the requested value.
        float zoom = activity.qualityPhotoActive && activity.qualityCamera != null ? activity.qualityCamera.getZoomRatio() : activity.qualityVideoActive && activity.qualityVideo != null ? activity.qualityVideo.getZoomRatio() : activity.camera.getZoomRatio();
        // Locale.US keeps a dot as the decimal mark, so 3.0 prints as "3.0x".
        activity.zoomLabel.setText(String.format(Locale.US, "%.1fx", zoom));
        // Returning true tells the detector the scale was consumed, so its next factor is measured
        // from this point.
        return true;
    }
}
