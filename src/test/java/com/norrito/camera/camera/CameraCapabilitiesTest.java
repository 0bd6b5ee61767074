/*
 * Checks how CameraCapabilities.from turns CameraCharacteristics into its fields: empty
 * characteristics give fixed defaults, and the BACK lens that StandInHost installs turns its
 * advertised features on.
 */
package com.norrito.camera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraManager;
import android.util.Range;

import com.norrito.camera.host.StandInCameras;
import com.norrito.camera.host.StandInHost;
import com.norrito.camera.model.PhotoFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class CameraCapabilitiesTest {

    @Test
    public void missingKeysGiveTheFixedDefaults() {
        // With no keys, every field falls back: JPEG only, 1x zoom, ISO fixed at 100, exposure
        // fixed at 10_000_000 ns (10 ms), colour temperature 2000 to 8000, and every feature flag
        // false.
        CameraCapabilities none = CameraCapabilities.from(ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(EnumSet.of(PhotoFormat.JPEG), none.photoFormats);
        assertEquals(1f, none.maxZoom, 0);
        assertEquals(new Range<>(100, 100), none.isoRange);
        assertEquals(new Range<>(10_000_000L, 10_000_000L), none.exposureTimeRange);
        assertEquals(new Range<>(2000, 8000), none.colorTemperatureRange);
        assertFalse(none.raw || none.manualSensor || none.hlg10Video || none.cctWhiteBalance || none.flash);
    }

    @Test
    public void aLensIsReadFromItsCharacteristics() throws Exception {
        // install must run first so that CameraManager can hand out the characteristics of
        // StandInCameras.BACK.
        StandInHost.install();
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        CameraCapabilities back = CameraCapabilities.from(manager.getCameraCharacteristics(StandInCameras.BACK));
        assertTrue(back.raw && back.manualSensor && back.maximumResolution && back.hlg10Video && back.videoStabilization);
        // HEIC Ultra HDR (format 4102) is unknown below API 36, so the lookup fails and leaves it out.
        assertEquals(EnumSet.of(PhotoFormat.JPEG, PhotoFormat.HEIC, PhotoFormat.JPEG_ULTRA_HDR), back.photoFormats);
        // The colour temperature keys are API 36: below it, CCT white balance stays off.
        assertFalse(back.cctWhiteBalance);
    }
}
