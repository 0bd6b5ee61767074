/*
 * Callback contract the camera controller uses to report to its host: readiness with the camera's
 * capabilities, extension support, zoom presets, extension modes and video profiles, then focus
 * state, night hints, saved media, recording start, extension postview and progress, and errors
 * with an optional cause.
 */
package com.norrito.camera.camera;

import android.net.Uri;

import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.video.VideoProfile;

import java.util.List;

public interface CameraListener {
    void onReady(
            CameraCapabilities capabilities,
            ExtensionCapabilities extensions,
            List<Float> zoomPresets,
            List<ExtensionMode> extensionModes,
            List<VideoProfile> videoProfiles
    );

    void onFocusState(boolean focused);

    void onNightRecommendation(boolean recommended);

    void onSaved(Uri uri, String displayName);

    /** A video, HLG10, time lapse or slow-motion recording has begun; called on the camera thread. */
    void onRecordingStarted();

    void onExtensionPostview(byte[] jpeg);

    void onExtensionProgress(int percent, long latencyMs);

    void onError(String message, Throwable t);
}
