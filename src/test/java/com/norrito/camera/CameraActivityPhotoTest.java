package com.norrito.camera;

import static com.norrito.camera.AppRun.click;
import static com.norrito.camera.AppRun.launch;
import static com.norrito.camera.AppRun.onCamera2;
import static com.norrito.camera.AppRun.saved;
import static com.norrito.camera.AppRun.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityPhotoTest {

    @Test
    public void opensOnCameraXThenCamera2AfterItsError() {
        CameraActivity activity = launch();
        assertTrue(activity.qualityPhotoActive);
        assertEquals(List.of("0.6x", "1.0x", "2.0x", "5.0x"), zoomButtons(activity));
        assertEquals(View.GONE, activity.modeNight.getVisibility());
        assertFalse(activity.extension.isEnabled());

        onCamera2(activity);

        assertFalse(activity.qualityPhotoActive);
        assertEquals("CameraX capture failed: No frame arrived from the camera", status(activity));
        // Camera2's presets come from the physical lenses: 0.6x, 1x and the 3x tele.
        assertEquals(List.of("0.6x", "1.0x", "2.0x", "3.0x"), zoomButtons(activity));
        assertTrue(activity.extension.isEnabled());
        assertEquals("Auto", activity.extension.getText().toString());
    }

    @Test
    public void takesPhotoThroughTheAutoExtension() {
        CameraActivity activity = onCamera2(launch());
        click(activity, R.id.shutter);
        assertEquals("Saved image/jpeg", status(activity));
        assertEquals(1, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    private static List<String> zoomButtons(CameraActivity activity) {
        LinearLayout presets = activity.findViewById(R.id.zoom_presets);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < presets.getChildCount(); i++) labels.add(((Button) presets.getChildAt(i)).getText().toString());
        return labels;
    }
}
