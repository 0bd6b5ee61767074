/*
 * Wraps Robolectric so tests drive CameraActivity as a user would. start installs StandInHost,
 * grants the camera and microphone, builds and resumes the activity, then settles. Every input
 * helper performs its action and then calls StandInHost.settle, so queued work finishes before a
 * test reads any state. saved and read go through the application's content resolver to the rows
 * and bytes the app wrote to the media store.
 */
package com.norrito.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.norrito.camera.host.StandInHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Runs the app on the stand-in device as a user would: launch, press controls, wait. */
final class AppRun {

    private AppRun() {
    }

    static ActivityController<CameraActivity> start(Intent intent) {
        // The host is installed before the activity is built, so the lifecycle that setup runs
        // meets the installed host.
        StandInHost.install();
        // Both permissions are granted before setup, so the activity starts without asking; the
        // permission test in CameraActivityPhotoTest skips this step to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // setup runs create, start and resume in order, leaving the activity visible and in the
        // foreground.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        StandInHost.settle();
        return controller;
    }

    static CameraActivity launch() {
        // A null intent launches the activity as it would start from the launcher.
        return start(null).get();
    }

    static void click(CameraActivity activity, int id) {
        // performClick calls the click listener directly; the settle after it lets the camera work
        // the click starts finish.
        activity.findViewById(id).performClick();
        StandInHost.settle();
    }

    /** A user's drag of a slider to the given progress. */
    static void slide(CameraActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // SeekBar.setProgress reports fromUser as false, so the listener is called again with
        // true, the way a finger drag reports it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        StandInHost.settle();
    }

    /** A single-finger tap at (x, y) on the view. */
    static void tap(View view, float x, float y) {
        // A pause first, so that two taps in a row are not a double tap.
        StandInHost.advance(Duration.ofSeconds(1));
        // Down and up share one down time, with the up 50 ms later, which makes a short tap rather
        // than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandInHost.settle();
    }

    /**
     * Photos move to Camera2 the way they do on this host: the CameraX stand-in delivers no
     * frame, and the error hands the photo path to CameraController.
     */
    static CameraActivity onCamera2(CameraActivity activity) {
        click(activity, R.id.shutter);
        return activity;
    }

    /** Cycles the Camera2 extension control to the standard (no extension) session. */
    static void standard(CameraActivity activity) {
        // At most six presses; if the label never reads Standard, the method returns quietly with
        // whatever label is showing.
        for (int i = 0; i < 6 && !activity.extension.getText().toString().equals("Standard"); i++) click(activity, R.id.extension);
    }

    static String status(CameraActivity activity) {
        return activity.status.getText().toString();
    }

    /** The display names and MIME types of what the media store holds in a collection. */
    static List<String> saved(Uri collection) {
        List<String> rows = new ArrayList<>();
        // A null selection returns every row in the collection, in the order the resolver gives
        // them.
        try (Cursor cursor = resolver().query(collection, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each row reads as "name mime", with " pending" added when IS_PENDING is 1.
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + (cursor.getInt(2) == 1 ? " pending" : ""));
            }
        }
        return rows;
    }

    static byte[] read(Uri uri) throws IOException {
        try (InputStream in = resolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies every byte up to the end of the stream, so the whole stored file
            // comes back.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Every helper uses the application's resolver, the same one the app writes through, so tests
     * see what the app saved.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
