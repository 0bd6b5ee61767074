/*
 * Relays camera events to CameraActivity, moving each onto the UI thread with runOnUiThread before
 * it touches views, since the events can arrive from the camera thread. Most events end as text in
 * the activity's status view; readiness, recording start and saves go to activity methods, and an
 * extension postview becomes the thumbnail. The only state kept here is the last night
 * recommendation, which is used to drop repeats.
 */
package com.norrito.camera;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.norrito.camera.camera.CameraCapabilities;
import com.norrito.camera.camera.CameraListener;
import com.norrito.camera.camera.ExtensionCapabilities;
import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.video.VideoProfile;

import java.util.List;

class CameraActivityCameraListener implements CameraListener {
    final CameraActivity activity;
    /**
     * Starts false, so a first report of false changes nothing on screen.
     */
    private boolean nightRecommended;

    CameraActivityCameraListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(CameraCapabilities capabilities, ExtensionCapabilities extensions, List<Float> zoomPresets,
                        List<ExtensionMode> extensionModes, List<VideoProfile> videoProfiles) {
        activity.runOnUiThread(() -> activity.onCamera2Ready(capabilities, zoomPresets, extensionModes, videoProfiles));
    }

    @Override
    public void onFocusState(boolean focused) {
        activity.runOnUiThread(() -> activity.status.setText(focused ? R.string.focused : R.string.not_focused));
    }

    @Override
    public void onNightRecommendation(boolean recommended) {
        // Each preview frame repeats the indicator, so only a change is shown.
        if (recommended == nightRecommended) return;
        nightRecommended = recommended;
        // A change back to false is stored but leaves the status text as it is.
        if (recommended) activity.runOnUiThread(() -> activity.status.setText(R.string.night_recommended));
    }

    @Override
    public void onSaved(Uri uri, String displayName) {
        // Not posted through runOnUiThread, so activity.onSaved runs on whichever thread delivers
        // the save.
        activity.onSaved(uri, displayName);
    }

    @Override
    public void onRecordingStarted() {
        activity.runOnUiThread(activity::onRecordingStarted);
    }

    @Override
    public void onExtensionPostview(byte[] jpeg) {
        // The whole postview JPEG is decoded on the UI thread.
        activity.runOnUiThread(() -> activity.thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
    }

    @Override
    public void onExtensionProgress(int percent, long latencyMs) {
        activity.runOnUiThread(() -> activity.status.setText(activity.getString(R.string.processing, percent, latencyMs)));
    }

    @Override
    public void onError(String message, Throwable t) {
        // Some errors come from the camera thread, so the screen is always updated on the UI thread.
        activity.runOnUiThread(() -> {
            activity.status.setText(message);
            activity.refreshShutter();
        });
    }
}
