/*
 * A camera screen that runs photo and video on two back ends: the CameraX controllers
 * qualityCamera and qualityVideo are tried first, and CameraController takes over a mode once that
 * mode's camera2 flag is set. Buttons that need Camera2 wrap their work in a job passed to
 * onCamera2. If Camera2 is not ready, the job is parked in camera2Job, the current mode falls
 * back, and onCamera2Ready runs the job after it has synced every control from the new session.
 * The activity is its own LifecycleOwner: each Activity callback forwards its event to a
 * LifecycleRegistry. onResume opens the current path through startCamera, and onPause tears every
 * path down through stopCamera.
 */
package com.norrito.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Range;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.norrito.camera.camera.CameraCapabilities;
import com.norrito.camera.camera.CameraController;
import com.norrito.camera.integration.GalleryIntegration;
import com.norrito.camera.model.AePriorityMode;
import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.model.PhotoFormat;
import com.norrito.camera.quality.CameraXQualityController;
import com.norrito.camera.quality.CameraXVideoController;
import com.norrito.camera.storage.MetadataPrivacy;
import com.norrito.camera.system.StorageGuard;
import com.norrito.camera.system.ThermalGuard;
import com.norrito.camera.ui.CameraPreviewFrame;
import com.norrito.camera.ui.GridOverlayView;
import com.norrito.camera.ui.LevelOverlayView;
import com.norrito.camera.ui.ProMonitorAnalyzer;
import com.norrito.camera.ui.ProMonitorOverlayView;
import com.norrito.camera.ui.ScannerOverlayView;
import com.norrito.camera.video.HighSpeedProfile;
import com.norrito.camera.video.VideoProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's screen. Photos and videos start on the CameraX paths; an error there, or a job that
 * only Camera2 offers, moves that mode to CameraController, which then serves it until the app is
 * started again.
 */
public class CameraActivity extends Activity implements LifecycleOwner {
    /**
     * Request code for the single camera-plus-microphone permission request made at the end of
     * onCreate.
     */
    private static final int PERMISSION_REQUEST = 1;
    /** Time lapse plays back this many times faster than real time. */
    private static final int TIME_LAPSE_SPEED = 10;
    /**
     * Resolution of the shutter and focus sliders, which run from 0 to this value. A progress of
     * 250 is the fraction 0.25 of the span, so with a minimum focus distance of 10 diopters, focus
     * progress 250 gives 2.5.
     */
    private static final int SLIDER_STEPS = 1000;

    /**
     * The Camera2 controller. It is constructed up front but serves a mode only after that mode's
     * camera2Photo or camera2Video flag is set.
     */
    CameraController camera;
    CameraXQualityController qualityCamera;
    CameraXVideoController qualityVideo;
    /**
     * When true, zoom, flash, shutter and recording go to the CameraX controller. stopCamera and
     * the fallbacks clear them; this class never sets them.
     */
    boolean qualityPhotoActive;
    boolean qualityVideoActive;
    /**
     * True when the activity was launched with ACTION_VIDEO_CAPTURE. It pins video mode, hides the
     * mode button, and makes onSaved return the Uri to the caller and finish.
     */
    boolean videoCaptureContract;

    TextView status;
    TextView zoomLabel;
    Button shutter;
    Button flash;
    Button extension;
    Button modeNight;
    Button modePortrait;
    Button videoQuality;
    Button stabilization;
    Button pauseVideo;
    ImageView thumbnail;

    /**
     * Receives every lifecycle event from the Activity callbacks; listenToLevel reads its state so
     * the accelerometer is only registered while RESUMED.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private CameraPreviewFrame previewFrame;
    private LinearLayout zoomPresets;
    private Button mode;
    private Button format;
    private Button aePriority;
    private Button closeFocus;
    private Button slowMotion;
    private Button timeLapse;
    private CheckBox torch;
    private CheckBox pro;
    private CheckBox histogram;
    private CheckBox zebra;
    private CheckBox peaking;
    private CheckBox scanner;
    private SeekBar iso;
    private SeekBar shutterTime;
    private SeekBar focus;
    private SeekBar ev;
    private SeekBar kelvin;
    private SeekBar tint;
    private GridOverlayView grid;
    private LevelOverlayView level;
    private ScannerOverlayView scannerOverlay;
    private ProMonitorOverlayView monitorOverlay;
    private ProMonitorAnalyzer analyzer;
    private SensorManager sensors;
    private CameraActivityLevelListener levelListener;
    private CameraActivityScannerListener scannerListener;

    /**
     * Starts equal to videoCaptureContract and is changed afterwards only by switchMode.
     */
    private boolean videoMode;
    /**
     * Once set to true, neither flag is cleared anywhere in this class. onCamera2Path picks the
     * flag that matches videoMode.
     */
    private boolean camera2Photo;
    private boolean camera2Video;
    /**
     * True from onCamera2Ready until the next stopCamera or facing switch. While it is false,
     * onCamera2 defers its jobs instead of running them.
     */
    private boolean camera2Ready;
    /**
     * Holds a single pending job. A second onCamera2 call before the session is ready replaces the
     * first, so only the latest job runs.
     */
    private Runnable camera2Job;
    private int facing = CameraCharacteristics.LENS_FACING_BACK;
    private CameraCapabilities capabilities;
    /**
     * Holds only OFF until onCamera2Ready fills it. nextExtension wraps around this list.
     */
    private List<ExtensionMode> extensionModes = Collections.singletonList(ExtensionMode.OFF);
    /**
     * Stays empty until onCamera2Ready; until then nextVideoProfile returns without acting.
     */
    private List<VideoProfile> videoProfiles = Collections.emptyList();
    /**
     * Mirror of the controller's format, refreshed by showModes, so the format cycle starts from
     * what the camera actually saves.
     */
    private PhotoFormat photoFormat = PhotoFormat.JPEG;
    private AePriorityMode aePriorityMode = AePriorityMode.AUTO;
    /**
     * Defaults to 10 ms. It is both the argument of the long-exposure capture and the value
     * configureProControls uses to place the shutter slider.
     */
    private long exposureNs = 10_000_000L;
    /**
     * With kelvinValue at 5000 and tintValue at 0, the tint slider sits at progress 50.
     */
    private int kelvinValue = 5000;
    private int tintValue;
    /**
     * The first high-speed profile chosen in toggleSlowMotion; onRecordingStarted reads its label.
     */
    private HighSpeedProfile slowMotionProfile;
    /**
     * The most recent saved item, passed to the gallery button. lastMime holds the message string
     * that onSaved received.
     */
    private Uri lastUri;
    private String lastMime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // ON_CREATE is dispatched after the layout is set and before any controller is built
        // around the registry owner.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        status = findViewById(R.id.status);
        zoomLabel = findViewById(R.id.zoom_label);
        shutter = findViewById(R.id.shutter);
        flash = findViewById(R.id.flash);
        extension = findViewById(R.id.extension);
        modeNight = findViewById(R.id.mode_night);
        modePortrait = findViewById(R.id.mode_portrait);
        videoQuality = findViewById(R.id.video_quality);
        stabilization = findViewById(R.id.stabilization);
        pauseVideo = findViewById(R.id.pause_video);
        thumbnail = findViewById(R.id.thumbnail);
        previewFrame = findViewById(R.id.preview_frame);
        zoomPresets = findViewById(R.id.zoom_presets);
        mode = findViewById(R.id.mode);
        format = findViewById(R.id.format);
        aePriority = findViewById(R.id.ae_priority);
        closeFocus = findViewById(R.id.close_focus);
        slowMotion = findViewById(R.id.slow_motion);
        timeLapse = findViewById(R.id.time_lapse);
        torch = findViewById(R.id.torch);
        pro = findViewById(R.id.pro);
        histogram = findViewById(R.id.histogram);
        zebra = findViewById(R.id.zebra);
        peaking = findViewById(R.id.peaking);
        scanner = findViewById(R.id.scanner);
        iso = findViewById(R.id.iso);
        shutterTime = findViewById(R.id.shutter_time);
        focus = findViewById(R.id.focus);
        ev = findViewById(R.id.ev);
        kelvin = findViewById(R.id.kelvin);
        tint = findViewById(R.id.tint);
        grid = findViewById(R.id.grid);
        level = findViewById(R.id.level);
        scannerOverlay = findViewById(R.id.scanner_overlay);
        monitorOverlay = findViewById(R.id.monitor_overlay);
        TextureView preview = findViewById(R.id.preview);

        // A video-capture intent starts the screen in video mode and keeps it there, because the
        // mode button is hidden further down.
        videoCaptureContract = MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
        videoMode = videoCaptureContract;
        // All three controllers are handed the same TextureView. startCamera opens only one path,
        // and stopCamera closes them all.
        camera = new CameraController(this, preview, new CameraActivityCameraListener(this));
        qualityCamera = new CameraXQualityController(this, preview, new CameraActivityQualityListener(this));
        qualityVideo = new CameraXVideoController(this, preview, new CameraActivityVideoListener(this));
        // Analysis results go straight to the monitor overlay; frames reach the analyzer only once
        // applyMonitor hands analyzer::submit to the controller.
        analyzer = new ProMonitorAnalyzer(monitorOverlay::submitResult);
        scannerListener = new CameraActivityScannerListener(this);
        levelListener = new CameraActivityLevelListener(this);
        sensors = getSystemService(SensorManager.class);

        ScaleGestureDetector pinch = new ScaleGestureDetector(this, new CameraActivityScaleListener(this));
        GestureDetector tap = new GestureDetector(this, new CameraActivityTapListener(this));
        // Pinch sees every event first, and taps are fed only while no pinch is in progress, so a
        // two-finger zoom is not also read as a tap. Returning true consumes the stream so both
        // detectors receive whole gestures.
        preview.setOnTouchListener((view, event) -> {
            pinch.onTouchEvent(event);
            if (!pinch.isInProgress()) tap.onTouchEvent(event);
            return true;
        });

        shutter.setOnClickListener(v -> {
            if (videoMode) toggleRecording();
            else takePhoto();
        });
        mode.setOnClickListener(v -> switchMode(!videoMode));
        mode.setVisibility(videoCaptureContract ? View.GONE : View.VISIBLE);
        findViewById(R.id.facing).setOnClickListener(v -> switchFacing());
        flash.setOnClickListener(v -> toggleFlash());
        // A toggle's choice is read at the click: the move to Camera2 resets the toggles.
        torch.setOnClickListener(v -> {
            boolean on = torch.isChecked();
            // The checkbox is set from isTorchMode afterwards, so it shows what the controller
            // accepted rather than the click.
            onCamera2(() -> {
                camera.setTorchMode(on);
                torch.setChecked(camera.isTorchMode());
            });
        });
        findViewById(R.id.gallery).setOnClickListener(v -> {
            // When GalleryIntegration.open returns false, the only feedback is the status text.
            if (!GalleryIntegration.open(this, lastUri, lastMime)) status.setText(R.string.no_gallery);
        });
        extension.setOnClickListener(v -> onCamera2(this::nextExtension));
        SeekBar strength = findViewById(R.id.extension_strength);
        // Every drag of the strength slider goes through onCamera2, so the first drag moves a
        // CameraX mode onto Camera2.
        strength.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            camera.setExtensionStrength(progress);
            status.setText(getString(R.string.strength_value, progress));
        })));
        // Night and portrait are CameraX photo toggles; fallbackToCamera2Photo hides both.
        modeNight.setOnClickListener(v -> qualityCamera.setNightEnabled(!qualityCamera.isNightEnabled()));
        modePortrait.setOnClickListener(v -> qualityCamera.setPortraitEnabled(!qualityCamera.isPortraitEnabled()));
        format.setOnClickListener(v -> onCamera2(this::nextPhotoFormat));

        videoQuality.setOnClickListener(v -> onCamera2(this::nextVideoProfile));
        stabilization.setOnClickListener(v -> onCamera2(this::nextStabilization));
        pauseVideo.setOnClickListener(v -> togglePause());
        CheckBox audio = findViewById(R.id.audio);
        // Audio and audio zoom go straight to CameraController, without onCamera2, so these
        // toggles never move a mode to Camera2.
        audio.setOnClickListener(v -> camera.setVideoAudioEnabled(audio.isChecked()));
        CheckBox audioZoom = findViewById(R.id.audio_zoom);
        audioZoom.setOnClickListener(v -> camera.setAudioZoomEnabled(audioZoom.isChecked()));
        CheckBox privacy = findViewById(R.id.privacy);
        // Starts from the stored privacy preference, and each click writes the new value back.
        privacy.setChecked(MetadataPrivacy.isEnabled(this));
        privacy.setOnClickListener(v -> MetadataPrivacy.setEnabled(this, privacy.isChecked()));

        listenToProControls();
        // One listener serves all three monitor boxes and captures all three states at the click,
        // because onCamera2Ready clears these boxes when Camera2 opens.
        View.OnClickListener monitor = v -> {
            boolean histogramOn = histogram.isChecked();
            boolean zebraOn = zebra.isChecked();
            boolean peakingOn = peaking.isChecked();
            onCamera2(() -> applyMonitor(histogramOn, zebraOn, peakingOn));
        };
        histogram.setOnClickListener(monitor);
        zebra.setOnClickListener(monitor);
        peaking.setOnClickListener(monitor);
        CheckBox gridToggle = findViewById(R.id.grid_toggle);
        gridToggle.setOnClickListener(v -> grid.setGridEnabled(gridToggle.isChecked()));
        CheckBox levelToggle = findViewById(R.id.level_toggle);
        levelToggle.setOnClickListener(v -> {
            level.setLevelEnabled(levelToggle.isChecked());
            // Re-registers or drops the accelerometer to match the new toggle state.
            listenToLevel();
        });
        scanner.setOnClickListener(v -> {
            boolean on = scanner.isChecked();
            onCamera2(() -> applyScanner(on));
        });

        // The click runs heavyCapture first: the storage and thermal guard, then onCamera2. Only
        // after that does standardCapture check for an active extension.
        findViewById(R.id.best_shot).setOnClickListener(v -> heavyCapture(() -> standardCapture(() -> camera.captureBestShot())));
        findViewById(R.id.long_exposure).setOnClickListener(v -> heavyCapture(() -> standardCapture(() -> camera.captureLongExposure(exposureNs))));
        // RAW, maximum resolution and Motion Photo skip standardCapture and capture on whatever
        // session the controller has.
        findViewById(R.id.raw).setOnClickListener(v -> heavyCapture(() -> camera.captureRaw()));
        findViewById(R.id.max_resolution).setOnClickListener(v -> heavyCapture(() -> camera.captureMaximumResolution()));
        findViewById(R.id.motion_photo).setOnClickListener(v -> heavyCapture(() -> camera.captureMotionPhoto()));
        slowMotion.setOnClickListener(v -> toggleSlowMotion());
        timeLapse.setOnClickListener(v -> toggleTimeLapse());
        // After the assist is enabled, the zoom label and mode controls are re-read from the
        // controller.
        closeFocus.setOnClickListener(v -> onCamera2(() -> {
            camera.enableCloseFocusAssist();
            showModes();
            showZoom(camera.getZoomRatio());
        }));
        findViewById(R.id.about).setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));

        // Sets the shutter, pause, slow-motion and time-lapse labels before any camera opens.
        refreshShutter();
        // Both permissions are requested if either is missing. startCamera checks only CAMERA, so
        // the camera still opens when just the microphone is denied.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // ON_RESUME is dispatched before listenToLevel, whose RESUMED check would otherwise skip
        // registration.
        startCamera();
        listenToLevel();
    }

    @Override
    protected void onPause() {
        // The registry moves to paused first; then every camera path is closed and the
        // accelerometer is released.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        stopCamera();
        sensors.unregisterListener(levelListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // All three controllers and the analyzer are closed here. onPause only stopped
        // CameraController.
        qualityCamera.close();
        qualityVideo.close();
        camera.close();
        analyzer.close();
        super.onDestroy();
    }

    /** Opens the current mode's path: CameraX first, Camera2 once that mode has moved there. */
    void startCamera() {
        // Without the camera permission only the status text changes. Because onResume calls this
        // again, a later resume retries.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            status.setText(R.string.camera_permission);
            return;
        }
        // The preview frame is shaped before the path opens so the preview never starts at the
        // wrong aspect ratio.
        framePreview();
        if (onCamera2Path()) startCamera2();
        else if (videoMode) qualityVideo.start(facing);
        else qualityCamera.start(facing);
    }

    /**
     * CameraController is stopped rather than closed so startCamera2 can open it again. The flags
     * are cleared so routing falls back until a session reports in again.
     */
    private void stopCamera() {
        qualityCamera.close();
        qualityVideo.close();
        camera.stop();
        qualityPhotoActive = false;
        qualityVideoActive = false;
        camera2Ready = false;
    }

    /**
     * Video mode reads camera2Video and photo mode reads camera2Photo, so one mode can stay on
     * CameraX while the other is on Camera2.
     */
    private boolean onCamera2Path() {
        return videoMode ? camera2Video : camera2Photo;
    }

    /**
     * Marks photo as Camera2 for good. Camera2 is opened right away only when photo is the current
     * mode; otherwise the flag takes effect on the next switch to photo.
     */
    void fallbackToCamera2Photo() {
        qualityPhotoActive = false;
        qualityCamera.close();
        camera2Photo = true;
        modeNight.setVisibility(View.GONE);
        modePortrait.setVisibility(View.GONE);
        if (!videoMode) {
            framePreview();
            startCamera2();
        }
    }

    /**
     * refreshShutter runs immediately, because with qualityVideoActive cleared, the recording
     * state is now read from CameraController.
     */
    void fallbackToCamera2Video() {
        qualityVideoActive = false;
        qualityVideo.close();
        camera2Video = true;
        refreshShutter();
        if (videoMode) {
            framePreview();
            startCamera2();
        }
    }

    /** Opens CameraController on the lens the CameraX paths use; a lens change reopens it. */
    private void startCamera2() {
        // setFacing is called only when the controller's lens differs, so an unchanged lens is not
        // reopened.
        camera.start();
        if (camera.getFacing() != facing) camera.setFacing(facing);
    }

    /** Runs a Camera2 job now, or moves the current mode to Camera2 and runs it once ready. */
    void onCamera2(Runnable job) {
        if (camera2Ready) {
            job.run();
            return;
        }
        // The job waits here until onCamera2Ready. This path is also taken when the mode is
        // already on Camera2 but reopening, for example after switchFacing; the fallback then
        // starts CameraController again.
        camera2Job = job;
        if (videoMode) fallbackToCamera2Video();
        else fallbackToCamera2Photo();
    }

    /**
     * Called when a Camera2 session is ready. It records the lens, zoom, extension and profile
     * data, syncs every control to the controller's actual state, and only then runs the parked
     * job.
     */
    void onCamera2Ready(CameraCapabilities lens, List<Float> zoomRatios, List<ExtensionMode> modes, List<VideoProfile> profiles) {
        camera2Ready = true;
        capabilities = lens;
        extensionModes = modes;
        videoProfiles = profiles;
        showZoomButtons(zoomRatios);
        showZoom(camera.getZoomRatio());
        extension.setEnabled(true);
        showModes();
        if (camera.getVideoProfile() != null) videoQuality.setText(camera.getVideoProfile().label);
        // Video mode asks the controller for its best stabilization before the label is drawn, so
        // the button shows the chosen mode.
        if (videoMode) camera.selectBestVideoStabilization();
        showStabilization();
        flash.setSelected(camera.isFlashEnabled());
        torch.setChecked(camera.isTorchMode());
        closeFocus.setVisibility(camera.hasCloseFocusAssist() ? View.VISIBLE : View.GONE);
        // The AE priority button appears only on lenses with manual sensor control and when the
        // SDK check passes.
        aePriority.setVisibility(lens.manualSensor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
                ? View.VISIBLE : View.GONE);
        kelvin.setVisibility(lens.cctWhiteBalance ? View.VISIBLE : View.GONE);
        tint.setVisibility(lens.cctWhiteBalance ? View.VISIBLE : View.GONE);
        configureProControls(lens);
        // Closing the camera switched scanner and monitor analysis off.
        scanner.setChecked(false);
        scannerOverlay.setScannerEnabled(false);
        clearMonitorToggles();
        // Reframed now because the video profile is known, so a Camera2 video preview takes the
        // profile's shape instead of 16:9.
        framePreview();
        // The field is cleared before the job runs, so the job runs exactly once. Any onCamera2
        // call inside it runs directly, because camera2Ready is already true.
        Runnable job = camera2Job;
        camera2Job = null;
        if (job != null) job.run();
    }

    /**
     * Given a CameraX zoom range, this rebuilds the preset row and shows the photo controller's
     * current ratio.
     */
    void configureQualityZoomButtons(float min, float max) {
        showZoomButtons(zoomChoices(min, max));
        showZoom(qualityCamera.getZoomRatio());
    }

    void configureVideoZoomButtons(float min, float max) {
        showZoomButtons(zoomChoices(min, max));
        showZoom(qualityVideo.getZoomRatio());
    }

    /**
     * Presets are added in rising order. For min 0.6 and max 10 the list is 0.6, 1, 2, 5; for min
     * 1 and max 1.8 it is just 1. An ultra-wide preset appears only when min is below 1.
     */
    private static List<Float> zoomChoices(float min, float max) {
        List<Float> ratios = new ArrayList<>();
        if (min < 1f) ratios.add(min);
        ratios.add(1f);
        if (max >= 2f) ratios.add(2f);
        if (max >= 5f) ratios.add(5f);
        return ratios;
    }

    private void showZoomButtons(List<Float> ratios) {
        // The old buttons are removed, so each call replaces the row instead of appending to it.
        zoomPresets.removeAllViews();
        for (Float ratio : ratios) {
            Button button = new Button(this);
            // Locale.US keeps the decimal point as a dot in every locale; 0.6 is shown as "0.6x".
            button.setText(String.format(Locale.US, "%.1fx", ratio));
            button.setOnClickListener(v -> zoomTo(ratio));
            zoomPresets.addView(button);
        }
    }

    /** Zooms the active source, in the pinch listener's order, and shows the ratio it took. */
    private void zoomTo(float ratio) {
        float zoom;
        if (qualityPhotoActive) {
            qualityCamera.setZoomRatio(ratio);
            // The label shows the ratio the controller reports after the set, not the requested
            // value.
            zoom = qualityCamera.getZoomRatio();
        } else if (qualityVideoActive) {
            qualityVideo.setZoomRatio(ratio);
            zoom = qualityVideo.getZoomRatio();
        } else {
            camera.setZoomRatio(ratio);
            zoom = camera.getZoomRatio();
        }
        showZoom(zoom);
    }

    private void showZoom(float ratio) {
        zoomLabel.setText(String.format(Locale.US, "%.1fx", ratio));
    }

    void onSaved(Uri uri, String message) {
        // Posted to the UI thread, so callers may report saves from any thread.
        runOnUiThread(() -> {
            if (videoCaptureContract) {
                // The capture contract gets the Uri with a read grant, and the activity finishes
                // without touching the status or thumbnail state.
                setResult(RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                finish();
                return;
            }
            lastUri = uri;
            lastMime = message;
            status.setText(getString(R.string.saved, message));
            refreshShutter();
        });
    }

    void refreshShutter() {
        // The recording state comes from CameraX while that video path is active, and from
        // CameraController otherwise.
        boolean recording = qualityVideoActive ? qualityVideo.isRecording() : camera.isRecording();
        shutter.setText(!videoMode ? R.string.take_photo : recording ? R.string.stop : R.string.record);
        // Pause is enabled only in video mode while a recording runs. The slow-motion and
        // time-lapse labels always follow CameraController.
        pauseVideo.setEnabled(videoMode && recording);
        slowMotion.setText(camera.isSlowMotionRecording() ? R.string.stop : R.string.slow_motion);
        timeLapse.setText(camera.isTimeLapseRecording() ? R.string.stop : R.string.time_lapse);
    }

    /** A Camera2 recording has begun: stop and pause name the next action; slow motion names its profile. */
    void onRecordingStarted() {
        refreshShutter();
        pauseVideo.setText(R.string.pause_video);
        // slowMotionProfile is set in toggleSlowMotion before startSlowMotion, so it is present
        // when a slow-motion recording reports its start.
        if (camera.isSlowMotionRecording()) status.setText(slowMotionProfile.label);
    }

    /** 4:3 for photos; for video the shape of the profile that will be recorded. */
    private void framePreview() {
        // A 1920x1080 Camera2 profile frames the preview at 1920:1080. CameraX video uses 16:9 and
        // photos use 4:3. CameraController receives the same ratio even while CameraX is active.
        VideoProfile profile = camera.getVideoProfile();
        int width = 4;
        int height = 3;
        if (videoMode) {
            boolean camera2 = onCamera2Path() && profile != null;
            width = camera2 ? profile.width : 16;
            height = camera2 ? profile.height : 9;
        }
        previewFrame.setAspectRatio(width, height);
        camera.setPreviewAspectRatio(width, height);
    }

    private void switchMode(boolean video) {
        // The old path is closed before videoMode flips; startCamera then chooses the path from
        // the new mode's flag.
        stopCamera();
        videoMode = video;
        mode.setText(video ? R.string.video : R.string.photo);
        refreshShutter();
        startCamera();
    }

    private void switchFacing() {
        facing = facing == CameraCharacteristics.LENS_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        // On Camera2, camera2Ready drops so that onCamera2 jobs wait for the reopened lens.
        // CameraX is simply restarted on the new lens.
        if (onCamera2Path()) {
            camera2Ready = false;
            camera.setFacing(facing);
        } else if (videoMode) {
            qualityVideo.start(facing);
        } else {
            qualityCamera.start(facing);
        }
    }

    /**
     * The CameraX photo controller handles flash only while it is active; in every other case the
     * toggle goes to CameraController.
     */
    private void toggleFlash() {
        if (qualityPhotoActive) {
            qualityCamera.setFlashEnabled(!qualityCamera.isFlashEnabled());
            flash.setSelected(qualityCamera.isFlashEnabled());
        } else {
            camera.toggleFlash();
            flash.setSelected(camera.isFlashEnabled());
        }
    }

    /** Storage before every capture; heavy captures also wait for the device to cool down. */
    private boolean guard(boolean video, boolean heavy) {
        // Storage is checked for every capture. Photos taken with the shutter pass heavy as false,
        // so only storage can block them, while recordings and special captures also face the
        // thermal check.
        if (!(video ? StorageGuard.enoughForVideo(this) : StorageGuard.enoughForPhoto(this))) {
            status.setText(R.string.storage_low);
            return false;
        }
        int thermal = getSystemService(PowerManager.class).getCurrentThermalStatus();
        // Heavy captures are refused when ThermalGuard says the current thermal status blocks
        // them, and the status text names that level.
        if (heavy && ThermalGuard.blocksHeavyCapture(thermal)) {
            status.setText(getString(R.string.too_hot, ThermalGuard.label(thermal)));
            return false;
        }
        return true;
    }

    private void takePhoto() {
        if (!guard(false, false)) return;
        // Without an active CameraX photo path, the shot moves photo onto Camera2 and is taken
        // once the session is ready.
        if (qualityPhotoActive) qualityCamera.takePhoto();
        else onCamera2(() -> camera.capturePhoto());
    }

    /** RAW, maximum resolution and Motion Photo leave extensions, pro mode or HEIC: the controls follow. */
    private void heavyCapture(Runnable capture) {
        // The guard runs before onCamera2, so a capture refused for storage or heat never moves
        // the mode to Camera2.
        if (guard(false, true)) onCamera2(() -> {
            capture.run();
            showModes();
        });
    }

    /**
     * Best Shot and long exposure capture on the standard session; under an extension there is
     * none, so the extension is switched off first and the user presses again.
     */
    private void standardCapture(Runnable capture) {
        // Captures immediately when no extension is active.
        if (!camera.getExtensionMode().enabled()) {
            capture.run();
            return;
        }
        // Nothing is captured on this press; the user presses again once the extension is off.
        camera.setExtensionMode(ExtensionMode.OFF);
        showExtension();
        status.setText(R.string.standard_needed);
    }

    private void toggleRecording() {
        if (qualityVideoActive) {
            // The CameraX stop does not refresh the labels here; the save callback's
            // refreshShutter updates them.
            if (qualityVideo.isRecording()) qualityVideo.stopRecording();
            else if (guard(true, true)) qualityVideo.startRecording();
        } else if (camera.isRecording()) {
            // A Camera2 stop refreshes at once. A Camera2 start is labelled later by
            // onRecordingStarted.
            camera.stopVideo();
            refreshShutter();
        } else if (guard(true, true)) {
            onCamera2(() -> camera.startVideo());
        }
    }

    private void togglePause() {
        if (qualityVideoActive) {
            // On CameraX the pause button's text is not changed here.
            qualityVideo.togglePause();
        } else {
            camera.toggleVideoPause();
            pauseVideo.setText(camera.isVideoPaused() ? R.string.resume_video : R.string.pause_video);
        }
    }

    private void toggleSlowMotion() {
        // Stopping skips the guard, so a recording can always be ended.
        if (camera.isSlowMotionRecording()) {
            camera.stopSlowMotion();
        } else if (guard(true, true)) {
            onCamera2(() -> {
                List<HighSpeedProfile> profiles = camera.getHighSpeedProfiles();
                // A lens without high-speed profiles shows a message and records nothing.
                if (profiles.isEmpty()) {
                    status.setText(R.string.slow_motion_unavailable);
                    return;
                }
                // The first high-speed profile the controller lists is always the one used.
                slowMotionProfile = profiles.get(0);
                camera.startSlowMotion(slowMotionProfile);
            });
        }
    }

    private void toggleTimeLapse() {
        // With a speed of 10, a 60-second recording plays back in about 6 seconds.
        if (camera.isTimeLapseRecording()) camera.stopTimeLapse();
        else if (guard(true, true)) onCamera2(() -> camera.startTimeLapse(TIME_LAPSE_SPEED));
    }

    private void nextExtension() {
        // Moves to the next list entry and wraps: with OFF, A and B, the mode after B is OFF. A
        // mode that is not in the list gives indexOf -1, and so the first entry.
        int next = (extensionModes.indexOf(camera.getExtensionMode()) + 1) % extensionModes.size();
        camera.setExtensionMode(extensionModes.get(next));
        showModes();
    }

    private void nextPhotoFormat() {
        // The lens's formats are copied into a list so they can be indexed; a format that is not
        // in it restarts the cycle at the first entry.
        List<PhotoFormat> formats = new ArrayList<>(capabilities.photoFormats);
        photoFormat = formats.get((formats.indexOf(photoFormat) + 1) % formats.size());
        camera.setPhotoFormat(photoFormat);
        showModes();
    }

    private void nextVideoProfile() {
        if (videoProfiles.isEmpty()) return;
        // Steps one profile forward with wraparound, starting from the controller's current
        // profile.
        VideoProfile next = videoProfiles.get((videoProfiles.indexOf(camera.getVideoProfile()) + 1) % videoProfiles.size());
        camera.setVideoProfile(next);
        // If the controller kept another profile, the status reports the lock and the label and
        // frame stay unchanged.
        if (camera.getVideoProfile() != next) {
            status.setText(R.string.profile_locked);
            return;
        }
        videoQuality.setText(next.label);
        framePreview();
    }

    private void nextStabilization() {
        List<Integer> modes = camera.getAvailableVideoStabilizationModes();
        // Cycles through the modes the controller offers, starting after its current one.
        camera.setVideoStabilizationMode(modes.get((modes.indexOf(camera.getVideoStabilizationMode()) + 1) % modes.size()));
        showStabilization();
    }

    private void showStabilization() {
        // Any mode other than OFF is shown as on.
        stabilization.setText(camera.getVideoStabilizationMode() == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF
                ? R.string.stabilization_off : R.string.stabilization_on);
    }

    private void listenToProControls() {
        pro.setOnClickListener(v -> {
            boolean on = pro.isChecked();
            onCamera2(() -> {
                camera.setProMode(on);
                // The controller's answer decides the result: a refused pro mode shows a message,
                // and showModes unchecks the box.
                if (on && !camera.isProMode()) status.setText(R.string.pro_unavailable);
                showModes();
            });
        });
        CheckBox awbLock = findViewById(R.id.awb_lock);
        awbLock.setOnClickListener(v -> {
            boolean on = awbLock.isChecked();
            onCamera2(() -> camera.setAwbLock(on));
        });
        // The label array is indexed by ordinal, so its order must match AePriorityMode.
        aePriority.setText(getResources().getStringArray(R.array.ae_priority_modes)[0]);
        aePriority.setOnClickListener(v -> onCamera2(() -> {
            // Steps to the next enum constant and wraps from the last back to the first.
            aePriorityMode = AePriorityMode.values()[(aePriorityMode.ordinal() + 1) % AePriorityMode.values().length];
            camera.setAePriorityMode(aePriorityMode);
            aePriority.setText(getResources().getStringArray(R.array.ae_priority_modes)[aePriorityMode.ordinal()]);
            showModes();
        }));
        iso.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // Progress is an offset from the lowest ISO: with a range of 100 to 3200, progress 300
            // gives ISO 400.
            int value = capabilities.isoRange.getLower() + progress;
            camera.setManualIso(value);
            status.setText(getString(R.string.iso_value, value));
        })));
        shutterTime.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // The slider maps onto the exposure range logarithmically through exposureAt, and the
            // result is kept for long-exposure captures.
            exposureNs = exposureAt(capabilities.exposureTimeRange, progress);
            camera.setManualExposureNs(exposureNs);
            // From 0.3 s on, tenths of a second name the exposure closer than a 1/n fraction.
            status.setText(getString(R.string.shutter_value, exposureNs >= 300_000_000L
                    ? String.format(Locale.US, "%.1f", exposureNs / 1e9)
                    : "1/" + Math.round(1e9 / exposureNs)));
        })));
        focus.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // The distance scales linearly from 0 diopters to the lens's minimum focus distance.
            float diopters = capabilities.minFocusDistance * progress / SLIDER_STEPS;
            camera.setManualFocusDistance(diopters);
            status.setText(getString(R.string.focus_value, diopters));
        })));
        ev.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // With a compensation range of -12 to 12, progress 12 gives 0.
            int value = capabilities.exposureCompensation.getLower() + progress;
            camera.setExposureCompensation(value);
            status.setText(getString(R.string.ev_value, value));
        })));
        kelvin.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // The kelvin value is the slider's offset from the lowest color temperature.
            kelvinValue = capabilities.colorTemperatureRange.getLower() + progress;
            applyWhiteBalance();
        })));
        tint.setOnSeekBarChangeListener(new CameraActivitySeekBarListener(this, (bar, progress) -> onCamera2(() -> {
            // Progress 50 means no tint; progress 80 gives +30.
            tintValue = progress - 50;
            applyWhiteBalance();
        })));
    }

    private void applyWhiteBalance() {
        // The status shows the temperature and tint read back from the controller, which can
        // differ from the values requested.
        camera.setManualWhiteBalance(true, kelvinValue, tintValue);
        status.setText(getString(R.string.white_balance_value, camera.getColorTemperatureKelvin(), camera.getColorTint()));
    }

    /** Each slider spans its range in CameraCapabilities; shutter time on a logarithmic scale. */
    private void configureProControls(CameraCapabilities lens) {
        iso.setMax(lens.isoRange.getUpper() - lens.isoRange.getLower());
        ev.setMax(lens.exposureCompensation.getUpper() - lens.exposureCompensation.getLower());
        // The EV slider starts at the controller's current compensation rather than at the middle.
        ev.setProgress(camera.getExposureCompensation() - lens.exposureCompensation.getLower());
        kelvin.setMax(lens.colorTemperatureRange.getUpper() - lens.colorTemperatureRange.getLower());
        kelvin.setProgress(kelvinValue - lens.colorTemperatureRange.getLower());
        tint.setProgress(tintValue + 50);
        shutterTime.setMax(SLIDER_STEPS);
        focus.setMax(SLIDER_STEPS);
        Range<Long> range = lens.exposureTimeRange;
        // For a range of 100 µs to 1 s, span is ln 10⁴. The default 10 ms gives ln 100 divided by
        // that, which is 0.5, so progress 500. When the upper and lower limits are equal the span
        // is 0, and the slider is set to 0 instead of dividing by zero.
        double span = Math.log((double) range.getUpper() / range.getLower());
        shutterTime.setProgress(span <= 0 ? 0
                : (int) Math.round(SLIDER_STEPS * Math.log((double) range.clamp(exposureNs) / range.getLower()) / span));
    }

    /**
     * The inverse of the mapping in configureProControls: progress 0 gives the lowest time and
     * SLIDER_STEPS the highest. For a range of 100 µs to 1 s, progress 500 gives 100 µs × 10²,
     * which is 10 ms.
     */
    private static long exposureAt(Range<Long> range, int progress) {
        double fraction = (double) progress / SLIDER_STEPS;
        return Math.round(range.getLower() * Math.pow((double) range.getUpper() / range.getLower(), fraction));
    }

    private void applyMonitor(boolean histogramOn, boolean zebraOn, boolean peakingOn) {
        // The controller refuses monitoring while the scanner has the analysis stream.
        if (scanner.isChecked()) {
            clearMonitorToggles();
            return;
        }
        // The boxes are set again from the values captured at the click, because onCamera2Ready
        // may have cleared them in the meantime.
        histogram.setChecked(histogramOn);
        zebra.setChecked(zebraOn);
        peaking.setChecked(peakingOn);
        monitorOverlay.setHistogramEnabled(histogramOn);
        monitorOverlay.setZebraEnabled(zebraOn);
        monitorOverlay.setPeakingEnabled(peakingOn);
        analyzer.setEnabled(histogramOn, zebraOn, peakingOn);
        // Monitoring runs on the standard session, which an extension replaces.
        if (monitorOverlay.isAnyEnabled() && camera.getExtensionMode().enabled()) {
            camera.setExtensionMode(ExtensionMode.OFF);
            showExtension();
        }
        // The analyzer's submit method is the frame sink. When every monitor is off the overlay is
        // cleared, so no stale histogram remains.
        camera.setMonitorAnalysisEnabled(monitorOverlay.isAnyEnabled(), analyzer::submit);
        if (!monitorOverlay.isAnyEnabled()) monitorOverlay.clear();
    }

    private void applyScanner(boolean on) {
        scanner.setChecked(on);
        scannerOverlay.setScannerEnabled(on);
        // Afterwards the extension label is re-read, since the controller decides the extension
        // state after the change.
        camera.setScannerAnalysisEnabled(on, scannerListener);
        showExtension();
        // The scanner takes the analysis stream, so monitoring stops.
        if (on) clearMonitorToggles();
    }

    /**
     * Resets only the checkboxes and the overlay; the analyzer and the controller are not called
     * here.
     */
    private void clearMonitorToggles() {
        histogram.setChecked(false);
        zebra.setChecked(false);
        peaking.setChecked(false);
        monitorOverlay.setHistogramEnabled(false);
        monitorOverlay.setZebraEnabled(false);
        monitorOverlay.setPeakingEnabled(false);
        monitorOverlay.clear();
    }

    private void listenToLevel() {
        // The listener is unregistered first, so repeated calls never register it twice.
        sensors.unregisterListener(levelListener);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registers only when the level is on, the device has an accelerometer and the activity is
        // resumed.
        if (level.isLevelEnabled() && accelerometer != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            sensors.registerListener(levelListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void showExtension() {
        // The label array is indexed by ordinal, so its order must match ExtensionMode;
        // photo_formats in showModes depends on the same rule.
        extension.setText(getResources().getStringArray(R.array.extension_modes)[camera.getExtensionMode().ordinal()]);
    }

    /** The extension, pro and format controls show the camera's state; the format is the one it saves. */
    private void showModes() {
        showExtension();
        pro.setChecked(camera.isProMode());
        photoFormat = camera.getPhotoFormat();
        format.setText(getResources().getStringArray(R.array.photo_formats)[photoFormat.ordinal()]);
    }

    void showRoll(float degrees) {
        level.setRollDegrees(degrees);
    }
}
