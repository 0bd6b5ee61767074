/*
 * Checks that CameraActivity's manifest metadata names NorritoCameraPrewarmService as its
 * still-image prewarm service, that binding with the prewarm action caches the camera ids, and
 * that unbinding clears them.
 */
package com.norrito.camera.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.host.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NorritoCameraPrewarmServiceTest {

    @Test
    public void theCameraActivityNamesItAndTheSystemPrewarmsAndCoolsItDown() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Without GET_META_DATA, ActivityInfo.metaData comes back null.
        ActivityInfo camera = packages.getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), CameraActivity.class), PackageManager.GET_META_DATA);
        assertEquals(NorritoCameraPrewarmService.class.getName(),
                camera.metaData.getString(MediaStore.META_DATA_STILL_IMAGE_CAMERA_PREWARM_SERVICE));

        StandInHost.install();
        // The platform's CameraPrewarmService is bound with this action to prewarm.
        Intent prewarm = new Intent("android.service.media.CameraPrewarmService.ACTION_PREWARM");
        ServiceController<NorritoCameraPrewarmService> service =
                Robolectric.buildService(NorritoCameraPrewarmService.class, prewarm).create().bind();
        // cachedIds is a private field read by name, so renaming it breaks this test; the ids are
        // those available after install, in order.
        assertArrayEquals(new String[]{"0", "1", "2", "3", "4"}, ReflectionHelpers.getField(service.get(), "cachedIds"));

        service.unbind();
        assertNull(ReflectionHelpers.getField(service.get(), "cachedIds"));
    }
}
