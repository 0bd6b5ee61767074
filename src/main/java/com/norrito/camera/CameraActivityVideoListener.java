/*
 * Relays video-controller callbacks to the activity. When the controller is ready, the quality
 * video path is marked live and the quality, stabilization and zoom controls are filled in.
 * Recording start and pause update the buttons. An error either cancels a pending capture request
 * or falls back to the Camera2 video path.
 */
package com.norrito.camera;

import android.app.Activity;
import android.net.Uri;

import com.norrito.camera.quality.CameraXVideoController;

class CameraActivityVideoListener implements CameraXVideoController.Listener {
    final CameraActivity activity;

    CameraActivityVideoListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override public void onReady(String quality, boolean flash, boolean stabilization, float min, float max) {
        activity.runOnUiThread(() -> {
            activity.qualityVideoActive = true;
            activity.videoQuality.setText(quality);
            activity.stabilization.setText(stabilization ? R.string.stabilization_on : R.string.stabilization_off);
            activity.configureVideoZoomButtons(min, max);
            // The quality string is shown both on its button and in the status line.
            activity.status.setText(quality);
        });
    }

    @Override public void onRecordingStarted() {
        activity.runOnUiThread(() -> {
            // Pause becomes usable only once recording has actually started.
            activity.pauseVideo.setEnabled(true);
            activity.shutter.setText("");
        });
    }

    @Override public void onRecordingPaused(boolean paused) {
        // The pause button's label toggles, offering resume while recording is paused.
        activity.runOnUiThread(() -> activity.pauseVideo.setText(paused ? R.string.resume_video : R.string.pause_video));
    }

    @Override public void onSaved(Uri uri, String message) {
        activity.onSaved(uri, message);
    }

    @Override public void onError(String error, Throwable cause) {
        activity.runOnUiThread(() -> {
            activity.status.setText(error);
            // When the activity was opened to return a video, an error reports RESULT_CANCELED to
            // the caller and closes the activity instead of switching paths.
            if (activity.videoCaptureContract) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } else {
                activity.fallbackToCamera2Video();
            }
        });
    }
}
