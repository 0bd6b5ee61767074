/*
 * Runs one Camera2 device on a background handler thread. It opens the best-scoring lens for the
 * chosen facing and builds either a regular preview session (preview, still reader, optional YUV
 * analysis reader) or an extension session. For RAW, maximum-resolution stills,
 * SDR/HLG10/slow-motion/time-lapse video and Motion Photo it swaps in dedicated sessions. Setters
 * store values in fields that applyCommon copies into each request, then usually call
 * updatePreview. Each session build bumps sessionGeneration and each open bumps cameraGeneration;
 * the callbacks shown here compare their captured number against it to drop stale events.
 * captureBusy lets only one still capture run, and whichever save, failure or timeout path ends
 * that capture clears it.
 */
package com.norrito.camera.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.EncoderProfiles;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.norrito.camera.model.AePriorityMode;
import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.model.PhotoFormat;
import com.norrito.camera.processing.BestShotSelector;
import com.norrito.camera.storage.DngWriter;
import com.norrito.camera.storage.MediaStoreWriter;
import com.norrito.camera.util.AudioZoomMath;
import com.norrito.camera.util.CameraMath;
import com.norrito.camera.util.LongExposureMath;
import com.norrito.camera.util.OrientationUtil;
import com.norrito.camera.util.PreviewCoordinateMapper;
import com.norrito.camera.video.HdrVideoRecorder;
import com.norrito.camera.video.HighSpeedProfile;
import com.norrito.camera.video.MotionPhotoRecorder;
import com.norrito.camera.video.SlowMotionRecorder;
import com.norrito.camera.video.TimeLapseRecorder;
import com.norrito.camera.video.VideoProfile;
import com.norrito.camera.video.VideoRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

/** Camera2 controller with RAW, long exposure, extensions and video. */
public final class CameraController implements AutoCloseable {
    /**
     * Events the UI side can receive: an opened lens with its capability sets, a disconnect, an
     * error message with an optional cause, a saved item's Uri with its MIME type, the JPEG bytes
     * of an extension postview, and an extension progress percentage paired with a latency in
     * milliseconds.
     */
    public interface Listener {
        void onOpened(CameraCapabilities capabilities, ExtensionCapabilities extensions);
        void onDisconnected();
        void onError(String message, Throwable error);
        void onSaved(Uri uri, String mimeType);
        void onExtensionPostview(byte[] jpeg);
        void onExtensionProgress(int progress, long latencyMs);
    }

    /**
     * Gets a packed copy of the luma plane, width * height bytes with row padding stripped, on the
     * analysis thread; frames reach it at most once per 120 ms while scanner analysis is on.
     */
    public interface ScannerFrameListener {
        void onScannerFrame(byte[] yPlane, int width, int height);
    }

    /**
     * Fed the same packed luma copy as the scanner listener, throttled to one frame per 240 ms,
     * and only while scanner analysis is off, since enabling the scanner clears this mode.
     */
    public interface MonitorFrameListener {
        /** Receives the downscaled Y plane of an analysis frame. */
        void onMonitorFrame(byte[] yPlane, int width, int height);
    }
    /**
     * Supplies permission checks, the display rotation for orientation math, the UI thread for
     * listener calls, and the context for recorders and writers.
     */
    final Activity activity;
    private final TextureView preview;
    final CameraListener listener;
    /**
     * Source of camera ids, characteristics and extension characteristics; every lens query in
     * this class goes through it.
     */
    private final CameraManager manager;
    private final MediaStoreWriter writer;
    private final DngWriter dngWriter;

    /**
     * Null means open will call findCamera to choose a lens; setFacing clears it so the new facing
     * is honoured on reopen.
     */
    String cameraId;
    /**
     * Used as the camera-ready test by most entry points, which return or report an error while it
     * is null; closeCamera closes and nulls it.
     */
    CameraDevice device;
    CameraCharacteristics characteristics;
    /**
     * Built from characteristics in open; the manual setters clamp into its ranges and do nothing
     * while it is null.
     */
    CameraCapabilities capabilities;
    ExtensionCapabilities extensions;
    /**
     * The regular capture session in use, whether preview, RAW, video, time lapse, slow motion or
     * Motion Photo; every session builder calls closeSessions first, which closes and nulls both
     * this and the extension session.
     */
    CameraCaptureSession session;
    CameraExtensionSession extensionSession;
    /**
     * Wraps the TextureView's SurfaceTexture; ensurePreviewSurface reuses it until the view hands
     * out a different texture instance.
     */
    Surface previewSurface;
    /** The recorder surface of the running video, HLG10 or time lapse session. */
    private Surface recordSurface;
    /**
     * The camera thread. Device and session callbacks, image listeners and timeouts are given its
     * handler, or the executor that posts to it.
     */
    private HandlerThread thread;
    Handler handler;
    private Executor executor;

    /**
     * Still reader for the current photo format, used by the regular session for single shots,
     * Best Shot bursts and Motion Photo stills.
     */
    private ImageReader imageReader;
    /**
     * Still output of the extension session; closeSessions closes it along with the postview
     * reader, and createExtensionSession builds fresh ones.
     */
    private ImageReader extensionReader;
    private ImageReader extensionPostviewReader;
    /**
     * Null when the lens lacks RAW capability or RAW_SENSOR sizes; captureRaw then reports RAW as
     * unsupported.
     */
    private ImageReader rawReader;
    /**
     * Recreated on each maximum-resolution capture, closing the previous one.
     */
    private ImageReader maxResolutionReader;
    /**
     * The RAW image and its capture result arrive separately and in either order; each is parked
     * here until tryFinishRaw sees both and writes the DNG.
     */
    private Image pendingRawImage;
    TotalCaptureResult pendingRawResult;

    /**
     * JPEG_R when the current extension offers still sizes for it, JPEG otherwise; it feeds the
     * latency estimate and decides the last writeImage argument for extension stills.
     */
    private int extensionOutputFormat = ImageFormat.JPEG;
    /**
     * Size of the last configured preview stream; focusAt and the preview transform read it, and
     * 1920x1080 is used before any session picks one.
     */
    private Size previewSize = new Size(1920, 1080);
    /**
     * Stored as long side over short side, so it is at least 1 and independent of orientation; 4:3
     * until the UI reports its view size.
     */
    private float previewTargetRatio = 4f / 3f;
    /**
     * The texture previewSurface was built from, compared by identity to notice when the view
     * supplies a new texture.
     */
    private SurfaceTexture previewTexture;

    /**
     * While true, updatePreview sends nothing and setZoomRatio reissues the record request
     * instead.
     */
    boolean recording;
    /**
     * Set while openCamera is in flight so open and scheduled retries do not start a second open;
     * the open error path and closeCamera clear it.
     */
    boolean opening;
    /**
     * Set by each capture entry point and cleared by the save, failure or timeout path that ends
     * that capture; while set, new captures are refused.
     */
    boolean captureBusy;
    /**
     * Bumped by each open and by closeCamera; open hands its value to CameraDeviceCallback.
     */
    int cameraGeneration;
    /**
     * Bumped by closeSessions and again by each session builder; callbacks keep the value current
     * when their session was requested and compare against it, as the RAW and timeout code below
     * does.
     */
    int sessionGeneration;
    /**
     * Counts scheduled reopen retries; scheduleReopen stops at three.
     */
    int reopenAttempts;
    VideoRecorder videoRecorder;
    HdrVideoRecorder hdrVideoRecorder;
    TimeLapseRecorder timeLapseRecorder;
    boolean timeLapseRecording;
    SlowMotionRecorder slowMotionRecorder;
    boolean slowMotionRecording;
    MotionPhotoRecorder motionRecorder;
    /**
     * True for the span of a Motion Photo; the still reader's listener then parks the JPEG instead
     * of saving it.
     */
    private boolean motionCaptureActive;
    /**
     * The Motion Photo still and the stopped clip file, collected in either order;
     * finishMotionIfReady joins them once both are set.
     */
    private byte[] pendingMotionJpeg;
    private File pendingMotionVideo;
    /**
     * Pending timeout that fails a Motion Photo if the still and the clip are not both in hand
     * within eight seconds.
     */
    private Runnable motionTimeout;
    /**
     * While empty, chooseMotionVideoProfile falls back to its built-in 720p30 AVC profile.
     */
    List<VideoProfile> videoProfiles = Collections.emptyList();
    List<HighSpeedProfile> highSpeedProfiles = Collections.emptyList();

    private int facing = CameraCharacteristics.LENS_FACING_BACK;
    private PhotoFormat format = PhotoFormat.JPEG;
    ExtensionMode extensionMode = ExtensionMode.OFF;
    /**
     * This and the settings around it start at defaults and are clamped into the opened lens's
     * ranges on every open.
     */
    private float zoomRatio = 1f;
    private int manualIso = 100;
    /**
     * 10_000_000 ns is a 10 ms shutter.
     */
    private long manualExposureNs = 10_000_000L;
    private AePriorityMode aePriorityMode = AePriorityMode.AUTO;
    private int exposureCompensation;
    private int colorTemperatureKelvin = 5000;
    /**
     * Kept within -50..50 by setManualWhiteBalance.
     */
    private int colorTint;
    /**
     * Percentage 0..100, sent only when the active extension advertises EXTENSION_STRENGTH.
     */
    private int extensionStrength = 100;
    VideoProfile videoProfile;
    private boolean videoAudioEnabled = true;
    private boolean audioZoomEnabled = true;
    /**
     * setVideoStabilizationMode stores only modes the lens lists; applyCommon sends it on video
     * requests only.
     */
    private int videoStabilizationMode = CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;

    private boolean flash;
    private boolean torchMode;
    private boolean proMode;
    private boolean awbLock;
    private boolean manualCctEnabled;
    /**
     * In diopters: 0 is the far end, and the upper bound is the lens's minFocusDistance.
     */
    private float manualFocusDistance;

    /**
     * Best Shot state: the highest-scoring JPEG so far and its score, the frames still expected
     * from the five-frame burst, and whether a burst is running.
     */
    private byte[] bestShotBestJpeg;
    private double bestShotBestScore = Double.NEGATIVE_INFINITY;
    private int bestShotRemaining;
    private boolean bestShotActive;
    /**
     * Runs JPEG scoring off the camera thread; results are posted back to handler, so the Best
     * Shot fields change only on the camera thread.
     */
    private Handler bestShotHandler;
    private HandlerThread bestShotThread;
    /**
     * Fails a Best Shot that is still waiting after six seconds.
     */
    private Runnable bestShotTimeout;

    /**
     * Scanner and monitor analysis exclude each other, scanner taking priority; either one adds a
     * YUV reader to the regular session.
     */
    private boolean scannerAnalysisEnabled;
    private ScannerFrameListener scannerFrameListener;
    boolean monitorAnalysisEnabled;
    MonitorFrameListener monitorFrameListener;
    private ImageReader analysisReader;
    private HandlerThread analysisThread;
    private Handler analysisHandler;
    /**
     * Time of the last delivered analysis frame; 0 lets the next frame through at once, and both
     * enable methods reset it.
     */
    private long lastAnalysisNs;
    /**
     * A 120 ms gap lets at most about 8.3 frames per second reach the scanner.
     */
    private static final long ANALYSIS_MIN_FRAME_GAP_NS = 120_000_000L; // ~8 fps
    private static final long MONITOR_ANALYSIS_MIN_FRAME_GAP_NS = 240_000_000L; // ~4 fps
    /**
     * Sizes with either side above this are skipped when choosing the analysis stream.
     */
    private static final int ANALYSIS_MAX_DIMENSION = 1280;
    /**
     * 307,200 pixels for the scanner and 57,600 for the monitor; the analysis size closest to the
     * target in area wins.
     */
    private static final long ANALYSIS_TARGET_PIXELS = 640L * 480L;
    private static final long MONITOR_ANALYSIS_TARGET_PIXELS = 320L * 180L;

    /**
     * Seven seconds after the RAW request is sent, a capture still busy in the same session is
     * failed.
     */
    private static final long RAW_TIMEOUT_MS = 7_000L;
    private Runnable rawTimeout;


    /**
     * Does nothing per frame; it serves the RAW session's preview repeating request.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback =
            new CameraCaptureSession.CaptureCallback() {
            };

    /**
     * Only stores references and creates the writers; no thread or camera exists until start.
     */
    public CameraController(Activity activity, TextureView preview, CameraListener listener) {
        this.activity = activity;
        this.preview = preview;
        this.listener = listener;
        this.manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        this.writer = new MediaStoreWriter(activity);
        this.dngWriter = new DngWriter(activity);
    }

    /**
     * Creates the camera, Best Shot and analysis threads on the first call only, then opens the
     * camera; later calls just retry open, which returns early while a device is open or an open
     * is in flight.
     */
    public void start() {
        if (thread == null) {
            thread = new HandlerThread("NorritoCamera");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Adapts the handler for APIs that take an Executor, so extension and
            // SessionConfiguration callbacks also land on the camera thread.
            executor = runnable -> handler.post(runnable);
            bestShotThread = new HandlerThread("NorritoBestShot");
            bestShotThread.start();
            bestShotHandler = new Handler(bestShotThread.getLooper());
            analysisThread = new HandlerThread("NorritoCameraAnalysis");
            analysisThread.start();
            analysisHandler = new Handler(analysisThread.getLooper());
        }
        open();
    }

    /**
     * Clearing cameraId forces findCamera for the new facing, and resetting the extension lets
     * open choose a default extension for the new lens.
     */
    public void setFacing(int lensFacing) {
        facing = lensFacing;
        cameraId = null;
        extensionMode = ExtensionMode.OFF;
        reopen();
    }

    /** Sets the target aspect ratio used when choosing preview stream sizes. */
    public void setPreviewAspectRatio(int widthPx, int heightPx) {
        // Stored only; it takes effect the next time a preview size is chosen. For a 1080 x 2400
        // view the ratio is 2400 / 1080, about 2.22. Zero or negative sizes are ignored.
        if (widthPx > 0 && heightPx > 0) {
            previewTargetRatio = (float) Math.max(widthPx, heightPx)
                    / Math.min(widthPx, heightPx);
        }
    }
    public int getFacing() { return facing; }

    /**
     * Flash reaches requests only outside pro mode with torch off, where it selects auto-flash AE.
     */
    public void toggleFlash() {
        flash = !flash;
        updatePreview();
    }

    public boolean isFlashEnabled() { return flash; }

    public boolean isTorchMode() { return torchMode; }

    /**
     * Before open, or on a lens without a flash unit, torch stays off whatever is asked.
     */
    public void setTorchMode(boolean on) {
        Boolean flashAvailable = characteristics == null
                ? null
                : characteristics.get(
                CameraCharacteristics.FLASH_INFO_AVAILABLE);
        torchMode = on
                && Boolean.TRUE.equals(flashAvailable);
        updatePreview();
    }

    public void setPhotoFormat(PhotoFormat requested) {
        PhotoFormat normalized = requested == null
                ? PhotoFormat.JPEG
                : requested;

        // Even when the format is unchanged, extensions are switched off, back to the regular
        // session. Only a real change reopens the camera.
        if (format == normalized) {
            if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF);
            return;
        }

        // Extensions go off because setExtensionMode forces JPEG; reopen rebuilds the readers for
        // the new format, and open may pick a default extension again if the new format is JPEG.
        format = normalized;
        extensionMode = ExtensionMode.OFF;
        reopen();
    }

    public boolean isRecording() { return recording; }

    public float getZoomRatio() { return zoomRatio; }

    public int getExposureCompensation() { return exposureCompensation; }

    public VideoProfile getVideoProfile() { return videoProfile; }

    /**
     * Read-only view, so callers cannot change the stored list.
     */
    public List<HighSpeedProfile> getHighSpeedProfiles() {
        return Collections.unmodifiableList(highSpeedProfiles);
    }

    public boolean isTimeLapseRecording() { return timeLapseRecording; }

    public boolean isSlowMotionRecording() { return slowMotionRecording; }

    public ExtensionMode getExtensionMode() { return extensionMode; }

    public PhotoFormat getPhotoFormat() { return format; }

    public boolean isProMode() { return proMode; }

    public void setAudioZoomEnabled(boolean enabled) {
        audioZoomEnabled = enabled;
        updateRecorderAudioZoom();
    }

    /**
     * 0 when audio zoom is off or before open; otherwise AudioZoomMath maps the current zoom
     * within the lens's zoom range.
     */
    private float audioZoomValue() {
        if (capabilities == null || !audioZoomEnabled) return 0f;
        return AudioZoomMath.fieldDimension(
                zoomRatio,
                capabilities.minZoom,
                capabilities.maxZoom);
    }

    private void updateRecorderAudioZoom() {
        if (videoRecorder != null) {
            videoRecorder.updateAudioZoom(audioZoomValue());
        }
    }

    public int getVideoStabilizationMode() {
        return videoStabilizationMode;
    }

    /**
     * Any mode the lens does not list becomes OFF; before open only OFF is listed, so every other
     * request becomes OFF.
     */
    public void setVideoStabilizationMode(int mode) {
        videoStabilizationMode = getAvailableVideoStabilizationModes().contains(mode)
                ? mode
                : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        updatePreview();
    }

    /**
     * Prefers preview stabilization, then ON, then OFF. Unlike setVideoStabilizationMode it sends
     * no new request; the choice applies to the next video request built.
     */
    public void selectBestVideoStabilization() {
        List<Integer> available = getAvailableVideoStabilizationModes();
        videoStabilizationMode =
                available.contains(
                        CameraMetadata
                                .CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION)
                        ? CameraMetadata
                        .CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
                        : available.contains(
                                CameraMetadata
                                        .CONTROL_VIDEO_STABILIZATION_MODE_ON)
                                ? CameraMetadata
                                .CONTROL_VIDEO_STABILIZATION_MODE_ON
                                : CameraMetadata
                                .CONTROL_VIDEO_STABILIZATION_MODE_OFF;
    }

    /**
     * OFF is always first, followed by each other reported mode once, so a report of OFF, ON, ON
     * gives OFF, ON. No characteristics or a null report gives just OFF.
     */
    public List<Integer> getAvailableVideoStabilizationModes() {
        if (characteristics == null) {
            return Collections.singletonList(
                    CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }

        int[] reported =
                characteristics.get(
                        CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        List<Integer> result =
                new ArrayList<>();
        result.add(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        if (reported != null) {
            for (int mode : reported)
                if (mode != CameraMetadata
                        .CONTROL_VIDEO_STABILIZATION_MODE_OFF
                        && !result.contains(mode))
                    result.add(mode);
        }
        return result;
    }

    public boolean hasCloseFocusAssist() {
        return capabilities != null
                && capabilities.minFocusDistance > 0f
                && capabilities.minZoom < 1f;
    }

    /** Switches to the widest zoom for close-focus shooting. */
    public void enableCloseFocusAssist() {
        // Does nothing on a fixed-focus lens, which reports minFocusDistance 0, or on one that
        // cannot zoom below 1x.
        if (!hasCloseFocusAssist()) return;
        // Leaves extensions (for the regular session) and pro mode before zooming to the widest
        // ratio.
        proMode = false;
        if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF);
        setZoomRatio(capabilities.minZoom);
        updatePreview();
    }

    /**
     * Turning the scanner on clears monitor mode; turning it off does not restore it. Extensions
     * are switched off because the analysis reader only joins the regular session.
     */
    public void setScannerAnalysisEnabled(
            boolean enabled,
            ScannerFrameListener listener) {
        scannerAnalysisEnabled = enabled;
        scannerFrameListener = enabled ? listener : null;
        if (enabled) {
            monitorAnalysisEnabled = false;
            monitorFrameListener = null;
        }
        lastAnalysisNs = 0L;
        extensionMode = ExtensionMode.OFF;
        if (handler != null) {
            // Closing the reader first lets prepareAnalysisReader pick a size for the new target;
            // the rebuild runs on the camera thread and only when a device is open.
            handler.post(() -> {
                closeAnalysisReader();
                if (device != null) createPreviewSession();
            });
        }
    }

    public void setMonitorAnalysisEnabled(
            boolean enabled,
            MonitorFrameListener listener) {
        // Monitor mode cannot start while the scanner is on.
        monitorAnalysisEnabled = enabled && !scannerAnalysisEnabled;
        monitorFrameListener = monitorAnalysisEnabled
                ? listener
                : null;
        lastAnalysisNs = 0L;
        if (handler != null) {
            handler.post(() -> {
                closeAnalysisReader();
                // In extension mode no rebuild happens; the reader joins the next regular session
                // createPreviewSession builds.
                if (device != null
                        && !extensionMode.enabled()) {
                    createPreviewSession();
                }
            });
        }
    }

    private boolean analysisEnabled() {
        return scannerAnalysisEnabled
                || monitorAnalysisEnabled;
    }

    public int getColorTemperatureKelvin() { return colorTemperatureKelvin; }
    public int getColorTint() { return colorTint; }

    /**
     * Before open nothing changes; a lens without a zoom range resets to 1x without sending a
     * request.
     */
    public void setZoomRatio(float requested) {
        if (characteristics == null) return;
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (range == null) { zoomRatio = 1f; return; }
        zoomRatio = CameraMath.clamp(requested, range.getLower(), range.getUpper());
        updatePreview();
        if (extensionMode.enabled()) updateExtensionPreview();
        // updatePreview stays quiet while recording, so the record request is reissued here to
        // carry the new zoom into the running video or time lapse.
        if (recording || timeLapseRecording) {
            try { setRecordingRequest(recordSurface); }
            catch (Exception error) { listener.onError("Recording zoom failed", error); }
        }
        updateRecorderAudioZoom();
    }

    /**
     * Stored as an EV index clamped to the lens range; applyCommon sends it only outside pro mode,
     * and the extension path sends it when the extension lists the key.
     */
    public void setExposureCompensation(int value) {
        if (capabilities == null) return;
        exposureCompensation = CameraMath.clamp(
                value,
                capabilities.exposureCompensation.getLower(),
                capabilities.exposureCompensation.getUpper());
        updatePreview();
        if (extensionMode.enabled()) updateExtensionPreview();
    }

    /**
     * Ignores null and any change while a recording runs.
     */
    public void setVideoProfile(VideoProfile profile) {
        if (profile == null || recording) return;
        videoProfile = profile;
    }

    public void setExtensionMode(ExtensionMode mode) {
        if (mode == null) mode = ExtensionMode.OFF;
        // Extensions and pro mode exclude each other, and an extension always shoots JPEG;
        // switching the extension off later does not restore the earlier format.
        if (proMode && mode.enabled()) proMode = false;
        extensionMode = mode;
        PhotoFormat previous = format;
        if (extensionMode.enabled()) format = PhotoFormat.JPEG;
        // With no device yet only the fields change; sessions are built on the next open.
        if (device == null) return;
        closeSessions();
        // The still reader follows the format in force.
        if (format != previous) configurePhotoReader();
        if (extensionMode.enabled()) createExtensionSession();
        else createPreviewSession();
    }

    /** Pro mode turns extensions off and rebuilds the regular preview session. */
    public void setProMode(boolean enabled) {
        // Pro mode needs manual sensor support; leaving it resets AE priority to AUTO. The session
        // is rebuilt even when nothing changed.
        proMode = enabled && capabilities != null && capabilities.manualSensor;
        if (proMode && extensionMode.enabled()) {
            extensionMode = ExtensionMode.OFF;
        }
        if (!proMode) aePriorityMode = AePriorityMode.AUTO;
        if (device == null) return;
        closeSessions();
        createPreviewSession();
    }

    public void setAePriorityMode(AePriorityMode mode) {
        // Null means AUTO; AUTO leaves pro mode as it is.
        aePriorityMode = mode == null ? AePriorityMode.AUTO : mode;
        // A priority mode turns pro mode on without checking manual sensor support, and leaves
        // extensions for the regular session.
        if (aePriorityMode != AePriorityMode.AUTO) {
            proMode = true;
            if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF);
        }
        updatePreview();
    }

    /**
     * Clamped into the lens ISO range; applyCommon sends it in full manual mode and in ISO
     * priority.
     */
    public void setManualIso(int iso) {
        if (capabilities == null) return;
        manualIso = CameraMath.clamp(
                iso,
                capabilities.isoRange.getLower(),
                capabilities.isoRange.getUpper());
        updatePreview();
    }

    /**
     * Clamped into the lens exposure-time range; applyCommon sends it in full manual mode and in
     * shutter priority.
     */
    public void setManualExposureNs(long exposureNs) {
        if (capabilities == null) return;
        manualExposureNs = Math.max(capabilities.exposureTimeRange.getLower(),
                Math.min(capabilities.exposureTimeRange.getUpper(), exposureNs));
        updatePreview();
    }

    /**
     * Clamped between 0 and the nearest focus in diopters; a minFocusDistance of 10 caps it at 10
     * diopters, a 10 cm focus.
     */
    public void setManualFocusDistance(float diopters) {
        if (capabilities == null) return;
        manualFocusDistance = CameraMath.clamp(diopters, 0f, capabilities.minFocusDistance);
        updatePreview();
    }

    /**
     * AWB lock and manual colour temperature exclude each other; enabling either clears the other.
     */
    public void setAwbLock(boolean enabled) {
        awbLock = enabled;
        if (enabled) manualCctEnabled = false;
        updatePreview();
    }

    /**
     * Manual CCT stays off unless the lens supports it; kelvin is clamped only once capabilities
     * are known, tint always to -50..50.
     */
    public void setManualWhiteBalance(boolean enabled, int kelvin, int tint) {
        manualCctEnabled = enabled && capabilities != null && capabilities.cctWhiteBalance;
        if (capabilities != null) {
            colorTemperatureKelvin = CameraMath.clamp(
                    kelvin,
                    capabilities.colorTemperatureRange.getLower(),
                    capabilities.colorTemperatureRange.getUpper());
        }
        colorTint = CameraMath.clamp(tint, -50, 50);
        if (manualCctEnabled) awbLock = false;
        updatePreview();
    }

    /**
     * Values outside 0..100 are clamped, e.g. 130 becomes 100.
     */
    public void setExtensionStrength(int strengthPercent) {
        extensionStrength = CameraMath.clamp(strengthPercent, 0, 100);
        if (extensionMode.enabled()) updateExtensionPreview();
    }

    /**
     * The audio choice is frozen while a recording runs.
     */
    public void setVideoAudioEnabled(boolean enabled) {
        if (!recording) videoAudioEnabled = enabled;
    }

    public boolean isVideoPaused() {
        return videoRecorder != null && videoRecorder.isPaused();
    }

    /**
     * HLG10 recordings cannot pause; the call reports an error instead. Recorder failures are
     * reported rather than thrown.
     */
    public void toggleVideoPause() {
        if (!recording) return;

        if (hdrVideoRecorder != null) {
            listener.onError(
                    "Pause is unavailable during HLG10 recording",
                    null);
            return;
        }

        if (videoRecorder == null) return;

        try {
            if (videoRecorder.isPaused()) {
                videoRecorder.resume();
            } else {
                videoRecorder.pause();
            }
        } catch (RuntimeException cause) {
            listener.onError(
                    "Unable to pause/resume recording",
                    cause);
        }
    }

    /**
     * Returns at once while a device is open or an open is in flight. Without a ready preview
     * texture it registers SurfaceTextureCallback and returns; without the CAMERA permission it
     * returns silently. Otherwise characteristics and capabilities are queried before openCamera,
     * so setters clamp against the new lens while the open is pending.
     */
    void open() {
        if (device != null || opening) return;
        if (!preview.isAvailable()) {
            preview.setSurfaceTextureListener(new SurfaceTextureCallback(this));
            return;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        int generation = ++cameraGeneration;
        try {
            opening = true;
            if (cameraId == null) cameraId = findCamera();
            characteristics = manager.getCameraCharacteristics(cameraId);
            capabilities = CameraCapabilities.from(characteristics);
            extensions = ExtensionCapabilities.query(manager, cameraId);
            // Pro mode needs manual sensor control, as setProMode requires.
            proMode = proMode && capabilities.manualSensor;
            if (!proMode) aePriorityMode = AePriorityMode.AUTO;
            // Default extension: a plain JPEG, non-pro, extension-off start picks AUTO when
            // supported, else HDR, else stays off.
            if (format == PhotoFormat.JPEG
                    && !proMode
                    && extensionMode == ExtensionMode.OFF) {
                if (isExtensionSupported(ExtensionMode.AUTO)) {
                    extensionMode = ExtensionMode.AUTO;
                } else if (isExtensionSupported(ExtensionMode.HDR)) {
                    extensionMode = ExtensionMode.HDR;
                }
            }
            // Carries the stored settings over into the new lens's ranges; zoom 0.5 on a lens
            // whose range starts at 1.0 becomes 1.0.
            manualIso = CameraMath.clamp(
                    manualIso,
                    capabilities.isoRange.getLower(),
                    capabilities.isoRange.getUpper());
            manualExposureNs = Math.max(capabilities.exposureTimeRange.getLower(),
                    Math.min(capabilities.exposureTimeRange.getUpper(), manualExposureNs));
            manualFocusDistance = CameraMath.clamp(manualFocusDistance, 0f, capabilities.minFocusDistance);
            zoomRatio = CameraMath.clamp(zoomRatio, capabilities.minZoom, capabilities.maxZoom);
            exposureCompensation = CameraMath.clamp(
                    exposureCompensation,
                    capabilities.exposureCompensation.getLower(),
                    capabilities.exposureCompensation.getUpper());
            // The device callback runs on the camera thread and carries this open's generation.
            manager.openCamera(cameraId, new CameraDeviceCallback(this, generation), handler);
        } catch (Exception error) {
            // Any failure, including findCamera finding no camera at all, clears opening so a
            // later open can try again.
            opening = false; listener.onError("Unable to open camera", error);
        }
    }

    /**
     * Retries up to three times with delays of 700, 1400 and 2100 ms, each announced through
     * onError with the attempt count. A retry opens only if no device is open and no open is in
     * flight.
     */
    void scheduleReopen(String reason) {
        if (handler == null || activity.isFinishing()
                || reopenAttempts >= 3) return;
        int attempt = ++reopenAttempts;
        activity.runOnUiThread(() -> listener.onError(
                reason + " \u2022 retry " + attempt + "/3", null));
        handler.postDelayed(() -> {
            if (device == null && !opening) open();
        }, 700L * attempt);
    }

    /**
     * Scores each lens of the wanted facing and returns the highest: +1000 logical multi-camera,
     * +100 backward compatible, +100 per physical camera up to eight, +200 zoom below 0.99x, +100
     * zoom above 1.5x, +20 FULL or LEVEL_3. A logical, backward-compatible lens with three
     * physical cameras, 0.6-10x zoom and FULL level scores 1000+100+300+200+100+20 = 1720. Ties
     * keep the earlier id.
     */
    private String findCamera() {
        try {
            String fallback = null;
            String best = null;
            int bestScore = Integer.MIN_VALUE;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer found = c.get(CameraCharacteristics.LENS_FACING);
                // The first id of any facing is kept as a fallback for when no lens matches.
                if (fallback == null) fallback = id;
                if (found == null || found != facing) continue;
                int score = 0;
                int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (caps != null) {
                    for (int cap : caps) {
                        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                            score += 1_000;
                        }
                        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            score += 100;
                        }
                    }
                }
                // Failure to read physical ids just leaves those points out.
                try {
                    Set<String> physical = c.getPhysicalCameraIds();
                    if (physical != null) score += Math.min(physical.size(), 8) * 100;
                } catch (Throwable ignored) { }
                // Prefer the hardware that advertises both wide and tele reach.
                Range<Float> zoom = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zoom != null) {
                    if (zoom.getLower() < 0.99f) score += 200; // ultra-wide
                    if (zoom.getUpper() > 1.5f) score += 100;  // useful telephoto reach
                }
                Integer level = c.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null
                        && (level == CameraCharacteristics
                        .INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                        || level == CameraCharacteristics
                        .INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                    score += 20;
                }
                if (best == null || score > bestScore) {
                    bestScore = score;
                    best = id;
                }
            }
            // With no lens of the wanted facing the first listed lens is used; an empty id list
            // throws.
            if (best != null) return best;
            if (fallback == null) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera");
            return fallback;
        } catch (Throwable error) {
            // rethrow passes any exception, checked ones included, out unchanged; open catches it.
            throw rethrow(error);
        }
    }

    /** Zoom anchors for the lens: ultra-wide, main and tele ratios, when present. */
    List<Float> zoomPresets() {
        // Needs characteristics from an open lens. Each physical lens's focal length is divided by
        // the physical focal length closest to the logical lens's own, so 2.2, 5.4 and 15.0 mm
        // over 5.4 mm give 0.41, 1.0 and 2.78, which roundZoomAnchor turns into 0.4, 1.0 and 2.8.
        Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        float minZoom = zoomRange == null ? 1f : zoomRange.getLower();
        float maxZoom = zoomRange == null ? 1f : zoomRange.getUpper();
        TreeSet<Float> anchors = new TreeSet<>();
        try {
            float baseFocal = firstFocalLength(characteristics);
            Set<String> physical = characteristics.getPhysicalCameraIds();
            if (physical != null && !physical.isEmpty()) {
                List<Float> focalLengths = new ArrayList<>();
                for (String id : physical) {
                    CameraCharacteristics child = manager.getCameraCharacteristics(id);
                    float focal = firstFocalLength(child);
                    if (focal > 0f) focalLengths.add(focal);
                }
                if (!focalLengths.isEmpty()) {
                    // When the logical lens reports no focal length, the first physical one takes
                    // its place.
                    if (!(baseFocal > 0f)) baseFocal = focalLengths.get(0);
                    float mainFocal = baseFocal;
                    float nearestDelta = Float.MAX_VALUE;
                    for (float focal : focalLengths) {
                        float delta = Math.abs(focal - mainFocal);
                        if (delta < nearestDelta) { nearestDelta = delta; baseFocal = focal; }
                    }
                    for (float focal : focalLengths) {
                        float ratio = focal / baseFocal;
                        // Keep only ratios inside the advertised zoom range.
                        if (ratio >= minZoom - 0.03f && ratio <= maxZoom + 0.03f) {
                            anchors.add(roundZoomAnchor(ratio));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Keep universal fallbacks below if a vendor camera withholds physical metadata.
        }
        // Universal anchors: 1x always, the rounded minimum below 0.95x, 2x when reachable, and 5x
        // only if some anchor already reaches 3.5x. Continuing the example with a 0.4-10x range
        // gives {0.4, 1, 2, 2.8}; nothing reaches 3.5, so no 5x.
        anchors.add(1f);
        if (minZoom < 0.95f) anchors.add(roundZoomAnchor(minZoom));
        if (maxZoom >= 2f) anchors.add(2f);
        if (maxZoom >= 5f && anchors.stream().anyMatch(value -> value >= 3.5f)) {
            anchors.add(5f);
        }
        List<Float> values = new ArrayList<>();
        for (Float value : anchors) {
            float zoom = value;
            // The 0.03 slack keeps anchors that rounding pushed just outside the range, such as
            // 0.6 for a 0.62x minimum.
            if (zoom >= minZoom - 0.03f && zoom <= maxZoom + 0.03f) {
                values.add(value);
            }
        }
        // More than four anchors are cut to minimum, 1x, 2x when reachable and maximum, then
        // sorted: {0.5, 0.6, 1, 2, 3, 5} becomes {0.5, 1, 2, 5}.
        if (values.size() <= 4) return values;
        LinkedHashSet<Float> compact = new LinkedHashSet<>();
        compact.add(values.get(0)); // ultra-wide/min
        compact.add(1f);
        if (maxZoom >= 2f) compact.add(2f);
        compact.add(values.get(values.size() - 1)); // tele/max
        List<Float> result = new ArrayList<>();
        for (Float value : compact) {
            float zoom = value;
            if (zoom >= minZoom - 0.03f && zoom <= maxZoom + 0.03f) {
                result.add(value);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * 0 when the lens lists no focal lengths; callers treat 0 as unknown.
     */
    private float firstFocalLength(CameraCharacteristics characteristics) {
        float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        return focal == null || focal.length == 0 ? 0f : focal[0];
    }

    /** Snaps a ratio to a nearby common anchor, otherwise rounds it to one decimal. */
    private float roundZoomAnchor(float zoom) {
        // Windows are tested in order, so 0.55 snaps to 0.5 though it is also near 0.6; 2.15 snaps
        // to 2, and 3.26 falls through and rounds to 3.3.
        if (Math.abs(zoom - 0.5f) < 0.09f) return 0.5f;
        if (Math.abs(zoom - 0.6f) < 0.09f) return 0.6f;
        if (Math.abs(zoom - 1f) < 0.12f) return 1f;
        if (Math.abs(zoom - 2f) < 0.18f) return 2f;
        if (Math.abs(zoom - 5f) < 0.35f) return 5f;
        return Math.round(zoom * 10f) / 10f;
    }

    /**
     * OFF first, then each supported mode in enum order.
     */
    List<ExtensionMode> availableExtensionModes() {
        List<ExtensionMode> result = new ArrayList<>();
        result.add(ExtensionMode.OFF);
        for (ExtensionMode mode : ExtensionMode.values()) {
            if (mode.enabled() && isExtensionSupported(mode)) result.add(mode);
        }
        return result;
    }

    boolean isExtensionSupported(ExtensionMode mode) {
        // OFF counts as supported; any exception from the extension query counts as unsupported.
        if (!mode.enabled()) return true;
        try {
            CameraExtensionCharacteristics c = manager.getCameraExtensionCharacteristics(cameraId);
            return c.getSupportedExtensions().contains(mode.extension);
        } catch (Throwable ignored) { return false; }
    }

    private int imageFormat() {
        // Maps the photo format to the ImageReader format; other format values use JPEG.
        switch (format) {
            case HEIC: return ImageFormat.HEIC;
            case JPEG_ULTRA_HDR: return ImageFormat.JPEG_R;
            case HEIC_ULTRA_HDR: return ImageFormat.HEIC_ULTRAHDR;
            default: return ImageFormat.JPEG;
        }
    }

    private String mime() {
        // Ultra HDR JPEG keeps image/jpeg and .jpg; both HEIC kinds use image/heic and .heic.
        return format == PhotoFormat.HEIC || format == PhotoFormat.HEIC_ULTRA_HDR
                ? "image/heic" : "image/jpeg";
    }

    private String ext() {
        return format == PhotoFormat.HEIC || format == PhotoFormat.HEIC_ULTRA_HDR ? "heic" : "jpg";
    }

    /**
     * Rebuilds the still reader for the current format at the best still size. If the lens offers
     * no sizes for that format, format itself falls back to JPEG so mime() and ext() stay in step;
     * with no JPEG sizes either it throws. Six buffers exceed the five frames of a Best Shot
     * burst.
     */
    @SuppressWarnings("DEPRECATION")
    void configurePhotoReader() {
        if (imageReader != null) imageReader.close();
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int requested = imageFormat();
        Size[] sizes = map == null
                ? null : map.getOutputSizes(requested);
        if (sizes == null || sizes.length == 0) {
            format = PhotoFormat.JPEG; requested = ImageFormat.JPEG;
            sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        }
        if (sizes == null || sizes.length == 0) throw new IllegalStateException("No still capture size");
        Size size = chooseHighQualityStillSize(sizes);
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), requested, 6);
        // Routes each still: a running Motion Photo parks it, a Best Shot scores it, otherwise it
        // is written to the media store and captureBusy is cleared. Plane 0 holds the whole
        // compressed file.
        imageReader.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireNextImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                if (motionCaptureActive) {
                    pendingMotionJpeg = data;
                    finishMotionIfReady();
                    return;
                }
                if (bestShotActive) {
                    handleBestShotFrame(data);
                } else {
                    Uri uri = writer.writeImage(data, mime(), ext(), format == PhotoFormat.JPEG);
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onSaved(uri, mime()));
                }
            } catch (Exception error) {
                // Failures follow the same routing so the matching capture mode is torn down and
                // captureBusy released.
                captureBusy = false;
                if (bestShotActive) failBestShot("Best Shot processing failed", error);
                else if (motionCaptureActive) failMotion("Motion Photo still capture failed", error);
                else activity.runOnUiThread(() -> listener.onError("Save failed", error));
            }
        }, handler);
    }

    /**
     * Prefer the largest exact 4:3 stream, falling back to the largest stream
     * of any shape when none is 4:3.
     */
    private Size chooseHighQualityStillSize(Size[] sizes) {
        // Given 4000x3000 (12.0 MP, 4:3) and 5000x2812 (14.1 MP, 16:9) it returns 4000x3000. The
        // 0.025 tolerance also accepts 4080x3072, ratio about 1.328; the max(1, ...) guards a zero
        // side.
        Size bestAny = null;
        Size bestExact43 = null;
        long anyArea = -1L;
        long exactArea = -1L;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * size.getHeight();
            if (pixels > anyArea) {
                anyArea = pixels;
                bestAny = size;
            }
            float ratio = (float) Math.max(size.getWidth(), size.getHeight())
                    / Math.max(1, Math.min(size.getWidth(), size.getHeight()));
            if (Math.abs(ratio - 4f / 3f) < 0.025f
                    && pixels > exactArea) {
                exactArea = pixels;
                bestExact43 = size;
            }
        }
        return bestExact43 != null ? bestExact43 : bestAny;
    }

    /**
     * Same rule as chooseHighQualityStillSize for the extension's size list, returning null for a
     * null or empty list.
     */
    private Size chooseBestExtensionStillSize(
            List<Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        Size bestAny = null;
        Size bestExact43 = null;
        long anyArea = -1L;
        long exactArea = -1L;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * size.getHeight();
            if (pixels > anyArea) {
                anyArea = pixels;
                bestAny = size;
            }
            float ratio = (float) Math.max(size.getWidth(), size.getHeight())
                    / Math.max(1, Math.min(size.getWidth(), size.getHeight()));
            if (Math.abs(ratio - 4f / 3f) < 0.025f
                    && pixels > exactArea) {
                exactArea = pixels;
                bestExact43 = size;
            }
        }
        return bestExact43 != null ? bestExact43 : bestAny;
    }

    /**
     * Recreates the RAW reader at the largest RAW_SENSOR size by area, or leaves it null when RAW
     * is unavailable. Its listener parks each image and closes any older parked one, so only the
     * latest frame waits for its capture result.
     */
    @SuppressWarnings({"DEPRECATION", "resource"})
    void configureRawReader() {
        if (rawReader != null) rawReader.close();
        rawReader = null;
        if (!capabilities.raw) return;

        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null
                ? null
                : map.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (sizes == null || sizes.length == 0) return;

        Size size = Collections.max(
                Arrays.asList(sizes),
                Comparator.comparingLong(item ->
                        (long) item.getWidth() * item.getHeight()));
        rawReader = ImageReader.newInstance(
                size.getWidth(),
                size.getHeight(),
                ImageFormat.RAW_SENSOR,
                2);

        rawReader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                image = reader.acquireNextImage();
            } catch (Exception error) {
                listener.onError("RAW acquire failed", error);
            }

            if (pendingRawImage != null) {
                pendingRawImage.close();
            }
            pendingRawImage = image;
            tryFinishRaw();
        }, handler);
    }

    /**
     * Must run before a session is built, since setDefaultBufferSize fixes the stream size the
     * session will use. The Surface is reused unless the view's texture changed; throws while the
     * texture is not ready.
     */
    @SuppressWarnings("ConstantConditions")
    void ensurePreviewSurface() {
        SurfaceTexture texture = preview.getSurfaceTexture();
        if (texture == null) throw new IllegalStateException("Preview unavailable");
        previewSize = choosePreviewSize();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        if (previewSurface == null || previewTexture != texture) {
            releasePreviewSurface();
            previewTexture = texture;
            previewSurface = new Surface(texture);
        }
        configurePreviewTransform();
    }

    /**
     * Like ensurePreviewSurface but with an explicit size; slow motion passes the high-speed size
     * so the preview output matches the recorder's.
     */
    private void ensurePreviewSurface(Size size) {
        SurfaceTexture texture = preview.getSurfaceTexture();
        if (texture == null) throw new IllegalStateException("Preview unavailable");
        previewSize = size != null ? size : choosePreviewSize();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        if (previewSurface == null || previewTexture != texture) {
            releasePreviewSurface();
            previewTexture = texture;
            previewSurface = new Surface(texture);
        }
        configurePreviewTransform();
    }

    /**
     * 1920x1080 when the lens publishes no stream map or no SurfaceTexture sizes.
     */
    private Size choosePreviewSize() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        return sizes == null || sizes.length == 0
                ? new Size(1920, 1080)
                : chooseClosestSize(Arrays.asList(sizes));
    }

    /**
     * Scores each size as aspect error times 1,000,000 plus the pixel-count gap to 1920x1080
     * divided by 16, and keeps the lowest, skipping sizes with a side over 2560. For a 4:3 target,
     * 1440x1080 scores 518,400/16 = 32,400, 1920x1440 scores 43,200 and 1920x1080 about 444,444,
     * so 1440x1080 wins. If every size is skipped the first is returned.
     */
    private Size chooseClosestSize(List<Size> sizes) {
        final float target = previewTargetRatio;
        Size best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Size size : sizes) {
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            if (longSide > 2560 || shortSide <= 0) continue;

            double ratioDistance =
                    Math.abs(
                            (float) longSide / shortSide
                                    - target)
                            * 1_000_000d;

            double pixelDistance =
                    Math.abs(
                            (long) size.getWidth()
                                    * size.getHeight()
                                    - 1_920L * 1_080L)
                            / 16d;

            double distance =
                    ratioDistance + pixelDistance;

            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * Builds a centre-crop matrix on the UI thread. The buffer rectangle is swapped on 90/270 so
     * its sides line up with the view, the scale is the larger view/buffer ratio so the image
     * covers the view, then the display rotation is undone and front lenses are mirrored. Skipped
     * until the view has a size.
     */
    void configurePreviewTransform() {
        if (previewSize == null || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        activity.runOnUiThread(() -> {
            int viewW = preview.getWidth();
            int viewH = preview.getHeight();
            int rotation = activity.getDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF view = new RectF(0, 0, viewW, viewH);
            RectF buffer;
            if (rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270) {
                buffer = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            } else {
                buffer = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
            }
            float centerX = view.centerX();
            float centerY = view.centerY();
            buffer.offset(centerX - buffer.centerX(), centerY - buffer.centerY());
            matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.CENTER);
            // A 1080x2400 view with a 1440x1080 buffer gives max(2400/1080, 1080/1440) = max(2.22,
            // 0.75) = 2.22.
            float scale = Math.max(
                    (float) viewH / buffer.height(),
                    (float) viewW / buffer.width());
            matrix.postScale(scale, scale, centerX, centerY);
            if (rotation == Surface.ROTATION_90) {
                matrix.postRotate(-90, centerX, centerY);
            } else if (rotation == Surface.ROTATION_270) {
                matrix.postRotate(90, centerX, centerY);
            } else if (rotation == Surface.ROTATION_180) {
                matrix.postRotate(180, centerX, centerY);
            }
            if (Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT)) {
                matrix.postScale(-1f, 1f, centerX, centerY);
            }
            preview.setTransform(matrix);
        });
    }

    /**
     * Builds the regular session: preview, the analysis reader when analysis is on, and the still
     * reader unless the scanner runs. Returns while no device or still reader exists; errors go to
     * the listener instead of up.
     */
    void createPreviewSession() {
        if (device == null || imageReader == null) return;
        ensurePreviewSurface();
        closeSessions();
        // closeSessions has already bumped the generation; this second bump is the value
        // PreviewSessionCallback keeps for this session.
        final int generation = ++sessionGeneration;
        try {
            List<Surface> outputs = new ArrayList<>();
            outputs.add(previewSurface);
            if (analysisEnabled()) {
                prepareAnalysisReader();
                if (analysisReader != null) {
                    outputs.add(analysisReader.getSurface());
                }
            }
            if (!scannerAnalysisEnabled) {
                outputs.add(imageReader.getSurface());
            }
            device.createCaptureSession(outputs, new PreviewSessionCallback(this, generation), handler);
        } catch (Exception error) { listener.onError("Preview setup failed", error); }
    }

    /**
     * Keeps an existing reader, so callers close it first to change size. Picks the YUV size
     * within 1280 on each side whose area is closest to the mode's target, e.g. 640x480 exactly
     * for the scanner; if every size is too big the first listed one is used.
     */
    private void prepareAnalysisReader() {
        if (analysisReader != null) return;
        StreamConfigurationMap map = characteristics == null
                ? null
                : characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null
                ? null
                : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) return;
        long target = scannerAnalysisEnabled
                ? ANALYSIS_TARGET_PIXELS
                : MONITOR_ANALYSIS_TARGET_PIXELS;
        Size best = sizes[0];
        long bestDelta = Long.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() > ANALYSIS_MAX_DIMENSION
                    || size.getHeight() > ANALYSIS_MAX_DIMENSION) {
                continue;
            }
            long delta = Math.abs(
                    (long) size.getWidth() * size.getHeight() - target);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = size;
            }
        }
        analysisReader = ImageReader.newInstance(
                best.getWidth(),
                best.getHeight(),
                ImageFormat.YUV_420_888,
                2);
        // acquireLatestImage discards queued frames, so only the newest is seen; throttled frames
        // are still closed in finally.
        analysisReader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                // Frames arriving after analysis is switched off are closed without delivery.
                if (image == null || !analysisEnabled()) return;
                long now = SystemClock.elapsedRealtimeNanos();
                long gap = scannerAnalysisEnabled
                        ? ANALYSIS_MIN_FRAME_GAP_NS
                        : MONITOR_ANALYSIS_MIN_FRAME_GAP_NS;
                // With the scanner, a frame 100 ms after the last delivered one is dropped and one
                // 130 ms after goes through.
                if (lastAnalysisNs != 0L && now - lastAnalysisNs < gap) return;
                lastAnalysisNs = now;
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                byte[] y = new byte[width * height];
                // A packed plane is copied in one bulk get, at most as many bytes as the buffer
                // holds.
                if (pixelStride == 1 && rowStride == width) {
                    buffer.get(y, 0, Math.min(y.length, buffer.remaining()));
                } else {
                    // Otherwise each pixel is read by absolute index: with width 640, rowStride
                    // 704 and pixelStride 1, row r starts at start + 704r and 64 padding bytes per
                    // row are skipped.
                    int start = buffer.position();
                    for (int row = 0; row < height; row++) {
                        int rowStart = start + row * rowStride;
                        for (int column = 0; column < width; column++) {
                            y[row * width + column] =
                                    buffer.get(
                                            rowStart + column * pixelStride);
                        }
                    }
                }
                // Scanner delivery takes precedence over monitor delivery when both flags are set.
                if (scannerAnalysisEnabled && scannerFrameListener != null) {
                    scannerFrameListener.onScannerFrame(y, width, height);
                } else if (monitorAnalysisEnabled
                        && monitorFrameListener != null) {
                    monitorFrameListener.onMonitorFrame(y, width, height);
                }
            } catch (Throwable ignored) {
                // Optional assist frame; the main pipeline must not fail.
            } finally {
                if (image != null) image.close();
            }
        }, analysisHandler != null ? analysisHandler : handler);
    }

    void closeAnalysisReader() {
        if (analysisReader != null) {
            analysisReader.close();
            analysisReader = null;
        }
    }

    /**
     * Builds the extension session, or switches the extension off and falls back to the regular
     * session when the extension offers no preview or capture size or setup fails. The preview
     * size comes from the extension's own SurfaceTexture sizes and overrides the one
     * ensurePreviewSurface just set.
     */
    void createExtensionSession() {
        if (device == null || !extensionMode.enabled()) return;
        ensurePreviewSurface();
        closeSessions();
        final int generation = ++sessionGeneration;
        try {
            CameraExtensionCharacteristics extensionCharacteristics =
                    manager.getCameraExtensionCharacteristics(cameraId);
            List<Size> sizes =
                    extensionCharacteristics.getExtensionSupportedSizes(
                            extensionMode.extension,
                            SurfaceTexture.class);

            if (sizes.isEmpty()) {
                extensionMode = ExtensionMode.OFF;
                createPreviewSession();
                return;
            }

            previewSize = chooseClosestSize(sizes);
            if (previewTexture != null) {
                previewTexture.setDefaultBufferSize(
                        previewSize.getWidth(),
                        previewSize.getHeight());
            }
            configurePreviewTransform();

            List<Size> captureSizes =
                    Collections.emptyList();
            // Stills prefer JPEG_R when the extension offers sizes for it, otherwise plain JPEG.
            extensionOutputFormat = ImageFormat.JPEG;

            try {
                captureSizes =
                        extensionCharacteristics
                                .getExtensionSupportedSizes(
                                        extensionMode.extension,
                                        ImageFormat.JPEG_R);

                if (captureSizes != null
                        && !captureSizes.isEmpty()) {
                    extensionOutputFormat =
                            ImageFormat.JPEG_R;
                }
            } catch (Throwable ignored) {
                // JPEG_R is optional; plain JPEG is tried below.
            }

            if (captureSizes == null
                    || captureSizes.isEmpty()) {
                captureSizes =
                        extensionCharacteristics
                                .getExtensionSupportedSizes(
                                        extensionMode.extension,
                                        ImageFormat.JPEG);
                extensionOutputFormat =
                        ImageFormat.JPEG;
            }

            // Without JPEG_R or JPEG capture sizes the extension cannot shoot stills, so the
            // regular session takes over.
            if (captureSizes.isEmpty()) {
                extensionMode = ExtensionMode.OFF;
                createPreviewSession();
                return;
            }

            Size capture =
                    chooseBestExtensionStillSize(captureSizes);
            if (capture == null) {
                extensionMode = ExtensionMode.OFF;
                createPreviewSession();
                return;
            }

            if (extensionReader != null) {
                extensionReader.close();
            }
            extensionReader =
                    ImageReader.newInstance(
                            capture.getWidth(),
                            capture.getHeight(),
                            extensionOutputFormat,
                            2);

            // Saves every extension still as image/jpeg with .jpg, JPEG_R included, and frees
            // captureBusy on success or failure.
            extensionReader.setOnImageAvailableListener(reader -> {
                        try (Image image = reader.acquireNextImage()) {
                            ByteBuffer buffer =
                                    image.getPlanes()[0]
                                            .getBuffer();
                            byte[] data =
                                    new byte[buffer.remaining()];
                            buffer.get(data);

                            Uri uri =
                                    writer.writeImage(
                                            data,
                                            "image/jpeg",
                                            "jpg",
                                            extensionOutputFormat
                                                    == ImageFormat.JPEG);

                            captureBusy = false;
                            activity.runOnUiThread(() ->
                                    listener.onSaved(
                                            uri,
                                            "image/jpeg"));
                        } catch (Exception error) {
                            captureBusy = false;
                            activity.runOnUiThread(() ->
                                    listener.onError(
                                            "Extension save failed",
                                            error));
                        }
                    }, handler);

            // Only preview and still outputs; a postview reader, if any, is attached separately
            // below.
            List<OutputConfiguration>
                    outputs = new ArrayList<>();
            outputs.add(
                    new OutputConfiguration(previewSurface));
            outputs.add(
                    new OutputConfiguration(
                            extensionReader.getSurface()));

            ExtensionSessionConfiguration configuration =
                    new ExtensionSessionConfiguration(
                            extensionMode.extension,
                            outputs,
                            executor,
                            new ExtensionSessionCallback(this, generation));

            // When the extension supports postview, the largest JPEG postview size for the chosen
            // capture size feeds a reader whose frames go to the listener as bytes. Any failure
            // here closes that reader and the session is created without postview.
            try {
                if (extensionCharacteristics.isPostviewAvailable(
                        extensionMode.extension)) {
                    List<Size>
                            postviewSizes =
                            extensionCharacteristics
                                    .getPostviewSupportedSizes(
                                            extensionMode.extension,
                                            capture,
                                            ImageFormat.JPEG);

                    if (postviewSizes != null
                            && !postviewSizes.isEmpty()) {
                        Size postview =
                                Collections.max(
                                        postviewSizes,
                                        Comparator
                                                .comparingLong(size ->
                                                        (long) size.getWidth()
                                                                * size.getHeight()));

                        if (extensionPostviewReader
                                != null) {
                            extensionPostviewReader
                                    .close();
                        }
                        extensionPostviewReader =
                                ImageReader
                                        .newInstance(
                                                postview.getWidth(),
                                                postview.getHeight(),
                                                ImageFormat.JPEG,
                                                2);

                        extensionPostviewReader
                                .setOnImageAvailableListener(
                                        reader -> {
                                            try (Image image = reader
                                                    .acquireLatestImage()) {
                                                if (image == null)
                                                    return;

                                                ByteBuffer buffer =
                                                        image.getPlanes()[0]
                                                                .getBuffer();
                                                byte[] bytes =
                                                        new byte[buffer
                                                                .remaining()];
                                                buffer.get(bytes);
                                                activity.runOnUiThread(() ->
                                                        listener.onExtensionPostview(
                                                                bytes));
                                            } catch (Throwable ignored) {
                                                // A missed postview frame is not an error.
                                            }
                                        },
                                        handler);

                        configuration.setPostviewOutputConfiguration(new OutputConfiguration(
                                        extensionPostviewReader.getSurface()));
                    }
                }
            } catch (Throwable ignored) {
                // Postview is optional; tear down only its stale helper.
                if (extensionPostviewReader != null) {
                    extensionPostviewReader.close();
                    extensionPostviewReader = null;
                }
            }

            // The result arrives on ExtensionSessionCallback through the executor, tagged with
            // this session's generation.
            device.createExtensionSession(configuration);
        } catch (Exception error) {
            // Any setup failure turns the extension off, reports it and falls back to the regular
            // session.
            extensionMode = ExtensionMode.OFF;
            listener.onError(
                    "Unable to start camera extension",
                    error);
            createPreviewSession();
        }
    }

    /**
     * Copies the shared controls into a request: AF, exposure, flash or torch, white balance,
     * zoom, and for video the fps range and stabilization. Pro mode applies only to still and
     * preview requests; video requests keep continuous-video AF and automatic exposure.
     */
    @SuppressWarnings("resource")
    void applyCommon(CaptureRequest.Builder builder, boolean forVideo) {
        builder.set(CaptureRequest.CONTROL_AF_MODE,
                forVideo ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                        : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        if (proMode && !forVideo && capabilities != null && capabilities.manualSensor) {
            // Pro mode replaces autofocus with the manual focus distance.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocusDistance);
            // With a priority mode AE stays on and fixes either ISO or shutter while adjusting the
            // other; without one AE is off and both come from the manual values.
            if (aePriorityMode != AePriorityMode.AUTO) {
                builder.set(CaptureRequest.CONTROL_MODE,
                        CaptureRequest.CONTROL_MODE_AUTO);
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                if (aePriorityMode == AePriorityMode.ISO_PRIORITY) {
                    builder.set(
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE,
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY);
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY,
                            manualIso);
                } else {
                    builder.set(
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE,
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_EXPOSURE_TIME_PRIORITY);
                    builder.set(
                            CaptureRequest.SENSOR_EXPOSURE_TIME,
                            manualExposureNs);
                }
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_OFF);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualExposureNs);
            }
        } else {
            // Torch overrides the flash toggle; exposure compensation is sent either way.
            if (torchMode) {
                builder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, flash
                        ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                        : CaptureRequest.CONTROL_AE_MODE_ON);
            }
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    exposureCompensation);
        }

        // Manual colour temperature wins over AWB lock; the lock is sent only when the lens
        // supports it.
        if (manualCctEnabled && capabilities != null && capabilities.cctWhiteBalance) {
            builder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_OFF);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_MODE_CCT);
            builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE,
                    colorTemperatureKelvin);
            builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TINT,
                    colorTint);
        } else if (Boolean.TRUE.equals(
                characteristics.get(
                        CameraCharacteristics
                                .CONTROL_AWB_LOCK_AVAILABLE))) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, awbLock);
        }

        // Set inside try so a failure here does not abort the rest of the request.
        try {
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        } catch (Throwable ignored) { }

        // Among the fps ranges containing the profile's rate, picks the lowest upper bound, then
        // the highest lower bound. For 30 fps with [15,30], [30,30], [7,60] and [24,30], [30,30]
        // wins. If none contains the rate, the template's range stays.
        if (forVideo && videoProfile != null) {
            Range<Integer>[] ranges = characteristics.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            Range<Integer> selected = null;
            if (ranges != null) {
                for (Range<Integer> range : ranges) {
                    if (!range.contains(videoProfile.fps)) continue;

                    if (selected == null
                            || range.getUpper()
                            < selected.getUpper()
                            || range.getUpper()
                            .equals(selected.getUpper())
                            && range.getLower()
                            > selected.getLower()) {
                        selected = range;
                    }
                }
            }

            if (selected != null) {
                builder.set(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        selected);
            }
        }

        // Stabilization goes only on video requests and only when the lens lists the stored mode.
        if (forVideo
                && characteristics != null
                && getAvailableVideoStabilizationModes()
                .contains(videoStabilizationMode)) {
            builder.set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    videoStabilizationMode);
        }
    }

    private static boolean containsMode(
            int[] supported,
            int desired) {
        // False for a null list.
        if (supported == null) return false;
        for (int value : supported) {
            if (value == desired) return true;
        }
        return false;
    }

    /**
     * Asks for the best still processing: JPEG quality 100, zero shutter lag, and high-quality
     * noise reduction, edge and aberration modes plus optical stabilization where the lens lists
     * them. Each key sits in its own try so one failure does not skip the rest; nothing is set
     * before open.
     */
    void applyStillQuality(CaptureRequest.Builder builder) {
        if (characteristics == null) return;
        try {
            builder.set(
                    CaptureRequest.JPEG_QUALITY,
                    (byte) 100);
        } catch (Throwable ignored) {}

        try {
            builder.set(
                    CaptureRequest.CONTROL_ENABLE_ZSL,
                    Boolean.TRUE);
        } catch (Throwable ignored) {}

        try {
            int[] noiseModes =
                    characteristics.get(
                            CameraCharacteristics
                                    .NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
            if (containsMode(
                    noiseModes,
                    CaptureRequest
                            .NOISE_REDUCTION_MODE_HIGH_QUALITY)) {
                builder.set(
                        CaptureRequest
                                .NOISE_REDUCTION_MODE,
                        CaptureRequest
                                .NOISE_REDUCTION_MODE_HIGH_QUALITY);
            }
        } catch (Throwable ignored) {}

        try {
            int[] edgeModes =
                    characteristics.get(
                            CameraCharacteristics
                                    .EDGE_AVAILABLE_EDGE_MODES);
            if (containsMode(
                    edgeModes,
                    CaptureRequest
                            .EDGE_MODE_HIGH_QUALITY)) {
                builder.set(
                        CaptureRequest.EDGE_MODE,
                        CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            }
        } catch (Throwable ignored) {}

        try {
            int[] aberrationModes =
                    characteristics.get(
                            CameraCharacteristics
                                    .COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
            if (containsMode(
                    aberrationModes,
                    CaptureRequest
                            .COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY)) {
                builder.set(
                        CaptureRequest
                                .COLOR_CORRECTION_ABERRATION_MODE,
                        CaptureRequest
                                .COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            }
        } catch (Throwable ignored) {}

        try {
            int[] oisModes =
                    characteristics.get(
                            CameraCharacteristics
                                    .LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (containsMode(
                    oisModes,
                    CaptureRequest
                            .LENS_OPTICAL_STABILIZATION_MODE_ON)) {
                builder.set(
                        CaptureRequest
                                .LENS_OPTICAL_STABILIZATION_MODE,
                        CaptureRequest
                                .LENS_OPTICAL_STABILIZATION_MODE_ON);
            }
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("resource")
    void updatePreview() {
        // No repeating request is sent while recording (video, time lapse, slow motion or a
        // Motion Photo clip), in extension mode, or before a session exists.
        if (device == null || recording || timeLapseRecording
                || slowMotionRecording || motionCaptureActive
                || extensionMode.enabled()
                || session == null) return;
        // The repeating request targets the preview and, when present, the analysis reader, but
        // not the still reader; NightModeCaptureCallback receives its results.
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            if (analysisEnabled()) {
                if (analysisReader != null) {
                    builder.addTarget(analysisReader.getSurface());
                }
            }
            applyCommon(builder, false);
            session.setRepeatingRequest(builder.build(), new NightModeCaptureCallback(this), handler);
        } catch (Exception error) { listener.onError("Preview request failed", error); }
    }

    /**
     * The repeating request of a video, HLG10 or time lapse recording: the record template, the
     * preview and recorder targets, and the common controls.
     */
    void setRecordingRequest(Surface record) throws CameraAccessException {
        // Remembers the record surface so a zoom change can rebuild this request; failures
        // propagate to the caller.
        recordSurface = record;
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        builder.addTarget(previewSurface);
        builder.addTarget(record);
        applyCommon(builder, true);
        session.setRepeatingRequest(builder.build(), null, handler);
    }

    /**
     * Acts only once the extension session exists; failures go to the listener.
     */
    void updateExtensionPreview() {
        if (device == null || extensionSession == null) return;
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            applyExtensionControls(builder);
            extensionSession.setRepeatingRequest(builder.build(), executor,
                    new ExtensionNightModeCaptureCallback(this));
        } catch (Exception error) { listener.onError("Extension preview failed", error); }
    }

    @SuppressWarnings("resource")
    private void applyExtensionControls(CaptureRequest.Builder builder) {
        try {
            CameraExtensionCharacteristics c =
                    manager.getCameraExtensionCharacteristics(cameraId);
            Set<CaptureRequest.Key> keys =
                    c.getAvailableCaptureRequestKeys(extensionMode.extension);
            if (keys.contains(CaptureRequest.CONTROL_ZOOM_RATIO)) {
                float requested = zoomRatio;
                try {
                    Range<Float> range = c.get(extensionMode.extension,
                            CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    if (range != null) {
                        requested = CameraMath.clamp(requested,
                                range.getLower(), range.getUpper());
                    }
                } catch (Throwable ignored) { }
                builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, requested);
            }
            if (keys.contains(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            }
            if (keys.contains(CaptureRequest.JPEG_QUALITY)) {
                builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            }
            if (keys.contains(CaptureRequest.EXTENSION_STRENGTH)) {
                builder.set(CaptureRequest.EXTENSION_STRENGTH, extensionStrength);
            }
            if (keys.contains(CaptureRequest.JPEG_ORIENTATION)) {
                Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                boolean front = Objects.equals(
                        characteristics.get(CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_FRONT);
                builder.set(CaptureRequest.JPEG_ORIENTATION,
                        OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                                sensor != null ? sensor : 0, front));
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Tap-to-focus for the regular session; skipped in extension and pro mode and on lenses
     * without AF regions. PreviewCoordinateMapper turns the view tap into normalised sensor
     * coordinates, which are scaled into the active array.
     */
    public void focusAt(float x, float y) {
        if (device == null
                || session == null
                || characteristics == null
                || extensionMode.enabled()
                || proMode) return;

        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (active == null || maxAf == null || maxAf <= 0) return;

        Integer sensorOrientation = characteristics.get(
                CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front =
                Objects.equals(
                        characteristics.get(
                                CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_FRONT);
        int displayRotation =
                OrientationUtil.displayRotationDegrees(
                        activity.getDisplay().getRotation());

        float[] normalized =
                PreviewCoordinateMapper.map(
                        x,
                        y,
                        preview.getWidth(),
                        preview.getHeight(),
                        previewSize.getWidth(),
                        previewSize.getHeight(),
                        displayRotation,
                        sensorOrientation != null
                                ? sensorOrientation
                                : 0,
                        front);

        int centerX =
                active.left
                        + Math.round(
                        normalized[0]
                                * active.width());

        int centerY =
                active.top
                        + Math.round(
                        normalized[1]
                                * active.height());

        // Half-side of the metering square: a twentieth of the array's short side, at least 40. A
        // 4000x3000 array gives 150, so a centre tap at (2000, 1500) yields Rect(1850, 1350, 2150,
        // 1650), clipped to the array.
        int size =
                Math.max(
                        40,
                        Math.min(
                                active.width(),
                                active.height())
                                / 20);

        Rect region = new Rect(
                Math.max(
                        active.left,
                        centerX - size),
                Math.max(
                        active.top,
                        centerY - size),
                Math.min(
                        active.right,
                        centerX + size),
                Math.min(
                        active.bottom,
                        centerY + size));

        // One capture with AF trigger START and matching AF and AE regions; the repeating request
        // is left unchanged, and FocusCaptureCallback receives the result.
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            applyCommon(builder, false);
            builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(
                    CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[]{
                            new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)
                    });
            builder.set(
                    CaptureRequest.CONTROL_AE_REGIONS,
                    new MeteringRectangle[]{
                            new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX)
                    });
            builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), new FocusCaptureCallback(this), handler);
        } catch (Exception error) { listener.onError("Focus failed", error); }
    }

    /**
     * captureBusy is set before the extension branch so extension stills are serialised too; the
     * still reader's listener clears it after saving. Without a session the flag is released at
     * once.
     */
    public void capturePhoto() {
        if (device == null || captureBusy) return;
        captureBusy = true;
        if (extensionMode.enabled()) { captureExtensionPhoto(); return; }
        if (session == null) { captureBusy = false; return; }
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            applyCommon(builder, false);
            applyStillQuality(builder);
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            builder.set(CaptureRequest.JPEG_ORIENTATION,
                    OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                            sensor == null ? 0 : sensor, front));
            session.capture(builder.build(), new CaptureFailureCallback(this), handler);
        } catch (Exception error) { captureBusy = false; listener.onError("Capture failed", error); }
    }

    /**
     * Capture a five-frame burst, score every returned frame and persist only
     * the highest-scoring image.
     */
    public void captureBestShot() {
        // Needs plain JPEG. Arms a six-second timeout, then sends five still requests as one
        // burst; each JPEG reaches handleBestShotFrame through the still reader and only the
        // highest-scoring one is saved. Only the extension field changes here; the running session
        // is not rebuilt.
        if (device == null || session == null || captureBusy) return;
        if (format != PhotoFormat.JPEG) {
            listener.onError("Best Shot requires Standard JPEG mode", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        bestShotActive = true;
        // Must equal the number of requests built in the burst loop below, since the burst
        // finishes when this reaches zero.
        bestShotRemaining = 5;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        if (bestShotTimeout != null) {
            handler.removeCallbacks(bestShotTimeout);
        }
        bestShotTimeout = () -> {
            if (bestShotActive) {
                failBestShot("Best Shot timed out", null);
            }
        };
        handler.postDelayed(bestShotTimeout, 6000L);
        try {
            List<CaptureRequest> requests =
                    new ArrayList<>(5);
            for (int i = 0;
                 i < 5;
                 i++) {
                CaptureRequest.Builder request =
                        device.createCaptureRequest(
                                CameraDevice
                                        .TEMPLATE_STILL_CAPTURE);
                request.addTarget(
                        imageReader.getSurface());
                applyCommon(request, false);
                applyStillQuality(request);
                try {
                    request.set(
                            CaptureRequest
                                    .CONTROL_ENABLE_ZSL,
                            Boolean.TRUE);
                } catch (Throwable ignored) {}
                Integer sensor =
                        characteristics.get(
                                CameraCharacteristics
                                        .SENSOR_ORIENTATION);
                boolean front =
                        Objects.equals(
                                characteristics.get(
                                        CameraCharacteristics
                                                .LENS_FACING),
                                CameraCharacteristics
                                        .LENS_FACING_FRONT);
                request.set(
                        CaptureRequest.JPEG_ORIENTATION,
                        OrientationUtil
                                .jpegOrientation(
                                        activity
                                                .getDisplay()
                                                .getRotation(),
                                        sensor == null
                                                ? 0
                                                : sensor,
                                        front));
                requests.add(request.build());
            }
            session.captureBurst(
                    requests,
                    new BestShotCaptureCallback(this),
                    handler);
        } catch (Exception error) {
            failBestShot("Best Shot capture failed", error);
        }
    }

    /**
     * Scores on the Best Shot thread, then applies the score on the camera thread so the running
     * best and the count change in one place. Only a strictly higher score replaces the best, so
     * ties keep the earlier frame. Without a worker thread the frame counts as failed.
     */
    private void handleBestShotFrame(byte[] jpeg) {
        if (!bestShotActive) return;
        Handler worker = bestShotHandler;
        if (worker == null) {
            handleBestShotFailureFrame();
            return;
        }
        worker.post(() -> {
            double score = BestShotSelector.scoreJpeg(jpeg);
            Handler main = handler;
            if (main == null) return;
            main.post(() -> {
                if (!bestShotActive) return;
                if (bestShotBestJpeg == null
                        || score > bestShotBestScore) {
                    bestShotBestJpeg = jpeg;
                    bestShotBestScore = score;
                }
                bestShotRemaining--;
                finishBestShotIfComplete();
            });
        });
    }

    /**
     * Counts a frame that yielded no JPEG, so the burst can still reach zero and finish.
     */
    void handleBestShotFailureFrame() {
        if (!bestShotActive) return;
        bestShotRemaining--;
        finishBestShotIfComplete();
    }

    /**
     * Runs once every frame is counted: cancels the timeout, resets the Best Shot state and frees
     * captureBusy before saving the winner, or reports an error when every frame failed.
     */
    private void finishBestShotIfComplete() {
        if (!bestShotActive || bestShotRemaining > 0) return;
        if (bestShotTimeout != null) {
            handler.removeCallbacks(bestShotTimeout);
        }
        bestShotTimeout = null;
        byte[] winner = bestShotBestJpeg;
        bestShotActive = false;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        captureBusy = false;
        if (winner == null) {
            activity.runOnUiThread(() -> listener.onError("Best Shot produced no usable frame", null));
            return;
        }
        try {
            Uri uri = writer.writeImage(winner, "image/jpeg", "jpg", true);
            activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
        } catch (Exception error) {
            activity.runOnUiThread(() -> listener.onError("Best Shot save failed", error));
        }
    }

    /**
     * Resets all Best Shot state and frees captureBusy; used by the timeout, a failed burst
     * request and still-reader processing errors.
     */
    void failBestShot(String message, Throwable error) {
        if (bestShotTimeout != null && handler != null) {
            handler.removeCallbacks(bestShotTimeout);
        }
        bestShotTimeout = null;
        bestShotActive = false;
        bestShotRemaining = 0;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        captureBusy = false;
        activity.runOnUiThread(() -> listener.onError(message, error));
    }

    /**
     * Single manual still: AE off, clamped exposure, ISO from pro mode or the lens minimum raised
     * to at least 100, and a frame duration just longer than the exposure. Completion runs through
     * LongExposureCaptureCallback and the still reader.
     */
    public void captureLongExposure(long exposureNs) {
        if (device == null
                || session == null
                || captureBusy
                || capabilities == null
                || !capabilities.manualSensor) {
            listener.onError("Long Exposure requires manual sensor capability", null);
            return;
        }
        if (format != PhotoFormat.JPEG) {
            listener.onError("Long Exposure requires Standard JPEG mode", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        try {
            long exposure = LongExposureMath.clampExposure(
                    exposureNs,
                    capabilities.exposureTimeRange.getLower(),
                    capabilities.exposureTimeRange.getUpper());
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            applyCommon(builder, false);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
            // Outside pro mode with an ISO range of 50-3200 this gives max(50, 100) = 100.
            int iso = CameraMath.clamp(
                    proMode ? manualIso : Math.max(
                            capabilities.isoRange.getLower(), 100),
                    capabilities.isoRange.getLower(),
                    capabilities.isoRange.getUpper());
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            Long frameLimit = characteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
            if (frameLimit != null) {
                // Frame duration is exposure plus 5 ms, capped at the sensor maximum: a 2 s
                // exposure with a 3 s limit gets 2.005 s. The max() keeps the exposure itself if
                // adding 5 ms overflows.
                builder.set(CaptureRequest.SENSOR_FRAME_DURATION, Math.min(frameLimit, Math.max(exposure, exposure + 5_000_000L)));
            }
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING), CameraCharacteristics.LENS_FACING_FRONT);
            builder.set(CaptureRequest.JPEG_ORIENTATION,
                    OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                            sensor == null ? 0 : sensor, front));
            session.capture(builder.build(), new LongExposureCaptureCallback(this), handler);
        } catch (Exception error) { captureBusy = false; listener.onError("Long Exposure capture failed", error); }
    }

    /**
     * Reports progress 0 with a latency estimate before capturing. The estimate is the session's
     * realtime capture plus processing latency; failing that, the upper end of the estimated range
     * for the current still size and format; failing both, -1.
     */
    @SuppressWarnings("resource")
    private void captureExtensionPhoto() {
        if (extensionSession == null || extensionReader == null) {
            captureBusy = false;
            return;
        }

        try {
            CaptureRequest.Builder builder =
                    device.createCaptureRequest(
                            CameraDevice.TEMPLATE_STILL_CAPTURE);

            builder.addTarget(extensionReader.getSurface());

            if (extensionPostviewReader != null) {
                builder.addTarget(
                        extensionPostviewReader.getSurface());
            }

            applyExtensionControls(builder);

            long latencyMs = -1L;

            try {
                CameraExtensionSession.StillCaptureLatency realtime =
                        extensionSession
                                .getRealtimeStillCaptureLatency();

                if (realtime != null) {
                    latencyMs =
                            Math.max(
                                    0L,
                                    realtime.getCaptureLatency()
                                            + realtime.getProcessingLatency());
                }
            } catch (Throwable ignored) {}

            if (latencyMs < 0L) {
                try {
                    CameraExtensionCharacteristics
                            extensionCharacteristics =
                            manager.getCameraExtensionCharacteristics(
                                    cameraId);

                    Range<Long> range =
                            extensionCharacteristics
                                    .getEstimatedCaptureLatencyRangeMillis(
                                            extensionMode.extension,
                                            new Size(
                                                    extensionReader.getWidth(),
                                                    extensionReader.getHeight()),
                                            extensionOutputFormat);

                    if (range != null) {
                        latencyMs = range.getUpper();
                    }
                } catch (Throwable ignored) {}
            }

            long reportedLatency = latencyMs;

            activity.runOnUiThread(() -> listener.onExtensionProgress(
                    0,
                    reportedLatency));

            // ExtensionProgressCallback receives the same latency estimate that was just reported.
            extensionSession.capture(
                    builder.build(),
                    executor,
                    new ExtensionProgressCallback(this, reportedLatency));
        } catch (Exception error) {
            captureBusy = false;
            listener.onError("Extension capture failed", error);
        }
    }

    /**
     * Builds a one-output session holding only a maximum-resolution JPEG reader, so the preview
     * stops until the reader's listener, or a failure, rebuilds the regular session. The reader
     * and its listener exist before the session is requested.
     */
    @SuppressWarnings({"resource", "DEPRECATION"})
    public void captureMaximumResolution() {
        if (captureBusy
                || device == null
                || characteristics == null
                || capabilities == null
                || !capabilities.maximumResolution) {
            listener.onError("Maximum resolution is unavailable on this lens", null);
            return;
        }

        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        try {
            StreamConfigurationMap map =
                    characteristics.get(
                            CameraCharacteristics
                                    .SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION);
            Size[] sizes = map == null
                    ? null
                    : map.getOutputSizes(ImageFormat.JPEG);
            if (sizes == null || sizes.length == 0) {
                throw new IllegalStateException("No maximum-resolution JPEG stream");
            }

            // Largest size by area from the maximum-resolution stream map.
            Size maximum = Collections.max(
                    Arrays.asList(sizes),
                    Comparator.comparingLong(size ->
                            (long) size.getWidth() * size.getHeight()));
            if (maxResolutionReader != null) maxResolutionReader.close();
            maxResolutionReader = ImageReader.newInstance(
                    maximum.getWidth(),
                    maximum.getHeight(),
                    ImageFormat.JPEG,
                    2);
            maxResolutionReader.setOnImageAvailableListener(reader -> {
                try (Image image = reader.acquireNextImage()) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    Uri uri = writer.writeImage(
                            data,
                            "image/jpeg",
                            "jpg",
                            true);
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
                    createPreviewSession();
                } catch (Exception error) {
                    captureBusy = false;
                    activity.runOnUiThread(() ->
                            listener.onError(
                                    "Maximum-resolution save failed",
                                    error));
                    createPreviewSession();
                }
            }, handler);

            closeSessions();
            int generation = ++sessionGeneration;
            Surface captureSurface = maxResolutionReader.getSurface();
            OutputConfiguration output =
                    new OutputConfiguration(captureSurface);
            // Marks the output for the maximum-resolution sensor pixel mode, the mode that streams
            // from that map use.
            output.addSensorPixelModeUsed(
                    CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
            SessionConfiguration config =
                    new SessionConfiguration(
                            SessionConfiguration
                                    .SESSION_REGULAR,
                            Collections.singletonList(output),
                            executor,
                            new MaxResolutionSessionCallback(this, generation, captureSurface));
            device.createCaptureSession(config);
        } catch (Exception error) {
            captureBusy = false;
            listener.onError("Maximum-resolution capture failed", error);
            createPreviewSession();
        }
    }

    /**
     * Swaps in a preview plus RAW session, keeps the preview running, then requests one RAW still.
     * The image and its TotalCaptureResult meet in tryFinishRaw; failure, timeout or a DNG error
     * returns to the regular session.
     */
    @SuppressWarnings({"resource", "DEPRECATION"})
    public void captureRaw() {
        if (captureBusy) return;
        if (device == null || rawReader == null) {
            listener.onError("RAW is not supported by this lens", null);
            return;
        }

        extensionMode = ExtensionMode.OFF;

        try {
            captureBusy = true;
            // Leftovers from an earlier RAW attempt are dropped so they cannot pair with this
            // capture.
            pendingRawResult = null;
            if (pendingRawImage != null) {
                pendingRawImage.close();
                pendingRawImage = null;
            }

            closeSessions();
            ensurePreviewSurface();
            final int generation =
                    ++sessionGeneration;
            Surface rawSurface =
                    rawReader.getSurface();

            device.createCaptureSession(
                    Arrays.asList(
                            previewSurface,
                            rawSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(
                                CameraCaptureSession created) {

                            // A session from an older request, or one configured after the device
                            // closed, is closed unused.
                            if (generation
                                    != sessionGeneration
                                    || device == null) {
                                created.close();
                                return;
                            }

                            session = created;

                            try {
                                CaptureRequest.Builder preview =
                                        device.createCaptureRequest(
                                                CameraDevice
                                                        .TEMPLATE_PREVIEW);

                                preview.addTarget(
                                        previewSurface);
                                applyCommon(preview, false);

                                // Keeps the preview alive during RAW with the no-op callback.
                                created.setRepeatingRequest(
                                        preview.build(),
                                        previewCallback,
                                        handler);

                                CaptureRequest.Builder raw =
                                        device.createCaptureRequest(
                                                CameraDevice
                                                        .TEMPLATE_STILL_CAPTURE);

                                raw.addTarget(rawSurface);
                                applyCommon(raw, false);
                                applyStillQuality(raw);

                                Integer sensor =
                                        characteristics.get(
                                                CameraCharacteristics
                                                        .SENSOR_ORIENTATION);

                                boolean front =
                                        Objects.equals(
                                                characteristics.get(
                                                        CameraCharacteristics
                                                                .LENS_FACING),
                                                CameraCharacteristics
                                                        .LENS_FACING_FRONT);

                                raw.set(
                                        CaptureRequest
                                                .JPEG_ORIENTATION,
                                        OrientationUtil
                                                .jpegOrientation(
                                                        activity
                                                                .getDisplay()
                                                                .getRotation(),
                                                        sensor == null
                                                                ? 0
                                                                : sensor,
                                                        front));

                                // Armed before the request so a capture that never reports still
                                // ends.
                                scheduleRawTimeout(generation);

                                created.capture(
                                        raw.build(),
                                        new CameraCaptureSession
                                                .CaptureCallback() {

                                            @Override
                                            public void onCaptureCompleted(
                                                    CameraCaptureSession session,
                                                    CaptureRequest request,
                                                    TotalCaptureResult result) {

                                                // Results from an older session are ignored.
                                                if (generation
                                                        != sessionGeneration)
                                                    return;

                                                pendingRawResult = result;
                                                tryFinishRaw();
                                            }

                                            @Override
                                            public void onCaptureFailed(
                                                    CameraCaptureSession session,
                                                    CaptureRequest request,
                                                    CaptureFailure failure) {

                                                // A failure from an earlier session is dropped
                                                // too, so it cannot abort a newer RAW capture.
                                                if (generation
                                                        != sessionGeneration)
                                                    return;

                                                failRaw(
                                                        "RAW capture failed",
                                                        null);
                                            }
                                        },
                                        handler);
                            } catch (Exception error) {
                                failRaw(
                                        "RAW request failed",
                                        error);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession failed) {

                            if (generation
                                    == sessionGeneration) {
                                failRaw(
                                        "Unable to configure RAW",
                                        null);
                            }
                        }
                    },
                    handler);
        } catch (Exception error) {
            failRaw("RAW capture failed", error);
        }
    }

    /**
     * Replaces any pending timeout; it fails the capture only if the same session is current and a
     * capture is still busy after seven seconds.
     */
    void scheduleRawTimeout(int generation) {
        cancelRawTimeout();
        rawTimeout = () -> {
            if (generation == sessionGeneration
                    && captureBusy) {
                failRaw(
                        "RAW capture timed out",
                        null);
            }
        };

        handler.postDelayed(
                rawTimeout,
                RAW_TIMEOUT_MS);
    }

    private void cancelRawTimeout() {
        if (handler != null
                && rawTimeout != null) {
            handler.removeCallbacks(
                    rawTimeout);
        }

        rawTimeout = null;
    }

    /**
     * Releases any parked image and result, frees captureBusy, reports, and rebuilds the regular
     * session.
     */
    void failRaw(String message, Throwable error) {
        cancelRawTimeout();
        if (pendingRawImage != null) {
            pendingRawImage.close();
            pendingRawImage = null;
        }
        pendingRawResult = null;
        captureBusy = false;
        activity.runOnUiThread(() -> listener.onError(message, error));
        createPreviewSession();
    }

    /**
     * Acts only when both halves are present. The fields are cleared before writing so a second
     * call cannot write the same frame twice; try-with-resources closes the image whether the DNG
     * write works or not, and either way the regular session comes back.
     */
    void tryFinishRaw() {
        if (pendingRawResult == null
                || pendingRawImage == null) return;
        cancelRawTimeout();
        TotalCaptureResult result = pendingRawResult;
        Image image = pendingRawImage;
        pendingRawResult = null;
        pendingRawImage = null;
        try (Image rawImage = image) {
            Uri uri = dngWriter.write(
                    characteristics,
                    result,
                    rawImage);
            captureBusy = false;
            activity.runOnUiThread(() -> listener.onSaved(
                    uri,
                    "image/x-adobe-dng"));
            createPreviewSession();
        } catch (Exception error) {
            captureBusy = false;
            activity.runOnUiThread(() -> listener.onError(
                    "DNG save failed",
                    error));
            createPreviewSession();
        }
    }

    /**
     * Sends HDR profiles to startHdrVideo. Audio needs RECORD_AUDIO only when enabled. Extensions
     * and pro mode are switched off, the recorder prepares its input surface with the current
     * orientation and audio zoom, and a preview plus recorder session is requested for
     * VideoSessionCallback. Any failure tears the recorder down and restores the preview.
     */
    @SuppressWarnings("resource")
    public void startVideo() {
        if (recording
                || device == null
                || videoProfile == null) return;

        if (videoProfile.isHdr()) {
            startHdrVideo();
            return;
        }

        if (videoAudioEnabled
                && activity.checkSelfPermission(
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            listener.onError(
                    "Microphone permission required for video with audio",
                    null);
            return;
        }

        extensionMode = ExtensionMode.OFF;
        proMode = false;

        try {
            closeSessions();

            videoRecorder =
                    new VideoRecorder(activity);

            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);

            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);

            int orientation =
                    OrientationUtil.jpegOrientation(
                            activity.getDisplay().getRotation(),
                            sensor == null ? 0 : sensor,
                            front);

            Surface videoSurface =
                    videoRecorder.prepare(
                            videoProfile,
                            orientation,
                            videoAudioEnabled);

            videoRecorder.configureMicrophoneForCamera(
                    front,
                    audioZoomValue());

            ensurePreviewSurface();

            final int generation =
                    ++sessionGeneration;

            device.createCaptureSession(
                    Arrays.asList(
                            previewSurface,
                            videoSurface),
                    new VideoSessionCallback(this, generation, videoSurface),
                    handler);
        } catch (Exception error) {
            listener.onError("Video prepare failed", error);
            cleanupVideoFailure();
        }
    }

    /**
     * Uses a SessionConfiguration so the recorder output can carry the HLG10 dynamic range profile
     * while the preview output keeps the default one.
     */
    private void startHdrVideo() {
        // Only HLG with HEVC is accepted.
        if (videoProfile.hdrFormat != EncoderProfiles.VideoProfile.HDR_HLG
                || !videoProfile.isHevc()) {

            listener.onError(
                    "Only HEVC HLG10 profiles are currently supported",
                    null);
            return;
        }

        extensionMode = ExtensionMode.OFF;
        proMode = false;

        try {
            closeSessions();

            hdrVideoRecorder =
                    new HdrVideoRecorder(activity);

            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);

            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);

            int orientation =
                    OrientationUtil.jpegOrientation(
                            activity.getDisplay().getRotation(),
                            sensor == null ? 0 : sensor,
                            front);

            Surface videoSurface =
                    hdrVideoRecorder.prepare(
                            videoProfile,
                            orientation,
                            videoAudioEnabled);

            ensurePreviewSurface();

            final int generation =
                    ++sessionGeneration;

            OutputConfiguration preview =
                    new OutputConfiguration(
                            previewSurface);

            OutputConfiguration video =
                    new OutputConfiguration(
                            videoSurface);

            video.setDynamicRangeProfile(
                    DynamicRangeProfiles.HLG10);

            SessionConfiguration configuration =
                    new SessionConfiguration(
                            SessionConfiguration
                                    .SESSION_REGULAR,
                            Arrays.asList(preview, video),
                            executor,
                            new HdrVideoSessionCallback(this, generation, videoSurface));

            device.createCaptureSession(configuration);
        } catch (Exception error) {
            listener.onError(
                    "HLG10 video prepare failed",
                    error);
            cleanupVideoFailure();
        }
    }

    /**
     * Aborts whichever recorder exists and returns to the regular preview when a device is open.
     */
    void cleanupVideoFailure() {
        recording = false;

        if (videoRecorder != null) {
            videoRecorder.abort();
            videoRecorder = null;
        }

        if (hdrVideoRecorder != null) {
            hdrVideoRecorder.abort();
            hdrVideoRecorder = null;
        }

        if (device != null) {
            createPreviewSession();
        }
    }

    /**
     * recording is cleared first, since updatePreview sends nothing while it is set. HLG10 closes
     * the session before finishing the file on the camera thread; the SDR recorder is stopped on
     * the calling thread and only a non-null Uri is reported.
     */
    public void stopVideo() {
        if (!recording) return;
        recording = false;
        if (hdrVideoRecorder != null) {
            HdrVideoRecorder finishing = hdrVideoRecorder;
            hdrVideoRecorder = null;
            closeSessions();
            // The finished file is reported, or an error when no Uri comes back, and the preview
            // returns if the device is still open.
            handler.post(() -> {
                Uri uri = finishing.stopAndPublish();
                if (uri != null) {
                    activity.runOnUiThread(() -> listener.onSaved(uri, "video/mp4"));
                } else {
                    activity.runOnUiThread(() -> listener.onError(
                            "HLG10 recording could not be finalized",
                            null));
                }
                if (device != null) createPreviewSession();
            });
            return;
        }
        Uri uri = videoRecorder == null ? null : videoRecorder.stopAndPublish();
        videoRecorder = null;
        if (uri != null) activity.runOnUiThread(() -> listener.onSaved(uri, "video/mp4"));
        createPreviewSession();
    }

    /**
     * Uses a constrained high-speed session, whose outputs Camera2 expects at the profile's size,
     * so the preview is sized to the profile. Returns without action while any other recording
     * runs.
     */
    @SuppressWarnings("resource")
    public void startSlowMotion(
            HighSpeedProfile profile) {

        if (profile == null
                || recording
                || slowMotionRecording
                || timeLapseRecording
                || device == null) {
            return;
        }

        extensionMode = ExtensionMode.OFF;
        proMode = false;

        try {
            closeSessions();

            slowMotionRecorder =
                    new SlowMotionRecorder(activity);

            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);

            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);

            int orientation =
                    OrientationUtil.jpegOrientation(
                            activity.getDisplay()
                                    .getRotation(),
                            sensor == null
                                    ? 0
                                    : sensor,
                            front);

            Surface videoSurface =
                    slowMotionRecorder.prepare(
                            profile,
                            orientation);

            ensurePreviewSurface(
                    new Size(
                            profile.width,
                            profile.height));

            final int generation =
                    ++sessionGeneration;

            device.createConstrainedHighSpeedCaptureSession(
                    Arrays.asList(
                            previewSurface,
                            videoSurface),
                    new SlowMotionSessionCallback(this, generation, videoSurface, profile),
                    handler);
        } catch (Exception error) {
            failSlowMotion(
                    "Slow motion setup failed",
                    error);
        }
    }

    /**
     * The recorder's Uri is reported as saved, or an error when none comes back; the regular
     * preview is rebuilt either way.
     */
    public void stopSlowMotion() {
        if (!slowMotionRecording) return;

        slowMotionRecording = false;

        Uri uri =
                slowMotionRecorder == null
                        ? null
                        : slowMotionRecorder.stopAndPublish();

        slowMotionRecorder = null;

        if (uri != null) {
            activity.runOnUiThread(() ->
                    listener.onSaved(
                            uri,
                            "video/mp4"));
        } else {
            activity.runOnUiThread(() ->
                    listener.onError(
                            "Slow motion could not be finalized",
                            null));
        }

        createPreviewSession();
    }

    /**
     * Aborts the recorder, reports, and rebuilds the preview when a device is open.
     */
    void failSlowMotion(
            String message,
            Throwable error) {

        slowMotionRecording = false;

        if (slowMotionRecorder != null) {
            slowMotionRecorder.abort();
            slowMotionRecorder = null;
        }

        activity.runOnUiThread(() ->
                listener.onError(
                        message,
                        error));

        if (device != null) {
            createPreviewSession();
        }
    }

    /**
     * Preview plus time lapse session built from the current video profile; the capture interval
     * goes to TimeLapseRecorder unchanged.
     */
    @SuppressWarnings("resource")
    public void startTimeLapse(int captureIntervalSeconds) {
        if (recording
                || timeLapseRecording
                || slowMotionRecording
                || device == null
                || videoProfile == null) {
            return;
        }
        extensionMode = ExtensionMode.OFF;
        proMode = false;
        try {
            closeSessions();
            timeLapseRecorder =
                    new TimeLapseRecorder(activity);
            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);
            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);
            int orientation =
                    OrientationUtil.jpegOrientation(
                            activity.getDisplay()
                                    .getRotation(),
                            sensor == null
                                    ? 0
                                    : sensor,
                            front);
            Surface timeLapseSurface =
                    timeLapseRecorder.prepare(
                            videoProfile,
                            orientation,
                            captureIntervalSeconds);
            ensurePreviewSurface();
            final int generation =
                    ++sessionGeneration;
            device.createCaptureSession(
                    Arrays.asList(
                            previewSurface,
                            timeLapseSurface),
                    new TimeLapseSessionCallback(this, generation, timeLapseSurface),
                    handler);
        } catch (Exception error) {
            failTimeLapse(
                    "Time lapse setup failed",
                    error);
        }
    }

    /**
     * Same finish pattern as stopSlowMotion: report the Uri or an error, then rebuild the preview.
     */
    public void stopTimeLapse() {
        if (!timeLapseRecording) return;
        timeLapseRecording = false;
        Uri uri =
                timeLapseRecorder == null
                        ? null
                        : timeLapseRecorder
                        .stopAndPublish();
        timeLapseRecorder = null;
        if (uri != null) {
            activity.runOnUiThread(() ->
                    listener.onSaved(
                            uri,
                            "video/mp4"));
        } else {
            activity.runOnUiThread(() ->
                    listener.onError(
                            "Time lapse could not be finalized",
                            null));
        }
        createPreviewSession();
    }

    void failTimeLapse(String message,
                       Throwable error) {
        timeLapseRecording = false;
        if (timeLapseRecorder != null) {
            timeLapseRecorder.abort();
            timeLapseRecorder = null;
        }
        activity.runOnUiThread(() ->
                listener.onError(
                        message,
                        error));
        if (device != null) {
            createPreviewSession();
        }
    }

    /**
     * Refuses with an error while busy, recording or without a still reader.
     */
    @SuppressWarnings("resource")
    public void captureMotionPhoto() {
        // Records a short clip, takes a still 900 ms into it, and joins them once
        // both the still and the stopped clip are in hand. An 8 s timeout fails the whole capture.
        if (captureBusy
                || recording
                || device == null
                || imageReader == null) {
            listener.onError(
                    "Motion Photo is unavailable right now",
                    null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        proMode = false;
        captureBusy = true;
        motionCaptureActive = true;
        pendingMotionJpeg = null;
        pendingMotionVideo = null;
        try {
            closeSessions();
            // The still is written into a JPEG Motion Photo, so any other format is switched to
            // JPEG and the still reader rebuilt before the new session includes it.
            if (format != PhotoFormat.JPEG) {
                format = PhotoFormat.JPEG;
                configurePhotoReader();
            }
            VideoProfile profile =
                    chooseMotionVideoProfile();
            motionRecorder =
                    new MotionPhotoRecorder(activity);
            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);
            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);
            int orientation =
                    OrientationUtil.jpegOrientation(
                            activity.getDisplay()
                                    .getRotation(),
                            sensor == null
                                    ? 0
                                    : sensor,
                            front);
            // Audio is recorded only when enabled and granted; a missing permission drops audio
            // instead of failing, unlike startVideo.
            boolean audio =
                    videoAudioEnabled
                            && activity.checkSelfPermission(
                            android.Manifest
                                    .permission
                                    .RECORD_AUDIO)
                            == PackageManager
                            .PERMISSION_GRANTED;
            Surface motionSurface =
                    motionRecorder.prepare(
                            profile,
                            orientation,
                            audio);
            ensurePreviewSurface();
            final int generation =
                    ++sessionGeneration;
            device.createCaptureSession(
                    Arrays.asList(
                            previewSurface,
                            imageReader.getSurface(),
                            motionSurface),
                    new MotionPhotoSessionCallback(this, generation, motionSurface),
                    handler);
        } catch (Exception error) {
            failMotion(
                    "Motion Photo setup failed",
                    error);
        }
    }

    /**
     * First profile in list order that is SDR, at most 30 fps and within 1920x1080; otherwise a
     * built-in 1280x720, 30 fps, 8 Mbps H.264 profile with AAC audio.
     */
    private VideoProfile chooseMotionVideoProfile() {
        for (VideoProfile profile : videoProfiles) {
            if (!profile.isHdr()
                    && profile.fps <= 30
                    && profile.width <= 1920
                    && profile.height <= 1080) {
                return profile;
            }
        }
        return new VideoProfile(
                1280,
                720,
                30,
                8_000_000,
                MediaRecorder.VideoEncoder.H264,
                0,
                0,
                MediaRecorder.AudioEncoder.AAC,
                8,
                EncoderProfiles.VideoProfile.HDR_NONE,
                "720p30 AVC");
    }

    /**
     * Sends one still into the regular still reader, whose listener sees motionCaptureActive and
     * parks the JPEG. Stale generations and finished captures are ignored.
     */
    void captureMotionStill(int generation) {
        if (generation != sessionGeneration
                || !motionCaptureActive
                || session == null) return;
        try {
            CaptureRequest.Builder builder =
                    device.createCaptureRequest(
                            CameraDevice
                                    .TEMPLATE_STILL_CAPTURE);
            builder.addTarget(
                    imageReader.getSurface());
            applyCommon(builder, false);
            applyStillQuality(builder);
            Integer sensor =
                    characteristics.get(
                            CameraCharacteristics
                                    .SENSOR_ORIENTATION);
            boolean front =
                    Objects.equals(
                            characteristics.get(
                                    CameraCharacteristics
                                            .LENS_FACING),
                            CameraCharacteristics
                                    .LENS_FACING_FRONT);
            builder.set(
                    CaptureRequest.JPEG_ORIENTATION,
                    OrientationUtil
                            .jpegOrientation(
                                    activity
                                            .getDisplay()
                                            .getRotation(),
                                    sensor == null
                                            ? 0
                                            : sensor,
                                    front));
            session.capture(
                    builder.build(),
                    new MotionPhotoCaptureCallback(this),
                    handler);
        } catch (Exception error) {
            failMotion(
                    "Motion Photo still request failed",
                    error);
        }
    }

    /**
     * Stops the clip and keeps its file; the Motion Photo completes once the still is also in.
     */
    @SuppressWarnings("resource")
    void stopMotionClip(int generation) {
        if (generation != sessionGeneration
                || !motionCaptureActive) return;
        try {
            pendingMotionVideo =
                    motionRecorder == null
                            ? null
                            : motionRecorder.stop();
            motionRecorder = null;
            finishMotionIfReady();
        } catch (Exception error) {
            failMotion(
                    "Motion Photo clip failed",
                    error);
        }
    }

    /**
     * Eight seconds; fires only if this session is still current and the capture still active.
     */
    void scheduleMotionTimeout(int generation) {
        cancelMotionTimeout();
        motionTimeout = () -> {
            if (generation == sessionGeneration
                    && motionCaptureActive) {
                failMotion(
                        "Motion Photo capture timed out",
                        null);
            }
        };
        handler.postDelayed(
                motionTimeout,
                8_000L);
    }

    private void cancelMotionTimeout() {
        if (handler != null
                && motionTimeout != null) {
            handler.removeCallbacks(motionTimeout);
        }
        motionTimeout = null;
    }

    /**
     * Writes still and clip as one Motion Photo, deletes the temporary clip and frees captureBusy
     * before rebuilding the preview.
     */
    private void finishMotionIfReady() {
        if (!motionCaptureActive
                || pendingMotionJpeg == null
                || pendingMotionVideo == null) {
            return;
        }
        cancelMotionTimeout();
        try {
            Uri uri =
                    writer.writeMotionPhoto(
                            pendingMotionJpeg,
                            pendingMotionVideo,
                            900_000L);
            pendingMotionVideo.delete();
            clearMotionState();
            activity.runOnUiThread(() ->
                    listener.onSaved(
                            uri,
                            "image/jpeg"));
            createPreviewSession();
        } catch (Exception error) {
            failMotion(
                    "Motion Photo assembly failed",
                    error);
        }
    }

    /**
     * Aborts the recorder, deletes any stopped clip file, clears state, reports, and rebuilds the
     * preview when a device is open.
     */
    void failMotion(String message,
                    Throwable error) {
        cancelMotionTimeout();
        if (motionRecorder != null) {
            motionRecorder.abort();
            motionRecorder = null;
        }
        if (pendingMotionVideo != null) {
            pendingMotionVideo.delete();
        }
        clearMotionState();
        activity.runOnUiThread(() ->
                listener.onError(
                        message,
                        error));
        if (device != null) {
            createPreviewSession();
        }
    }

    /**
     * Also frees captureBusy, which captureMotionPhoto set.
     */
    private void clearMotionState() {
        motionCaptureActive = false;
        pendingMotionJpeg = null;
        pendingMotionVideo = null;
        captureBusy = false;
    }

    /**
     * Full close then open, used when the lens or photo format changes.
     */
    private void reopen() { closeCamera(); open(); }

    /** Invalidates pending session callbacks, then closes the sessions and extension readers. */
    private void closeSessions() {
        // Close errors are swallowed so teardown always finishes; the still, RAW and analysis
        // readers stay open for the next session.
        sessionGeneration++;
        try {
            if (session != null) session.close();
        } catch (Exception ignored) { }
        session = null;

        try {
            if (extensionSession != null) {
                extensionSession.close();
            }
        } catch (Exception ignored) { }
        extensionSession = null;

        if (extensionReader != null) {
            extensionReader.close();
            extensionReader = null;
        }

        if (extensionPostviewReader != null) {
            extensionPostviewReader.close();
            extensionPostviewReader = null;
        }
    }

    /**
     * Also forgets the texture so the next ensurePreviewSurface makes a new Surface.
     */
    private void releasePreviewSurface() {
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        previewTexture = null;
    }

    /**
     * Tears everything down in one pass: pending RAW, Best Shot and Motion Photo timeouts,
     * sessions, the device, every reader and recorder, and a pending Motion Photo clip file.
     * Scanner and monitor analysis are switched off, so callers must enable them again after
     * reopening.
     */
    void closeCamera() {
        // Moves cameraGeneration past the value any in-flight open captured.
        cameraGeneration++;
        cancelRawTimeout();
        if (bestShotTimeout != null && handler != null) {
            handler.removeCallbacks(bestShotTimeout);
        }
        bestShotTimeout = null;
        bestShotActive = false;
        bestShotRemaining = 0;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        closeSessions();
        try {
            if (device != null) device.close();
        } catch (Exception ignored) { }
        device = null;
        if (imageReader != null) { imageReader.close(); imageReader = null; }
        if (rawReader != null) { rawReader.close(); rawReader = null; }
        if (maxResolutionReader != null) {
            maxResolutionReader.close();
            maxResolutionReader = null;
        }
        closeAnalysisReader();
        scannerAnalysisEnabled = false;
        scannerFrameListener = null;
        monitorAnalysisEnabled = false;
        monitorFrameListener = null;
        if (pendingRawImage != null) {
            pendingRawImage.close();
            pendingRawImage = null;
        }
        pendingRawResult = null;
        if (videoRecorder != null) { videoRecorder.abort(); videoRecorder = null; }
        if (hdrVideoRecorder != null) {
            hdrVideoRecorder.abort();
            hdrVideoRecorder = null;
        }
        if (timeLapseRecorder != null) {
            timeLapseRecorder.abort();
            timeLapseRecorder = null;
        }
        timeLapseRecording = false;
        if (slowMotionRecorder != null) {
            slowMotionRecorder.abort();
            slowMotionRecorder = null;
        }
        slowMotionRecording = false;
        cancelMotionTimeout();
        if (motionRecorder != null) {
            motionRecorder.abort();
            motionRecorder = null;
        }
        if (pendingMotionVideo != null) {
            pendingMotionVideo.delete();
        }
        clearMotionState();
        releasePreviewSurface();
        recording = false; opening = false; captureBusy = false;
    }

    /**
     * Closes the camera but keeps the threads, so start can reopen.
     */
    public void stop() { closeCamera(); }

    /**
     * Clears queued work and quits all three threads; afterwards handler is null, and a later
     * start builds new threads.
     */
    @Override
    public void close() {
        closeCamera();
        if (analysisHandler != null) {
            analysisHandler.removeCallbacksAndMessages(null);
        }
        if (bestShotHandler != null) {
            bestShotHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (analysisThread != null) {
            analysisThread.quitSafely();
            analysisThread = null;
            analysisHandler = null;
        }
        if (bestShotThread != null) {
            bestShotThread.quitSafely();
            bestShotThread = null;
            bestShotHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
            executor = null;
        }
    }

    /**
     * Throws any Throwable unchecked: T is erased, so the cast is not checked at runtime. The
     * RuntimeException return type lets callers write throw rethrow(error).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }


}
