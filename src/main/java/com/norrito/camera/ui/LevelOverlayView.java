/*
 * Draws a horizon marker at the view centre: two horizontal strokes with a small ring between
 * them, rotated by the negative of the last roll angle. Callers feed angles through setRollDegrees
 * and toggle display with setLevelEnabled, and each call triggers a redraw.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class LevelOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean enabled;

    /**
     * Roll in degrees, used as given with no wrapping or clamping.
     */
    private float rollDegrees;

    public LevelOverlayView(Context context) {
        super(context);
        init();
    }

    public LevelOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStrokeWidth(4f);
        // Stroke style makes the centre circle a ring rather than a filled dot.
        paint.setStyle(Paint.Style.STROKE);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setLevelEnabled(boolean enabled) {
        this.enabled = enabled;
        setVisibility(enabled ? VISIBLE : GONE);
        invalidate();
    }

    public boolean isLevelEnabled() {
        return enabled;
    }

    public void setRollDegrees(float rollDegrees) {
        this.rollDegrees = rollDegrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!enabled) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setColor(Color.WHITE);

        // save and restore bracket the rotation so it does not carry into later drawing on the
        // same canvas.
        canvas.save();

        canvas.rotate(-rollDegrees, cx, cy);

        float length = 90f;

        // Each stroke runs from 18 to 90 pixels out from the centre, leaving a 36-pixel gap around
        // the 10-pixel ring; with the centre at x 540, the left stroke spans 450 to 522.
        canvas.drawLine(cx - length, cy, cx - 18f, cy, paint);

        canvas.drawLine(cx + 18f, cy, cx + length, cy, paint);

        canvas.drawCircle(cx, cy, 10f, paint);

        canvas.restore();
    }
}
