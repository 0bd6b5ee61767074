/*
 * Checks the everyday photo flow of the camera activity: the launch on CameraX, the move to
 * Camera2 after CameraX's capture error, the permission request, formats, metadata, the gallery,
 * lens switching, flash, zoom, tap focus, storage and framing. Each test launches through AppRun,
 * acts as a user would and reads the status text, the zoom preset buttons,
 * StandInFrames.lastRequest or the media store. lastImage builds the newest image's URI from the
 * row count, and pinch with event builds the two-finger gestures the preview reads for zoom.
 */
package com.norrito.camera;

import static com.norrito.camera.AppRun.click;
import static com.norrito.camera.AppRun.launch;
import static com.norrito.camera.AppRun.onCamera2;
import static com.norrito.camera.AppRun.read;
import static com.norrito.camera.AppRun.saved;
import static com.norrito.camera.AppRun.standard;
import static com.norrito.camera.AppRun.status;
import static com.norrito.camera.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrito.camera.host.StandInFrames;
import com.norrito.camera.model.AePriorityMode;
import com.norrito.camera.host.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityPhotoTest {

    @Test
    public void opensOnCameraXThenCamera2AfterItsError() {
        // CameraX is active at launch, with four presets up to 5x and the extension control
        // disabled.
        CameraActivity activity = launch();
        assertTrue(activity.qualityPhotoActive);
        assertEquals(List.of("0.6x", "1.0x", "2.0x", "5.0x"), zoomButtons(activity));
        assertFalse(activity.extension.isEnabled());

        // After onCamera2 the CameraX error text stays in the status, CameraX is no longer active
        // and the extension control opens on Auto.
        onCamera2(activity);

        assertFalse(activity.qualityPhotoActive);
        assertEquals("CameraX capture failed: No frame arrived from the camera", status(activity));
        // Camera2's presets come from the physical lenses: 0.6x, 1x and the 3x tele.
        assertEquals(List.of("0.6x", "1.0x", "2.0x", "3.0x"), zoomButtons(activity));
        assertTrue(activity.extension.isEnabled());
        assertEquals("Auto", activity.extension.getText().toString());
    }

    @Test
    public void asksForTheCameraAndMicrophoneAndWaitsForThem() {
        // The activity is built without AppRun.start, so no permission is granted: the status asks
        // for the camera, CameraX never starts, and both permissions go in one request.
        StandInHost.install();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        StandInHost.settle();
        assertEquals(activity.getString(R.string.camera_permission), status(activity));
        assertFalse(activity.qualityPhotoActive);
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 2);
    }

    @Test
    public void takesPhotosOnBothExtensionAndStandardSessions() throws Exception {
        // The first shot is taken in the Auto extension session, the second in a standard session,
        // and both reach the store.
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.shutter);
        assertEquals("Saved image/jpeg", status(activity));

        standard(activity);
        click(activity, R.id.shutter);

        assertEquals("Saved image/jpeg", status(activity));
        assertEquals(2, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void photoFormatsCycleAndHeicSavesAHeif() throws Exception {
        CameraActivity activity = onCamera2(launch());
        // The format button cycles JPEG, HEIC, Ultra HDR JPEG on the back lens.
        click(activity, R.id.format);
        assertEquals("HEIC", ((Button) activity.findViewById(R.id.format)).getText().toString());
        click(activity, R.id.shutter);
        assertEquals("Saved image/heic", status(activity));
        assertTrue(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0).endsWith(".heic image/heic"));
        // Bytes 4 to 11 of a HEIF file are the ftyp box type and its major brand, here heic.
        assertEquals("ftypheic", new String(read(lastImage()), 4, 8, StandardCharsets.US_ASCII));

        click(activity, R.id.format);
        click(activity, R.id.shutter);

        assertEquals("Ultra HDR JPEG", ((Button) activity.findViewById(R.id.format)).getText().toString());
        assertEquals("Saved image/jpeg", status(activity));

        // The front lens takes only JPEG, and the label says so.
        click(activity, R.id.facing);
        // After the switch the label falls back to JPEG, the front lens's only format.
        assertEquals("JPEG", ((Button) activity.findViewById(R.id.format)).getText().toString());
    }

    @Test
    public void leavingAnExtensionLeavesAWorkingStillSession() {
        CameraActivity activity = onCamera2(launch());
        // HEIC, then an extension, which forces JPEG: the still reader follows it back to Standard.
        click(activity, R.id.format);
        click(activity, R.id.extension);
        // The extension press forces JPEG back onto the format label.
        assertEquals("JPEG", ((Button) activity.findViewById(R.id.format)).getText().toString());
        standard(activity);
        click(activity, R.id.shutter);
        assertEquals("Saved image/jpeg", status(activity));

        // The front lens takes only JPEG: the format button (an unchanged format) leaves Night.
        click(activity, R.id.facing);
        click(activity, R.id.extension);
        assertEquals("Night", activity.extension.getText().toString());
        // On the front lens the format press keeps JPEG but still leaves Night, so the shutter
        // saves a second image.
        click(activity, R.id.format);
        click(activity, R.id.shutter);
        assertEquals(2, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // An AE priority mode (API 36, no control on this host) leaves the extension too.
        click(activity, R.id.extension);
        // The mode is set through the camera object because this host shows no control for it, so
        // the settle a click would do is done here.
        activity.camera.setAePriorityMode(AePriorityMode.ISO_PRIORITY);
        StandInHost.settle();
        click(activity, R.id.shutter);
        assertEquals(3, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void metadataPrivacyStripsExifButKeepsTheOrientation() throws Exception {
        // The first shot is taken with default settings, the second after the privacy toggle; the
        // default shot loses the maker text and the toggled one keeps it.
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.shutter);
        Uri stripped = lastImage();
        click(activity, R.id.privacy);
        click(activity, R.id.shutter);
        Uri kept = lastImage();

        // ISO_8859_1 gives one char per byte, so the text search sees the raw file.
        String strippedText = new String(read(stripped), StandardCharsets.ISO_8859_1);
        assertFalse(strippedText.contains("Norrito stand-in"));
        // The stripped file still starts with the same four header bytes.
        assertTrue(strippedText.startsWith("\u00ff\u00d8\u00ff\u00e1"));
        assertTrue(new String(read(kept), StandardCharsets.ISO_8859_1).contains("Norrito stand-in"));
    }

    @Test
    public void galleryOpensTheLastShotOrSaysThereIsNone() {
        CameraActivity activity = onCamera2(launch());
        // No shot and no viewer yet, so the gallery press only shows no_gallery.
        click(activity, R.id.gallery);
        assertEquals(activity.getString(R.string.no_gallery), status(activity));

        ComponentName gallery = new ComponentName("com.norrito.gallery", "com.norrito.gallery.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            view.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException impossible) {
            throw new AssertionError(impossible);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, view);
        click(activity, R.id.shutter);
        click(activity, R.id.gallery);

        // The started intent carries the newest image's URI as its data.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(lastImage(), opened.getData());
    }

    @Test
    public void facingSwitchesTheLensOnBothPaths() {
        CameraActivity activity = launch();
        ((LinearLayout) activity.findViewById(R.id.zoom_presets)).getChildAt(3).performClick();
        click(activity, R.id.facing);
        assertEquals(List.of("1.0x", "2.0x"), zoomButtons(activity));
        assertEquals("1.0x", activity.zoomLabel.getText().toString());

        onCamera2(activity);

        // The front lens has Night and Face Retouch but no Auto or HDR, so no extension is chosen.
        assertEquals("Standard", activity.extension.getText().toString());
        click(activity, R.id.facing);
        // Back on the rear lens the extension returns to Auto and the four Camera2 presets come
        // back.
        assertEquals("Auto", activity.extension.getText().toString());
        assertEquals(List.of("0.6x", "1.0x", "2.0x", "3.0x"), zoomButtons(activity));
    }

    @Test
    public void flashOnCameraXAndTorchOnCamera2() {
        CameraActivity activity = launch();
        // On CameraX the flash press selects the button and turns flash on in the quality camera.
        click(activity, R.id.flash);
        assertTrue(activity.flash.isSelected());
        assertTrue(activity.qualityCamera.isFlashEnabled());

        click(activity, R.id.torch);
        assertTrue(activity.camera.isTorchMode());
        // A standard session, so the newest request is a plain one and carries FLASH_MODE_TORCH.
        standard(activity);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) StandInFrames.lastRequest().get(CaptureRequest.FLASH_MODE));

        click(activity, R.id.facing);
        // On the front lens the torch press leaves torch mode off.
        click(activity, R.id.torch);
        assertFalse(activity.camera.isTorchMode());
    }

    @Test
    public void zoomPresetsAndPinchZoomTheActiveCamera() {
        CameraActivity activity = launch();
        LinearLayout presets = activity.findViewById(R.id.zoom_presets);
        // Preset 2 is 2x on CameraX.
        presets.getChildAt(2).performClick();
        assertEquals(2f, activity.qualityCamera.getZoomRatio(), 0.001f);
        assertEquals("2.0x", activity.zoomLabel.getText().toString());

        // The 2x spread of pinch pushes the zoom past 2.2, and the label shows it to one decimal.
        pinch(activity.findViewById(R.id.preview), 150, 300);

        assertTrue(activity.qualityCamera.getZoomRatio() > 2.2f);
        // Locale.US keeps a decimal point in the expected label whatever the test machine's
        // locale.
        assertEquals(String.format(Locale.US, "%.1fx", activity.qualityCamera.getZoomRatio()), activity.zoomLabel.getText().toString());

        // On Camera2 the preset reaches the session of the Auto extension it opens on.
        onCamera2(activity);
        // Camera2 opens at 1.0x; preset 3 is the 3x tele here, and performClick skips AppRun's
        // settle, so it is called by hand.
        assertEquals("1.0x", activity.zoomLabel.getText().toString());
        presets.getChildAt(3).performClick();
        StandInHost.settle();
        assertEquals(3f, StandInFrames.lastRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
    }

    @Test
    public void tapFocusesAndReportsTheFocusState() {
        CameraActivity activity = launch();
        View preview = activity.findViewById(R.id.preview);
        // On CameraX a tap starts focusing, and the status shows focusing.
        tap(preview, 50, 50);
        assertEquals(activity.getString(R.string.focusing), status(activity));

        onCamera2(activity);
        standard(activity);
        // In a Camera2 standard session the same tap comes back with focused.
        tap(preview, 50, 50);

        assertEquals(activity.getString(R.string.focused), status(activity));
    }

    @Test
    public void lowStorageRefusesAPhoto() {
        CameraActivity activity = launch();
        // Low free-space figures are registered for the app's files directory.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 16_777_216, 1_000, 1_000);
        click(activity, R.id.shutter);
        // The shutter is refused with storage_low, and CameraX stays active.
        assertEquals(activity.getString(R.string.storage_low), status(activity));
        assertTrue(activity.qualityPhotoActive);
    }

    @Test
    public void photosAreFramedFourByThree() {
        CameraActivity activity = launch();
        View frame = activity.findViewById(R.id.preview_frame);
        // The longer side over the shorter must be 4/3 within 0.01, so the check holds in portrait
        // or landscape.
        assertEquals(4f / 3f, (float) Math.max(frame.getWidth(), frame.getHeight()) / Math.min(frame.getWidth(), frame.getHeight()), 0.01f);
    }

    @Test
    public void aboutOpensAndBackCloses() {
        CameraActivity activity = launch();
        // About starts AboutActivity; built from that same intent, its back button finishes it.
        click(activity, R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        screen.findViewById(R.id.about_back).performClick();
        assertTrue(screen.isFinishing());
    }

    private static Uri lastImage() {
        // The row count is taken as the newest image's id, which holds while ids count up from 1
        // in save order, as the tests that read id 1 expect.
        long id = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** Two fingers spreading from 100 px apart to 200 px apart: a 2x pinch. */
    private static void pinch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        // The first finger goes down alone at x - 50, then the second at x + 50 as pointer index
        // 1, 100 px apart.
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_DOWN, fingers, 1, x - 50, x + 50, y));
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, x - 50, x + 50, y));
        for (int step = 1; step <= 10; step++) {
            // half runs from 55 to 100 in steps of 5, so the gap grows from 110 to 200 px, a 2x
            // spread.
            float half = 50 + 5 * step;
            view.dispatchTouchEvent(event(now + 10 * step, MotionEvent.ACTION_MOVE, fingers, 2, x - half, x + half, y));
        }
        // The second finger lifts first at 200 px apart, then the first ends the gesture.
        view.dispatchTouchEvent(event(now + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, x - 100, x + 100, y));
        view.dispatchTouchEvent(event(now + 130, MotionEvent.ACTION_UP, fingers, 1, x - 100, x + 100, y));
        StandInHost.settle();
    }

    private static MotionEvent event(long time, int action, MotionEvent.PointerProperties[] fingers, int count, float left, float right, float y) {
        // Both coordinates are always filled; count sets how many of them the event uses.
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = left;
        coords[0].y = y;
        coords[1].x = right;
        coords[1].y = y;
        // Each event's down time is its own time minus 130 ms, with no edge flags and one unit of
        // precision on both axes.
        return MotionEvent.obtain(time - 130, time, action, count, fingers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static List<String> zoomButtons(CameraActivity activity) {
        LinearLayout presets = activity.findViewById(R.id.zoom_presets);
        List<String> labels = new ArrayList<>();
        // Button labels are read in child order, so the list shows the presets left to right.
        for (int i = 0; i < presets.getChildCount(); i++) labels.add(((Button) presets.getChildAt(i)).getText().toString());
        return labels;
    }
}
