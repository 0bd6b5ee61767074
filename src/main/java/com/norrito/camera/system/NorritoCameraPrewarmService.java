/*
 * Fetches the camera id list from CameraManager when the system signals a prewarm, and drops both
 * references on cooldown whatever the hint.
 */
package com.norrito.camera.system;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.service.media.CameraPrewarmService;

public final class NorritoCameraPrewarmService extends CameraPrewarmService {
    private CameraManager manager;
    private String[] cachedIds;

    @Override
    public void onPrewarm() {
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return;
        try {
            cachedIds = manager.getCameraIdList();
        } catch (Exception ignored) {
            // A failed lookup leaves the cache null rather than holding an older list.
            cachedIds = null;
        }
    }

    @Override
    public void onCooldown(boolean hint) {
        cachedIds = null;
        manager = null;
    }
}
