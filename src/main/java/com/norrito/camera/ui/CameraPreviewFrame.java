/*
 * Sizes itself to the largest box of the set aspect ratio that fits the space its parent offers.
 * It then hands that exact size to FrameLayout, so children lay out inside it.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Measures itself to the largest frame of the configured aspect ratio that fits. */
public final class CameraPreviewFrame extends FrameLayout {
    /**
     * The default is 4:3; onMeasure flips the ratio to follow whichever side of the available
     * space is longer.
     */
    private int ratioWidth = 4;
    private int ratioHeight = 3;

    public CameraPreviewFrame(Context context) {
        super(context);
    }

    public CameraPreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewFrame(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid camera aspect ratio");
        }
        // An unchanged ratio skips requestLayout, so repeated calls with the same values cost
        // nothing.
        if (ratioWidth == width && ratioHeight == height) return;
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = MeasureSpec.getSize(widthSpec);
        int availableHeight = MeasureSpec.getSize(heightSpec);
        // A spec with size zero falls back to FrameLayout's own measuring instead of dividing by
        // zero below.
        if (availableWidth <= 0 || availableHeight <= 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        // Portrait space uses height over width and landscape uses width over height, so
        // targetRatio is always the width-to-height ratio in the view's orientation.
        float targetRatio = availableHeight >= availableWidth
                ? (float) ratioHeight / ratioWidth
                : (float) ratioWidth / ratioHeight;
        int measuredWidth;
        int measuredHeight;
        // Example: 1080x2400 with 4:3 gives a target of 0.75; 1080/2400 = 0.45 is not wider, so
        // width stays 1080 and height becomes round(1080/0.75) = 1440.
        if ((float) availableWidth / availableHeight > targetRatio) {
            // Space wider than the target keeps full height and narrows the width; max(1) stops
            // tiny spaces from rounding to zero.
            measuredWidth = Math.max(1, Math.round(availableHeight * targetRatio));
            measuredHeight = availableHeight;
        } else {
            measuredWidth = availableWidth;
            measuredHeight = Math.max(1, Math.round(availableWidth / targetRatio));
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
