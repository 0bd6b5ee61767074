/*
 * Drives the camera activity through its Camera2 path and its pro and monitoring tools, and checks
 * what reaches the status text, the capture requests and the media store. Most tests first move
 * photos to Camera2 with onCamera2, then click or slide controls through AppRun, which settles the
 * host before any assertion reads StandInFrames.lastRequest or the saved rows. A scene set with
 * StandInCameras.film holds until the after-method clears it, so tests that film a bitmap do it
 * before launch.
 */
package com.norrito.camera;

import static com.norrito.camera.AppRun.click;
import static com.norrito.camera.AppRun.launch;
import static com.norrito.camera.AppRun.onCamera2;
import static com.norrito.camera.AppRun.read;
import static com.norrito.camera.AppRun.saved;
import static com.norrito.camera.AppRun.slide;
import static com.norrito.camera.AppRun.standard;
import static com.norrito.camera.AppRun.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norrito.camera.host.StandInCameras;
import com.norrito.camera.host.StandInFrames;
import com.norrito.camera.host.StandInHost;
import com.norrito.camera.ui.ProMonitorAnalyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityCamera2Test {

    @After
    public void plainScene() {
        // film is a static call, so a scene filmed in one test would carry into the next unless it
        // is cleared here.
        StandInCameras.film(null);
    }

    @Test
    public void extensionsCycleShowPostviewAndTakeStrength() {
        // The back lens's extension cycle starts at Auto on Camera2, so the first press gives HDR
        // and the second Night.
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.extension);
        assertEquals("HDR", activity.extension.getText().toString());
        click(activity, R.id.extension);
        assertEquals("Night", activity.extension.getText().toString());

        // The strength slider starts full at 100; sliding it to 40 updates the status and sets
        // EXTENSION_STRENGTH in the newest repeating request.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.extension_strength)).getProgress());
        slide(activity, R.id.extension_strength, 40);
        assertEquals("Strength 40%", status(activity));
        assertEquals(40, (int) StandInFrames.lastRequest().get(CaptureRequest.EXTENSION_STRENGTH));
        // EV progress counts up from the lens's lowest compensation: on the back lens 16 gives +4,
        // and 24 gives +12 in the lens-switch test, so that range starts at -12.
        slide(activity, R.id.ev, 16);
        assertEquals("EV +4", status(activity));
        assertEquals(4, (int) StandInFrames.lastRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // A shutter press inside Night still saves a JPEG, and the thumbnail gets a drawable,
        // which is the postview the test name checks.
        click(activity, R.id.shutter);
        assertNotNull(activity.thumbnail.getDrawable());
        assertEquals("Saved image/jpeg", status(activity));
    }

    @Test
    public void cameraXNightAndPortraitFollowTheLensExtensions() {
        // This test stays on CameraX: both mode buttons show, since the back lens offers both, and
        // choosing one turns the other off.
        CameraActivity activity = launch();
        assertEquals(View.VISIBLE, activity.modeNight.getVisibility());
        assertEquals(View.VISIBLE, activity.modePortrait.getVisibility());
        click(activity, R.id.mode_night);
        assertTrue(activity.qualityCamera.isNightEnabled());
        assertEquals("Night", activity.extension.getText().toString());
        click(activity, R.id.mode_portrait);
        assertFalse(activity.qualityCamera.isNightEnabled());
        assertEquals("Auto", activity.extension.getText().toString());

        // The front lens offers night but no bokeh.
        click(activity, R.id.facing);
        // After the switch to the front lens, Night stays visible, Portrait hides and the portrait
        // setting is off.
        assertEquals(View.VISIBLE, activity.modeNight.getVisibility());
        assertEquals(View.GONE, activity.modePortrait.getVisibility());
        assertFalse(activity.qualityCamera.isPortraitEnabled());
    }

    @Test
    public void proModeDrivesTheSensorManually() {
        CameraActivity activity = launch();
        // The colour temperature control is hidden before pro mode is on, and stays hidden after
        // it on this host.
        assertEquals(View.GONE, activity.findViewById(R.id.kelvin).getVisibility());
        // Turning pro mode on leaves no extension chosen, so the label reads Standard.
        click(activity, R.id.pro);
        assertTrue(activity.camera.isProMode());
        assertEquals("Standard", activity.extension.getText().toString());

        // Progress 350 shows as ISO 400, and the request carries 400 with auto exposure off, which
        // Camera2 needs before it applies a manual sensitivity.
        slide(activity, R.id.iso, 350);
        assertEquals("ISO 400", status(activity));
        CaptureRequest preview = StandInFrames.lastRequest();
        assertEquals(400, (int) preview.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));

        // Focus progress 500 reaches the request as a lens focus distance of 5.0, within 0.01.
        slide(activity, R.id.focus, 500);
        assertEquals(5f, StandInFrames.lastRequest().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.01f);
        // The AWB lock checkbox sets the lock key to true in the newest request.
        click(activity, R.id.awb_lock);
        assertTrue(StandInFrames.lastRequest().get(CaptureRequest.CONTROL_AWB_LOCK));
        // The AE priority and colour temperature keys are API 36; this host runs API 35, so those
        // controls stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ae_priority).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.kelvin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tint).getVisibility());
    }

    @Test
    public void proModeNeedsManualSensorControl() {
        // The front lens has no manual sensor control, so pro mode refuses, stays off and shows
        // the pro_unavailable text.
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.facing);
        click(activity, R.id.pro);
        assertFalse(activity.camera.isProMode());
        assertEquals(activity.getString(R.string.pro_unavailable), status(activity));
    }

    @Test
    public void aNewLensTakesOnlyTheZoomExposureAndProModeItHas() {
        // The back lens is set to its widest preset, EV +12 and pro mode, and then the switch to
        // the front lens must bring each one within what that lens supports.
        CameraActivity activity = onCamera2(launch());
        // A standard session first, so the zoom and exposure go into a plain Camera2 session.
        standard(activity);
        ((LinearLayout) activity.findViewById(R.id.zoom_presets)).getChildAt(0).performClick();
        slide(activity, R.id.ev, 24);
        assertEquals("EV +12", status(activity));
        click(activity, R.id.pro);

        // The front lens zooms 1x to 4x, takes EV -8 to +8 and has no manual sensor control.
        click(activity, R.id.facing);
        // Zoom falls to the front lens's 1x floor and EV +12 is cut to its +8 ceiling; the slider
        // shows 16 because on this lens it counts up from -8.
        CaptureRequest preview = StandInFrames.lastRequest();
        assertEquals(1f, preview.get(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
        assertEquals(8, (int) preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(8 + 8, ((SeekBar) activity.findViewById(R.id.ev)).getProgress());
        // Both the camera's pro state and the checkbox are cleared, so the control and the session
        // agree.
        assertFalse(activity.camera.isProMode());
        assertFalse(((CheckBox) activity.findViewById(R.id.pro)).isChecked());
    }

    @Test
    public void histogramOfTheFilmedScene() {
        // The left half is black and the right half white, so the histogram should split evenly
        // between its darkest and brightest bins.
        Bitmap halves = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(halves).drawRect(320, 0, 640, 480, white);
        StandInCameras.film(halves);
        CameraActivity activity = launch();

        click(activity, R.id.histogram);

        // The monitor overlay's last analyser result is read by reflection from its result field.
        ProMonitorAnalyzer.Result result = ReflectionHelpers.getField(activity.findViewById(R.id.monitor_overlay), "result");
        int total = result.width * result.height;
        // Bins 0 and 63 together must hold over 90% of the pixels and differ by under 10% of them,
        // since the two halves are equal in area.
        assertTrue(result.histogram[0] + result.histogram[63] > total * 0.9);
        assertTrue(Math.abs(result.histogram[0] - result.histogram[63]) < total * 0.1);
    }

    @Test
    public void gridAndLevelFollowTheTilt() {
        CameraActivity activity = launch();
        // The grid toggle makes the grid view visible; the level toggle then starts the level,
        // which listens to the accelerometer.
        click(activity, R.id.grid_toggle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
        click(activity, R.id.level_toggle);

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Gravity of 9.81 split by a 10-degree tilt: x = -9.81 sin 10 ≈ -1.70 and y = 9.81 cos 10
        // ≈ 9.66, so the level should read a roll of -10 degrees.
        SensorEvent tilt = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{
                (float) (-9.81 * Math.sin(Math.toRadians(10))), (float) (9.81 * Math.cos(Math.toRadians(10))), 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(tilt);

        // rollDegrees is read by reflection from the level view and must be within 0.1 of -10.
        float roll = ReflectionHelpers.getField(activity.findViewById(R.id.level), "rollDegrees");
        assertEquals(-10f, roll, 0.1f);
    }

    @Test
    public void scannerReadsTheFilmedQrCode() throws Exception {
        // The 400 px code is drawn black on white at (120, 40), centred in the 640 by 480 scene
        // with 120 px on each side and 40 above and below.
        BitMatrix code = new QRCodeWriter().encode("norrito:scanner-test", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) if (code.get(x, y)) scene.setPixel(120 + x, 40 + y, Color.BLACK);
        }
        StandInCameras.film(scene);
        CameraActivity activity = launch();

        // Starting the scanner shows its overlay, and the decoded text becomes the status.
        click(activity, R.id.scanner);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanner_overlay).getVisibility());
        assertEquals("norrito:scanner-test", status(activity));
        // The scanner has the analysis stream, so the histogram stays off.
        click(activity, R.id.histogram);
        // The histogram checkbox stays unchecked after the press, since the scanner holds the
        // analysis stream.
        assertFalse(((CheckBox) activity.findViewById(R.id.histogram)).isChecked());
    }

    @Test
    public void bestShotSavesOneOfItsBurstAndNeedsJpeg() {
        CameraActivity activity = onCamera2(launch());
        // The first Best Shot press comes in the Auto extension the Camera2 path opens on and is
        // refused with standard_needed.
        click(activity, R.id.best_shot);
        assertEquals(activity.getString(R.string.standard_needed), status(activity));
        // The second press, with no step in between, saves, and although Best Shot takes a burst
        // only one image row lands in the store.
        click(activity, R.id.best_shot);
        assertEquals("Saved image/jpeg", status(activity));
        assertEquals(1, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // The format button moves to HEIC, which Best Shot refuses with its own message.
        click(activity, R.id.format);
        click(activity, R.id.best_shot);
        assertEquals("Best Shot requires Standard JPEG mode", status(activity));
    }

    @Test
    public void longExposureTakesTheShutterSliderTime() {
        CameraActivity activity = onCamera2(launch());
        // A standard session first; the status shows progress 700 as 0.7 s.
        standard(activity);
        slide(activity, R.id.shutter_time, 700);
        assertEquals("Shutter 0.7 s", status(activity));
        // The top of the slider, 1000, makes the long exposure request 30 s, which is
        // 30_000_000_000 in the nanoseconds SENSOR_EXPOSURE_TIME takes.
        slide(activity, R.id.shutter_time, 1000);
        click(activity, R.id.long_exposure);

        assertEquals(30_000_000_000L, (long) StandInFrames.lastRequest().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("Saved image/jpeg", status(activity));

        // The front lens has no manual sensor control, so the long exposure is refused.
        click(activity, R.id.facing);
        click(activity, R.id.long_exposure);
        assertEquals("Long Exposure requires manual sensor capability", status(activity));
    }

    @Test
    public void rawSavesADngOnLensesWithRaw() throws Exception {
        CameraActivity activity = onCamera2(launch());
        // A RAW press leaves the extension for Standard and saves a DNG as the first image row.
        click(activity, R.id.raw);
        assertEquals("Saved image/x-adobe-dng", status(activity));
        assertEquals("Standard", activity.extension.getText().toString());
        assertTrue(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0).endsWith(".dng image/x-adobe-dng"));
        // The DNG's first IFD: the RAW stream's size, the back lens's RGGB pattern and the
        // request's 90 degrees; its first sample is the red of the scene's sky, in 10 bits.
        ByteBuffer dng = ByteBuffer.wrap(read(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
                .order(ByteOrder.LITTLE_ENDIAN);
        // TIFF layout: bytes 4 to 7 hold the first IFD's offset, its first two bytes count its
        // entries, and each 12-byte entry has the tag at 0 and the value or offset at 8.
        Map<Integer, Integer> tags = new HashMap<>();
        for (int i = 0, ifd = dng.getInt(4); i < dng.getShort(ifd); i++) {
            // The & 0xFFFF keeps tags above 32767, such as 33422, positive.
            tags.put(dng.getShort(ifd + 2 + i * 12) & 0xFFFF, dng.getInt(ifd + 2 + i * 12 + 8));
        }
        // Tags 256 and 257 are the width and length of the RAW stream, 2048 by 1536.
        assertEquals(2048, (int) tags.get(256));
        assertEquals(1536, (int) tags.get(257));
        // Tag 33422 is the CFA pattern: RGGB as bytes 0, 1, 1, 2 read little-endian as one int
        // gives 0x02010100.
        assertEquals(0x02010100, (int) tags.get(33422));
        // Tag 274 is the orientation, set from the request's 90 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, (int) tags.get(274));
        // Tag 273 points at the strip data; its first 16-bit sample is 120 shifted left two bits,
        // 480, the 8-bit red scaled to 10 bits.
        assertEquals(120 << 2, dng.getShort(tags.get(273)));

        // The front lens offers no RAW, so the press is refused.
        click(activity, R.id.facing);
        click(activity, R.id.raw);
        assertEquals("RAW is not supported by this lens", status(activity));
    }

    @Test
    public void maximumResolutionStillAtTheSensorsFullSize() throws Exception {
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.max_resolution);
        assertEquals("Saved image/jpeg", status(activity));
        // Only the bounds are decoded, which is enough to read the width without building the
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = read(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // A width of 4096 shows the still was taken at the sensor's full size, not the standard
        // still size.
        assertEquals(4096, bounds.outWidth);

        // The front lens has no maximum resolution mode, so the press is refused.
        click(activity, R.id.facing);
        click(activity, R.id.max_resolution);
        assertEquals("Maximum resolution is unavailable on this lens", status(activity));
    }

    @Test
    public void motionPhotoJoinsTheStillAndItsClip() throws Exception {
        // HEIC and pro mode are turned on first, to show that the Motion Photo press resets both.
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.format);
        click(activity, R.id.pro);
        click(activity, R.id.motion_photo);
        // A Motion Photo is a standard JPEG outside pro mode.
        assertFalse(((CheckBox) activity.findViewById(R.id.pro)).isChecked());
        assertEquals("JPEG", ((Button) activity.findViewById(R.id.format)).getText().toString());
        // The flash during the clip leaves the recording's request (preview and clip) in place.
        click(activity, R.id.flash);
        assertEquals(2, StandInFrames.lastRequest().getTargets().size());
        // 2.5 s of host time passes, letting the clip run to its end so the joined file is saved.
        StandInHost.advance(Duration.ofMillis(2500));

        assertEquals("Saved image/jpeg", status(activity));
        List<String> images = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The newest image name starts with MVIMG_.
        assertTrue(images.get(0).startsWith("MVIMG_"));
        // ISO_8859_1 maps each byte to one char, so binary data survives and contains() can find
        // both the XMP flag and the ftyp box of the clip joined to the still.
        String photo = new String(read(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")), StandardCharsets.ISO_8859_1);
        assertTrue(photo.contains("Camera:MotionPhoto=\"1\""));
        assertTrue(photo.contains("ftyp"));
    }

    @Test
    public void closeFocusAssistZoomsToTheWidestLens() {
        CameraActivity activity = onCamera2(launch());
        View closeFocus = activity.findViewById(R.id.close_focus);
        // The close-focus control shows on the back lens.
        assertEquals(View.VISIBLE, closeFocus.getVisibility());
        // Pressing it jumps to the 0.6x wide lens and a standard session, and the shutter still
        // saves a JPEG there.
        click(activity, R.id.close_focus);
        assertEquals("0.6x", activity.zoomLabel.getText().toString());
        assertEquals("Standard", activity.extension.getText().toString());
        click(activity, R.id.shutter);
        assertEquals("Saved image/jpeg", status(activity));

        click(activity, R.id.facing);
        // The front lens hides the control after the switch.
        assertEquals(View.GONE, closeFocus.getVisibility());
    }

    @Test
    public void heatRefusesHeavyCapturesButNotPhotos() {
        CameraActivity activity = onCamera2(launch());
        // Severe thermal status refuses RAW with a message naming the level, while a plain shutter
        // press still saves.
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        click(activity, R.id.raw);
        assertEquals("Too hot for this capture (Severe)", status(activity));
        click(activity, R.id.shutter);
        assertEquals("Saved image/jpeg", status(activity));
    }
}
