/*
 * Relays photo-controller callbacks to the activity. When the controller is ready, the activity
 * switches to the quality photo path and sets up its zoom, mode and flash controls. Saves go
 * straight to the activity. Errors show a status message and fall back to the Camera2 photo path.
 */
package com.norrito.camera;

import android.net.Uri;
import android.view.View;

import com.norrito.camera.quality.CameraXQualityController;

class CameraActivityQualityListener implements CameraXQualityController.Listener {
    final CameraActivity activity;

    CameraActivityQualityListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override public void onReady(float min, float max, boolean night) {
        // The activity's views are changed only inside runOnUiThread, so callbacks from any thread
        // still touch the UI on the main thread.
        activity.runOnUiThread(() -> {
            activity.qualityPhotoActive = true;
            activity.configureQualityZoomButtons(min, max);
            activity.modeNight.setVisibility(night ? View.VISIBLE : View.GONE);
            // Portrait is shown from the controller's own check rather than from a callback
            // argument.
            activity.modePortrait.setVisibility(activity.qualityCamera.isPortraitAvailable() ? View.VISIBLE : View.GONE);
            activity.extension.setText(activity.qualityCamera.isNightEnabled() ? activity.getString(R.string.mode_night) : activity.getString(R.string.quality_auto));
            // The extension button only displays night or auto here; disabling it stops taps while
            // this path is active.
            activity.extension.setEnabled(false);
            activity.flash.setSelected(activity.qualityCamera.isFlashEnabled());
            activity.status.setText("");
        });
    }

    @Override public void onSaved(Uri uri, String message) {
        activity.onSaved(uri, message);
    }

    @Override public void onError(String error, Throwable cause) {
        activity.runOnUiThread(() -> {
            activity.status.setText(error);
            activity.fallbackToCamera2Photo();
        });
    }
}
