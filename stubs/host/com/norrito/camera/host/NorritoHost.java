// The app's start on this host (Robolectric): `mvn test -Dtest=NorritoHost`, see README.md.
package com.norrito.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a user would on the stand-in device: registers the stand-ins, grants CAMERA
 * and RECORD_AUDIO, launches CameraActivity, prints its status line and enabled controls, and
 * writes the screen to target/norrito-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NorritoHost {

    @Test
    public void start() throws IOException {
        StandInHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        StandInHost.settle();
        View screen = activity.getWindow().getDecorView();
        TextView status = activity.findViewById(R.id.status);
        System.out.println("Norrito Camera is running on the stand-in camera.");
        System.out.println("status: " + status.getText());
        System.out.println("enabled controls:");
        list(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/norrito-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    private static void list(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list(((ViewGroup) view).getChildAt(i));
        } else if (view.isEnabled() && (view.isClickable() || view instanceof SeekBar)) {
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println("  " + (name.isEmpty() ? "zoom preset" : name) + (text.isEmpty() ? "" : ": " + text) + state);
        }
    }
}
