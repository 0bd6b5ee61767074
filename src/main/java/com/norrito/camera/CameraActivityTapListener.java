/*
 * Turns a single tap into tap-to-focus at the touch point on whichever camera path is live, in
 * photo, video, then plain order, and shows a focusing status.
 */
package com.norrito.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;

class CameraActivityTapListener extends GestureDetector.SimpleOnGestureListener {
    final CameraActivity activity;

    CameraActivityTapListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onSingleTapUp(MotionEvent event) {
        if (activity.qualityPhotoActive && activity.qualityCamera != null) activity.qualityCamera.focusAt(event.getX(), event.getY());
        else if (activity.qualityVideoActive && activity.qualityVideo != null) activity.qualityVideo.focusAt(event.getX(), event.getY());
        else activity.camera.focusAt(event.getX(), event.getY());
        activity.status.setText(R.string.focusing);
        // Returning true marks the tap as handled.
        return true;
    }
}
