// Stand-in for the phone's cameras, which this host (Robolectric) does not have.
package com.norrito.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in device's lenses, registered with Robolectric's ShadowCameraManager: a back camera,
 * which is a logical camera over an ultra-wide, a main and a tele lens (0.6x to 10x), with flash,
 * AF regions, manual sensor, RAW, 10-bit HLG, high-speed video and a maximum-resolution mode, and
 * a plain fixed-focus front camera. Both film the scene that a run gives with {@link #film}.
 */
public final class StandInCameras {
    public static final String BACK = "0";
    public static final String FRONT = "1";

    private static final int BLOB = 0x21;
    private static final int IMPLEMENTATION_DEFINED = 0x22;

    private static Bitmap scene;

    private StandInCameras() {
    }

    /** Registers the lenses with the host's camera service. */
    public static void install(Context context) {
        var manager = shadowOf(context.getSystemService(CameraManager.class));
        manager.addCamera(BACK, back());
        manager.addCamera(FRONT, front());
        manager.addCamera("2", physical(3.6f));
        manager.addCamera("3", physical(6f));
        manager.addCamera("4", physical(18f));
    }

    /** From now on every lens films this picture; null brings back the plain default scene. */
    public static void film(Bitmap picture) {
        scene = picture;
    }

    static synchronized Bitmap scene() {
        if (scene == null) {
            // A plain scene: sky over a darker ground with a bright disc, so frames are not flat.
            Bitmap plain = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(plain);
            canvas.drawColor(Color.rgb(120, 170, 230));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(70, 110, 60));
            canvas.drawRect(0, 300, 640, 480, paint);
            paint.setColor(Color.rgb(250, 240, 200));
            canvas.drawCircle(480, 120, 60, paint);
            scene = plain;
        }
        return scene;
    }

    private static CameraCharacteristics back() {
        CameraCharacteristics c = common(CameraMetadata.LENS_FACING_BACK, 90, 6f);
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT});
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        s.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "2\u00003\u00004\u0000".getBytes(StandardCharsets.UTF_8));
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(0.6f, 10f));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4096, 3072));
        // RAW frames are an RGGB mosaic of 10-bit samples.
        s.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        s.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 6400));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 30_000_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 30_500_000_000L);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON});
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, new DynamicRangeProfiles(new long[]{
                DynamicRangeProfiles.HLG10, DynamicRangeProfiles.HLG10 | DynamicRangeProfiles.STANDARD, 0L}));
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new Streams()
                .add(BLOB, 2048, 1536).add(BLOB, 1920, 1080).add(BLOB, 1280, 960)
                .heic(2048, 1536).jpegR(2048, 1536)
                .add(ImageFormat.RAW_SENSOR, 2048, 1536)
                .add(ImageFormat.YUV_420_888, 1920, 1080).add(ImageFormat.YUV_420_888, 1280, 960)
                .add(ImageFormat.YUV_420_888, 640, 480).add(ImageFormat.YUV_420_888, 320, 240)
                .add(IMPLEMENTATION_DEFINED, 3840, 2160).add(IMPLEMENTATION_DEFINED, 1920, 1080)
                .add(IMPLEMENTATION_DEFINED, 1440, 1080).add(IMPLEMENTATION_DEFINED, 1280, 720)
                .add(IMPLEMENTATION_DEFINED, 640, 480)
                .highSpeed(1280, 720, 120, 4).highSpeed(1280, 720, 240, 8).highSpeed(1920, 1080, 120, 4)
                .build());
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION, new Streams()
                .add(BLOB, 4096, 3072).add(IMPLEMENTATION_DEFINED, 1920, 1080).build());
        return c;
    }

    private static CameraCharacteristics front() {
        CameraCharacteristics c = common(CameraMetadata.LENS_FACING_FRONT, 270, 3f);
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 3264, 2448));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 500_000_000L));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-8, 8));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new Streams()
                .add(BLOB, 1600, 1200).add(BLOB, 1280, 720)
                .add(ImageFormat.YUV_420_888, 640, 480).add(ImageFormat.YUV_420_888, 320, 240)
                .add(IMPLEMENTATION_DEFINED, 1920, 1080).add(IMPLEMENTATION_DEFINED, 1440, 1080)
                .add(IMPLEMENTATION_DEFINED, 1280, 720)
                .build());
        return c;
    }

    /** One lens of the back camera; CameraController reads its focal length for the zoom presets. */
    private static CameraCharacteristics physical(float focalLength) {
        CameraCharacteristics c = common(CameraMetadata.LENS_FACING_BACK, 90, focalLength);
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        return c;
    }

    private static CameraCharacteristics common(int facing, int orientation, float focalLength) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{
                new Range<>(15, 30), new Range<>(30, 30), new Range<>(24, 60), new Range<>(60, 60)});
        s.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        return c;
    }

    /** Builds a StreamConfigurationMap through its hidden constructor, whichever SDK runs. */
    private static final class Streams {
        private final List<StreamConfiguration> outputs = new ArrayList<>();
        private final List<StreamConfiguration> heic = new ArrayList<>();
        private final List<StreamConfiguration> jpegR = new ArrayList<>();
        private final List<HighSpeedVideoConfiguration> highSpeed = new ArrayList<>();

        Streams add(int halFormat, int width, int height) {
            outputs.add(new StreamConfiguration(halFormat, width, height, false));
            return this;
        }

        Streams heic(int width, int height) {
            heic.add(new StreamConfiguration(BLOB, width, height, false));
            return this;
        }

        Streams jpegR(int width, int height) {
            jpegR.add(new StreamConfiguration(BLOB, width, height, false));
            return this;
        }

        Streams highSpeed(int width, int height, int fps, int batch) {
            highSpeed.add(new HighSpeedVideoConfiguration(width, height, fps, fps, batch));
            highSpeed.add(new HighSpeedVideoConfiguration(width, height, 30, fps, batch));
            return this;
        }

        StreamConfigurationMap build() {
            try {
                Constructor<?> chosen = null;
                for (Constructor<?> candidate : StreamConfigurationMap.class.getConstructors()) {
                    boolean configurations = candidate.getParameterCount() > 0
                            && candidate.getParameterTypes()[0] == StreamConfiguration[].class;
                    if (configurations && (chosen == null || candidate.getParameterCount() < chosen.getParameterCount())) chosen = candidate;
                }
                // Configuration arrays in order: outputs, depth, dynamic depth, HEIC, [HEIC Ultra
                // HDR,] JPEG_R; each is followed by its two duration arrays.
                Class<?>[] types = chosen.getParameterTypes();
                int groups = 0;
                for (Class<?> type : types) if (type == StreamConfiguration[].class) groups++;
                Object[] args = new Object[types.length];
                int group = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == StreamConfiguration[].class) {
                        args[i] = group == 0 ? outputs.toArray(new StreamConfiguration[0])
                                : group == 3 ? heic.toArray(new StreamConfiguration[0])
                                : group == groups - 1 ? jpegR.toArray(new StreamConfiguration[0])
                                : null;
                        group++;
                    } else if (types[i] == StreamConfigurationDuration[].class) {
                        args[i] = new StreamConfigurationDuration[0];
                    } else if (types[i] == HighSpeedVideoConfiguration[].class) {
                        args[i] = highSpeed.toArray(new HighSpeedVideoConfiguration[0]);
                    } else if (types[i] == boolean.class) {
                        args[i] = false;
                    }
                }
                return (StreamConfigurationMap) chosen.newInstance(args);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("StreamConfigurationMap unavailable", error);
            }
        }
    }
}
