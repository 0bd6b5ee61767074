/*
 * Dims everything outside a centred square scan window and outlines that window with a rounded
 * blue border while enabled.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ScannerOverlayView extends View {

    private final Paint shade = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean enabled;

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x66000000);
        border.setColor(0xFF4DA3FF);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(5f);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setScannerEnabled(boolean enabled) {
        this.enabled = enabled;
        setVisibility(enabled ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) return;
        // The window side is 68 percent of the shorter dimension; on a 1080x1920 view it is about
        // 734 pixels, spanning x 173 to 907.
        float size = Math.min(getWidth(), getHeight()) * 0.68f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        float right = left + size;
        float bottom = top + size;

        // The bands above and below the window span the full width, and the side strips cover only
        // from top to bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), top, shade);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, top, left, bottom, shade);
        canvas.drawRect(right, top, getWidth(), bottom, shade);
        // The border is drawn last, with 22-pixel corner radii, so it sits over the shade.
        canvas.drawRoundRect(left, top, right, bottom, 22f, 22f, border);
    }
}
