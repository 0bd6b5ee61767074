/*
 * Paints the latest analyzer result over the preview, each layer gated by its own flag: zebra
 * cells, then focus-peaking dots, then a histogram panel on top. Results arrive through
 * submitResult and clear drops them; each setter and each submission invalidates the view.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ProMonitorOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean histogramEnabled;
    private boolean zebraEnabled;
    private boolean peakingEnabled;
    private ProMonitorAnalyzer.Result result;

    public ProMonitorOverlayView(Context context) { super(context); init(); }
    public ProMonitorOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs); init();
    }

    private void init() {
        setWillNotDraw(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setHistogramEnabled(boolean enabled) { histogramEnabled = enabled; invalidate(); }
    public void setZebraEnabled(boolean enabled) { zebraEnabled = enabled; invalidate(); }
    public void setPeakingEnabled(boolean enabled) { peakingEnabled = enabled; invalidate(); }
    public boolean isHistogramEnabled() { return histogramEnabled; }
    public boolean isZebraEnabled() { return zebraEnabled; }
    public boolean isPeakingEnabled() { return peakingEnabled; }
    public boolean isAnyEnabled() {
        return histogramEnabled || zebraEnabled || peakingEnabled;
    }

    public void submitResult(ProMonitorAnalyzer.Result nextResult) {
        result = nextResult;
        invalidate();
    }

    public void clear() { result = null; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copies the field into a local so all three passes use one result.
        ProMonitorAnalyzer.Result result = this.result;
        if (result == null) return;
        // The result grid is stretched to the view; a 160x120 result on a 1080x810 view gives sx =
        // sy = 6.75 pixels per cell.
        float sx = getWidth() / (float) result.width, sy = getHeight() / (float) result.height;
        if (zebraEnabled && result.zebraMask != null) {
            paint.setStyle(Paint.Style.FILL); paint.setARGB(110, 255, 255, 255);
            for (int y = 0; y < result.height; y++)
                for (int x = 0; x < result.width; x++)
                    if (result.zebraMask[y * result.width + x] != 0 && ((x + y) & 1) == 0)
                        canvas.drawRect(x * sx, y * sy, (x + 1) * sx, (y + 1) * sy, paint);
        }
        if (peakingEnabled && result.peakingMask != null) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
            for (int y = 0; y < result.height; y++)
                for (int x = 0; x < result.width; x++)
                    if (result.peakingMask[y * result.width + x] != 0)
                        canvas.drawCircle((x + .5f) * sx, (y + .5f) * sy,
                                Math.max(1f, Math.min(sx, sy) * .75f), paint);
        }
        if (histogramEnabled && result.histogram != null) {
            // Starting at 1 keeps the divisor nonzero when every bin is empty.
            int max = 1;
            for (int count : result.histogram) max = Math.max(max, count);
            // The panel takes 42 percent of the view width, capped at 420 pixels, and spans y 20
            // to 140.
            float width = Math.min(getWidth() * .42f, 420f), bottom = 140f, inset = 20f;
            paint.setStyle(Paint.Style.FILL); paint.setARGB(135, 0, 0, 0);
            canvas.drawRoundRect(inset, inset, inset + width, bottom, 10, 10, paint);
            paint.setColor(Color.WHITE);
            float bar = width / result.histogram.length;
            for (int i = 0; i < result.histogram.length; i++) {
                // The tallest bin reaches 104 pixels, and every bar ends 8 pixels above the panel
                // bottom; a bin at half the maximum is 52 pixels tall.
                float height = (result.histogram[i] / (float) max) * (bottom - inset - 16f);
                canvas.drawRect(inset + i * bar, bottom - height - 8f,
                        inset + (i + 1) * bar, bottom - 8f, paint);
            }
        }
    }
}
