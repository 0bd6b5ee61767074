/*
 * Lists the camera's fixed-rate high-speed video modes of 120 fps or more, each paired with a 30
 * fps playback rate, fastest capture first. An exception while reading the stream map ends the
 * scan but keeps the profiles found so far.
 */
package com.norrito.camera.video;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public abstract class HighSpeedProfileSelector {
public static List<HighSpeedProfile> query(CameraCharacteristics characteristics) {
    List<HighSpeedProfile> profiles = new ArrayList<>();
    StreamConfigurationMap map =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    try {
        if (map == null) return profiles;
        Size[] sizes = map.getHighSpeedVideoSizes();
        if (sizes == null) return profiles;
        for (Size size : sizes) {
            Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            // A size without fps ranges is skipped instead of ending the scan.
            if (ranges == null) continue;
            for (Range<Integer> range : ranges) {
                // Only fixed-rate ranges of at least 120 fps qualify as high speed.
                if (range.getLower().equals(range.getUpper()) && range.getUpper() >= 120) {
                    profiles.add(new HighSpeedProfile(
                            size.getWidth(), size.getHeight(), range.getUpper(), 30));
                }
            }
        }
    } catch (Throwable ignored) {
    }
    // Sorts descending by captureFps, so 240 comes before 120. Ties keep the order in which they
    // were found, because List.sort is stable.
    profiles.sort((a, b) -> Integer.compare(b.captureFps, a.captureFps));
    return profiles;
}
}
