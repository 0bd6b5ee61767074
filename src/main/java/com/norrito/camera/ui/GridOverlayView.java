/*
 * Draws a rule-of-thirds grid, two vertical and two horizontal translucent lines, across the
 * view's full size.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class GridOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x88FFFFFF);
        paint.setStrokeWidth(1f);
        // Hidden from accessibility services because the grid is decoration only.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setGridEnabled(boolean enabled) {
        this.enabled = enabled;
        // GONE also removes the view from layout; onDraw checks the flag as well, so a disabled
        // view draws nothing.
        setVisibility(enabled ? VISIBLE : GONE);
        invalidate();
    }

    public boolean isGridEnabled() {
        return enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!enabled) return;
        float w = getWidth(), h = getHeight();
        // Lines sit at one and two thirds of each side; for a 900x1200 view, x is 300 and 600 and
        // y is 400 and 800.
        canvas.drawLine(w / 3f, 0f, w / 3f, h, paint);
        canvas.drawLine(2f * w / 3f, 0f, 2f * w / 3f, h, paint);
        canvas.drawLine(0f, h / 3f, w, h / 3f, paint);
        canvas.drawLine(0f, 2f * h / 3f, w, 2f * h / 3f, paint);
    }
}
