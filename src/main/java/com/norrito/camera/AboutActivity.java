/*
 * Shows the about screen and closes it when the back view is tapped; the null check lets a layout
 * without that view still open.
 */
package com.norrito.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public final class AboutActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_camera);
        View back = findViewById(R.id.about_back);
        if (back != null) back.setOnClickListener(v -> finish());
    }
}
