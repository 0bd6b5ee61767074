/*
 * Converts a touch point on a preview view into normalized [0, 1] buffer coordinates by undoing a
 * centered fill-and-crop scale, optional mirroring and the rotation between sensor and display.
 */
package com.norrito.camera.util;

public abstract class PreviewCoordinateMapper {

    public static float[] map(float viewX, float viewY, int viewWidth, int viewHeight,
                              int bufferWidth, int bufferHeight, int displayRotation,
                              int sensorRotation, boolean mirror) {
        if (viewWidth <= 0 || viewHeight <= 0 || bufferWidth <= 0 || bufferHeight <= 0) {
            // Falls back to the center when any dimension is non-positive, which also keeps the
            // divisions below finite.
            return new float[]{.5f, .5f};
        }
        // Brings the rotation difference into 0..359 even when it is negative: sensor 90 and
        // display 270 give 180.
        int delta = ((sensorRotation - displayRotation) % 360 + 360) % 360;
        boolean quarter = delta == 90 || delta == 270;
        float imageWidth = quarter ? bufferHeight : bufferWidth;
        float imageHeight = quarter ? bufferWidth : bufferHeight;
        // The larger ratio makes the image fill the view, with the overflow cropped equally on
        // both sides. View 1080×2400 with a 1920×1080 buffer at delta 90 gives scale 1.25 and a
        // scaled size of 1350×2400, so viewX 0 maps to 135/1350 = 0.1.
        float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        float scaledWidth = imageWidth * scale;
        float scaledHeight = imageHeight * scale;
        float orientedX = (viewX + (scaledWidth - viewWidth) * .5f) / scaledWidth;
        float orientedY = (viewY + (scaledHeight - viewHeight) * .5f) / scaledHeight;
        orientedX = CameraMath.clamp(orientedX, 0f, 1f);
        orientedY = CameraMath.clamp(orientedY, 0f, 1f);
        if (mirror) orientedX = 1f - orientedX;
        float x;
        float y;
        // Rotates the oriented point back into buffer axes; any delta other than 90, 180 or 270 is
        // treated as 0.
        switch (delta) {
            case 90:
                x = orientedY;
                y = 1f - orientedX;
                break;
            case 180:
                x = 1f - orientedX;
                y = 1f - orientedY;
                break;
            case 270:
                x = 1f - orientedY;
                y = orientedX;
                break;
            default:
                x = orientedX;
                y = orientedY;
        }
        return new float[]{CameraMath.clamp(x, 0f, 1f), CameraMath.clamp(y, 0f, 1f)};
    }
}
