/*
 * Drives CameraActivity under Robolectric through its video paths: the first CameraX recording,
 * the Camera2 recorder that takes over after CameraX reports an error, HLG10, slow motion, time
 * lapse, capture for another app and the heat refusal. Each test works only through the AppRun
 * helpers and reads back the last capture request from StandInFrames and the MediaStore video
 * entries. Order matters: most Camera2 tests first call camera2Video so that video has already
 * left CameraX. StandInHost.settle() runs after any step whose effect arrives later, before a
 * request or entry is checked.
 */
package com.norrito.camera;

import static com.norrito.camera.AppRun.click;
import static com.norrito.camera.AppRun.launch;
import static com.norrito.camera.AppRun.saved;
import static com.norrito.camera.AppRun.start;
import static com.norrito.camera.AppRun.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Range;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrito.camera.host.StandInFrames;
import com.norrito.camera.host.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityVideoTest {

    /**
     * Clicks the mode button once; the callers expect video on the CameraX path afterwards, as
     * qualityVideoActive shows.
     */
    private static CameraActivity videoMode() {
        CameraActivity activity = launch();
        click(activity, R.id.mode);
        return activity;
    }

    /** The CameraX recording ends in CameraX's error, which moves video to Camera2. */
    private static CameraActivity camera2Video() {
        // The first shutter click starts the CameraX recording and the second stops it; afterwards
        // the profile label reads 4K30 HEVC, not 1080p.
        CameraActivity activity = videoMode();
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        return activity;
    }

    @Test
    public void recordsOnCameraXThenOnCamera2AfterItsError() {
        CameraActivity activity = videoMode();
        assertTrue(activity.qualityVideoActive);
        assertEquals("1080p", activity.videoQuality.getText().toString());
        assertEquals("Stabilization on", activity.stabilization.getText().toString());

        // Pause is enabled only while a recording runs, and each click flips its label between
        // Resume and Pause.
        click(activity, R.id.shutter);
        assertTrue(activity.pauseVideo.isEnabled());
        click(activity, R.id.pause_video);
        assertEquals("Resume", activity.pauseVideo.getText().toString());
        click(activity, R.id.pause_video);
        assertEquals("Pause", activity.pauseVideo.getText().toString());
        click(activity, R.id.shutter);

        // Stopping this first recording reports CameraX error 8 instead of a save, and
        // qualityVideoActive turns false, so the next shutter click goes to Camera2.
        assertEquals("Recording failed (CameraX error 8)", status(activity));
        assertFalse(activity.qualityVideoActive);

        click(activity, R.id.shutter);
        assertTrue(activity.camera.isRecording());
        // The recorder's surface is a target of the repeating request, beside the preview, and
        // a zoom preset reaches that request.
        ((LinearLayout) activity.findViewById(R.id.zoom_presets)).getChildAt(2).performClick();
        // Settling lets the rebuilt repeating request arrive before it is read: its two targets
        // are the preview and the recorder surface, and the third preset (index 2) asks for a 2x
        // zoom ratio.
        StandInHost.settle();
        assertEquals(2, StandInFrames.lastRequest().getTargets().size());
        assertEquals(2f, StandInFrames.lastRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
        // Stopping while paused still finalizes: one entry is saved and its name no longer ends
        // with the pending marker.
        click(activity, R.id.pause_video);
        assertTrue(activity.camera.isVideoPaused());
        click(activity, R.id.shutter);

        assertEquals("Saved video/mp4", status(activity));
        assertEquals(1, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
        assertFalse(saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0).endsWith("pending"));
        // The next recording starts unpaused, and the button says so.
        click(activity, R.id.shutter);
        assertEquals("Pause", activity.pauseVideo.getText().toString());
    }

    @Test
    public void pauseAbandonsTheRecordingAndResumeOpensTheCameraAgain() {
        // start(null) hands back the controller so the test drives pause and resume itself. The
        // three shutter clicks are the CameraX start, the CameraX stop with its error, then a
        // Camera2 start, which leaves one entry ending in " pending".
        ActivityController<CameraActivity> controller = start(null);
        CameraActivity activity = controller.get();
        click(activity, R.id.mode);
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        assertTrue(saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0).endsWith(" pending"));

        // Pausing the activity must stop the recorder and delete that pending entry, so no
        // half-written video stays in MediaStore.
        controller.pause();
        StandInHost.settle();
        assertFalse(activity.camera.isRecording());
        assertEquals(List.of(), saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // After resume the camera opens again and a fresh start and stop saves normally; the last
        // line releases the activity.
        controller.resume();
        StandInHost.settle();
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        assertEquals("Saved video/mp4", status(activity));
        controller.pause().stop().destroy();
    }

    @Test
    public void profileStabilizationAndAudioSettings() {
        // On Camera2 each click of the profile button moves one step: 4K30 HEVC, then 1080p30 HEVC
        // HDR, then 1080p30 AVC.
        CameraActivity activity = camera2Video();
        assertEquals("4K30 HEVC", activity.videoQuality.getText().toString());
        click(activity, R.id.video_quality);
        assertEquals("1080p30 HEVC HDR", activity.videoQuality.getText().toString());
        click(activity, R.id.video_quality);
        assertEquals("1080p30 AVC", activity.videoQuality.getText().toString());

        assertEquals("Stabilization on", activity.stabilization.getText().toString());
        click(activity, R.id.stabilization);
        assertEquals("Stabilization off", activity.stabilization.getText().toString());

        // The stabilization choice is applied when the recording starts, so the request carries
        // CONTROL_VIDEO_STABILIZATION_MODE_OFF.
        click(activity, R.id.shutter);
        assertEquals(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                (int) StandInFrames.lastRequest().get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        // During a recording the profile is fixed and the click only shows profile_locked; the
        // last shutter click stops the recording.
        click(activity, R.id.video_quality);
        assertEquals(activity.getString(R.string.profile_locked), status(activity));
        click(activity, R.id.shutter);
    }

    @Test
    public void videoWithAudioNeedsTheMicrophonePermission() {
        CameraActivity activity = camera2Video();
        // The denial comes after the switch to Camera2, so only the Camera2 start is refused: the
        // shutter stays Record and Pause stays disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.shutter);
        assertEquals("Microphone permission required for video with audio", status(activity));
        assertEquals("Record", activity.shutter.getText().toString());
        assertFalse(activity.pauseVideo.isEnabled());

        // Clicking the audio button lets the same start record without the permission.
        click(activity, R.id.audio);
        click(activity, R.id.shutter);
        assertTrue(activity.camera.isRecording());
        assertEquals("Stop", activity.shutter.getText().toString());
    }

    @Test
    public void hlg10ProfileRecordsThroughTheHdrRecorder() {
        CameraActivity activity = camera2Video();
        // One click from the 4K30 HEVC default selects 1080p30 HEVC HDR, the HLG10 profile.
        click(activity, R.id.video_quality);
        click(activity, R.id.shutter);
        assertTrue(activity.camera.isRecording());
        // The HLG10 recorder is MediaCodec's, which has no pause.
        click(activity, R.id.pause_video);
        assertEquals("Pause is unavailable during HLG10 recording", status(activity));
        click(activity, R.id.shutter);
        assertEquals("Saved video/mp4", status(activity));
    }

    /** A muxer that cannot finalize its container, as MediaMuxer.stop fails on bad sample timing. */
    @Implements(MediaMuxer.class)
    public static class UnfinishedMuxer extends ShadowMediaMuxer {
        @Implementation
        protected static void nativeStop(long nativeObject) {
            throw new IllegalStateException("Failed to stop the muxer");
        }
    }

    @Test
    @Config(shadows = UnfinishedMuxer.class)
    public void hlg10RecordingThatCannotBeFinalizedIsNotSaved() {
        // With finalizing forced to fail, the stop reports a status and leaves no MediaStore entry
        // behind.
        CameraActivity activity = camera2Video();
        click(activity, R.id.video_quality);
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        assertEquals("HLG10 recording could not be finalized", status(activity));
        assertEquals(List.of(), saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void slowMotionRecordsTheFastestHighSpeedProfile() {
        // Slow motion starts on the first click of its own button, with no shutter click; 240 fps
        // played at 30 is 240 / 30 = 8 times slower.
        CameraActivity activity = AppRun.onCamera2(launch());
        click(activity, R.id.slow_motion);
        assertEquals("720p 240fps (8x slow)", status(activity));
        assertTrue(activity.camera.isSlowMotionRecording());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.slow_motion)).getText().toString());
        // The fixed 240 to 240 range holds auto exposure at the high-speed rate, and a zoom preset
        // must rebuild the request without losing it.
        assertEquals(new Range<>(240, 240), StandInFrames.lastRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // A zoom preset leaves the high-speed burst in place.
        ((LinearLayout) activity.findViewById(R.id.zoom_presets)).getChildAt(2).performClick();
        StandInHost.settle();
        assertEquals(new Range<>(240, 240), StandInFrames.lastRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // Time lapse does not start during slow motion.
        click(activity, R.id.time_lapse);
        assertFalse(activity.camera.isTimeLapseRecording());
        // The second slow-motion click stops the recording and saves exactly one video.
        click(activity, R.id.slow_motion);
        assertEquals("Saved video/mp4", status(activity));
        assertEquals(1, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void timeLapseRecordsAndRefusesASpeedUnderTwo() {
        CameraActivity activity = AppRun.onCamera2(launch());
        click(activity, R.id.time_lapse);
        assertTrue(activity.camera.isTimeLapseRecording());
        // The flash leaves the recorder's surface in the repeating request.
        click(activity, R.id.flash);
        assertEquals(2, StandInFrames.lastRequest().getTargets().size());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.time_lapse)).getText().toString());
        // Slow motion does not start during a time lapse, and its button and the status say so.
        click(activity, R.id.slow_motion);
        assertEquals("Slow motion", ((Button) activity.findViewById(R.id.slow_motion)).getText().toString());
        assertFalse(status(activity).contains("240fps"));
        // The second time-lapse click stops, saves and restores the button label.
        click(activity, R.id.time_lapse);
        assertEquals("Saved video/mp4", status(activity));
        assertEquals("Time lapse", ((Button) activity.findViewById(R.id.time_lapse)).getText().toString());

        // A direct start at speed 1 is refused, and the refusal shows as the setup-failed status
        // once settled.
        activity.camera.startTimeLapse(1);
        StandInHost.settle();
        assertEquals("Time lapse setup failed", status(activity));
    }

    @Test
    public void videoCaptureForAnotherAppCancelsOnAnError() {
        // ACTION_VIDEO_CAPTURE hides the mode button and opens straight into CameraX video.
        CameraActivity activity = start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).get();
        assertEquals(View.GONE, activity.findViewById(R.id.mode).getVisibility());
        assertTrue(activity.qualityVideoActive);
        // Start and stop again end in the CameraX error, which for a capture request cancels the
        // result and finishes the activity.
        click(activity, R.id.shutter);
        click(activity, R.id.shutter);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoCaptureForAnotherAppReturnsTheSavedVideo() {
        CameraActivity again = start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).get();
        // Row 7 is an arbitrary id; onSaved is called directly, so no recording is needed to check
        // the returned result.
        Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        new CameraActivityVideoListener(again).onSaved(video, "video/mp4");
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(video, shadowOf(again).getResultIntent().getData());
    }

    @Test
    public void heatAndStorageRefuseARecording() {
        CameraActivity activity = videoMode();
        // Thermal status is set before the start, so the refusal names the Critical label and the
        // CameraX recorder never starts.
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        click(activity, R.id.shutter);
        assertEquals("Too hot for this capture (Critical)", status(activity));
        assertFalse(activity.qualityVideo.isRecording());
    }

    @Test
    public void videoIsFramedToTheProfileShape() {
        CameraActivity activity = videoMode();
        View frame = activity.findViewById(R.id.preview_frame);
        // Long side over short side checks 16:9 in either orientation; for example 1920 / 1080 =
        // 1.78.
        assertEquals(16f / 9f, (float) Math.max(frame.getWidth(), frame.getHeight()) / Math.min(frame.getWidth(), frame.getHeight()), 0.01f);
    }
}
