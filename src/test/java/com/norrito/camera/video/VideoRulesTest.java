/*
 * Checks that TimestampNormalizer rebases timestamps, and that VideoProfileSelector falls back to
 * a single 1080p30 AVC profile for a lens without encoder profiles.
 */
package com.norrito.camera.video;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraManager;

import com.norrito.camera.host.StandInCameras;
import com.norrito.camera.host.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Test
    public void timestampsStartAtZeroAndNeverGoBack() {
        TimestampNormalizer timeline = new TimestampNormalizer();
        // The first timestamp becomes zero and later ones are offsets from it (1500 - 1000 = 500).
        // An earlier one (1200) holds at the last output, and reset makes the next timestamp the
        // new zero.
        assertEquals(0, timeline.normalize(1000));
        assertEquals(500, timeline.normalize(1500));
        assertEquals(500, timeline.normalize(1200));
        timeline.reset();
        assertEquals(0, timeline.normalize(7000));
    }

    @Test
    public void aCameraWithoutEncoderProfilesRecordsTheFullHdFallback() throws Exception {
        StandInHost.install();
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        List<VideoProfile> profiles = VideoProfileSelector.query("9", manager.getCameraCharacteristics(StandInCameras.BACK));
        assertEquals(1, profiles.size());
        assertEquals("1080p30 AVC", profiles.get(0).label);
    }
}
