/*
 * Reads a camera's Camera2 characteristics once into a snapshot held in public final fields. The
 * static from method is the only way to build one. Every key it reads is null-checked, and missing
 * values fall back to fixed defaults, so the range and format fields are never null. Newer keys
 * are read inside try blocks that swallow any throwable, leaving that feature reported as absent.
 */
package com.norrito.camera.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;

import com.norrito.camera.model.PhotoFormat;

import java.util.EnumSet;
import java.util.Set;

public final class CameraCapabilities {
    public final boolean raw;
    public final boolean flash;
    public final boolean videoStabilization;
    public final boolean manualSensor;
    public final boolean maximumResolution;
    public final boolean tenBitDynamicRange;
    public final boolean hlg10Video;
    public final boolean cctWhiteBalance;
    /**
     * Never null; it holds 2000 to 8000 when the camera reports no range, so check cctWhiteBalance
     * before relying on it.
     */
    public final Range<Integer> colorTemperatureRange;
    /**
     * Always contains JPEG; other formats are added only when the camera lists output sizes for
     * them.
     */
    public final EnumSet<PhotoFormat> photoFormats;
    /**
     * Both zoom bounds are 1 when the camera reports no zoom ratio range.
     */
    public final float minZoom;
    public final float maxZoom;
    public final Range<Integer> exposureCompensation;
    public final Range<Integer> isoRange;
    /**
     * Exposure times are in nanoseconds per the Camera2 key; with no reported range, both ends are
     * 10_000_000 ns, which is 10 ms.
     */
    public final Range<Long> exposureTimeRange;
    /**
     * Zero when the lens reports no minimum focus distance; Camera2 also uses zero for fixed-focus
     * lenses.
     */
    public final float minFocusDistance;

    private CameraCapabilities(
            boolean raw,
            boolean flash,
            boolean videoStabilization,
            boolean manualSensor,
            boolean maximumResolution,
            boolean tenBitDynamicRange,
            boolean hlg10Video,
            boolean cctWhiteBalance,
            Range<Integer> colorTemperatureRange,
            EnumSet<PhotoFormat> photoFormats,
            float minZoom,
            float maxZoom,
            Range<Integer> exposureCompensation,
            Range<Integer> isoRange,
            Range<Long> exposureTimeRange,
            float minFocusDistance
    ) {
        this.raw = raw;
        this.flash = flash;
        this.videoStabilization = videoStabilization;
        this.manualSensor = manualSensor;
        this.maximumResolution = maximumResolution;
        this.tenBitDynamicRange = tenBitDynamicRange;
        this.hlg10Video = hlg10Video;
        this.cctWhiteBalance = cctWhiteBalance;
        this.colorTemperatureRange = colorTemperatureRange;
        this.photoFormats = photoFormats;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.exposureCompensation = exposureCompensation;
        this.isoRange = isoRange;
        this.exposureTimeRange = exposureTimeRange;
        this.minFocusDistance = minFocusDistance;
    }

    public static CameraCapabilities from(CameraCharacteristics characteristics) {
        // The capability list may be absent, in which case raw, manual sensor,
        // ultra-high-resolution and ten-bit all stay false.
        int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        boolean raw = false;
        boolean manualSensor = false;
        boolean maximumResolutionCapability = false;
        boolean tenBitCapability = false;
        if (caps != null) {
            for (int cap : caps) {
                if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) raw = true;
                if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) manualSensor = true;
                if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR) maximumResolutionCapability = true;
                if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT) tenBitCapability = true;
            }
        }
        Boolean flashInfo = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Only the plain ON stabilization mode sets the flag; any other listed mode leaves it
        // false.
        int[] stabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        boolean stabilization = false;
        if (stabilizationModes != null) {
            for (int mode : stabilizationModes) {
                if (mode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON) stabilization = true;
            }
        }
        // JPEG is added without consulting the stream map.
        EnumSet<PhotoFormat> formats = EnumSet.of(PhotoFormat.JPEG);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            // A non-null size array counts as support, even if it is empty.
            if (map.getOutputSizes(ImageFormat.HEIC) != null) formats.add(PhotoFormat.HEIC);
            if (map.getOutputSizes(ImageFormat.JPEG_R) != null) formats.add(PhotoFormat.JPEG_ULTRA_HDR);
            // Any throwable from this query leaves HEIC Ultra HDR out and lets the other formats
            // stand.
            try {
                if (map.getOutputSizes(ImageFormat.HEIC_ULTRAHDR) != null) formats.add(PhotoFormat.HEIC_ULTRA_HDR);
            } catch (Throwable ignored) {}
        }
        Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        float minZoom = 1f;
        float maxZoom = 1f;
        if (zoomRange != null) {
            minZoom = zoomRange.getLower();
            maxZoom = zoomRange.getUpper();
        }
        Range<Integer> ev = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // A missing compensation range becomes 0 to 0, that is, no exposure steps.
        if (ev == null) ev = new Range<>(0, 0);
        Range<Integer> iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        // A missing sensitivity range pins ISO to 100.
        if (iso == null) iso = new Range<>(100, 100);
        Range<Long> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (exposure == null) exposure = new Range<>(10_000_000L, 10_000_000L);
        boolean hlg10 = false;
        // The HLG10 profile is looked up only when the ten-bit capability was listed; otherwise
        // hlg10 stays false.
        if (tenBitCapability) {
            try {
                DynamicRangeProfiles profiles = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
                if (profiles != null) {
                    Set<Long> supported = profiles.getSupportedProfiles();
                    hlg10 = supported.contains(DynamicRangeProfiles.HLG10);
                }
            } catch (Throwable ignored) {}
        }
        // Set when either a maximum-resolution stream map exists or the ultra-high-resolution
        // capability is listed.
        boolean maximumResolution = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION) != null || maximumResolutionCapability;
        Float minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        boolean cct = false;
        Range<Integer> temperature = null;
        // If reading these keys throws, cct stays false and the catch discards the error.
        try {
            temperature = characteristics.get(CameraCharacteristics.COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE);
            int[] awbModes = characteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES);
            // CCT white balance needs both a reported temperature range and the CCT mode in the
            // mode list.
            if (temperature != null && awbModes != null) {
                for (int mode : awbModes) {
                    if (mode == CameraCharacteristics.COLOR_CORRECTION_MODE_CCT) cct = true;
                }
            }
        } catch (Throwable ignored) {}
        // The default range keeps the field non-null even when cct is false.
        if (temperature == null) temperature = new Range<>(2000, 8000);
        // A null flash flag counts as no flash, and a null focus distance becomes 0.
        return new CameraCapabilities(raw, Boolean.TRUE.equals(flashInfo), stabilization, manualSensor, maximumResolution, tenBitCapability, hlg10, cct, temperature, formats, minZoom, maxZoom, ev, iso, exposure, minFocus == null ? 0f : minFocus);
    }
}
