/*
 * Forwards seek-bar changes to a handler only when the user caused them, so progress set from code
 * never reaches the handler.
 */
package com.norrito.camera;

import android.widget.SeekBar;

class CameraActivitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CameraActivitySeekHandler handler;

    CameraActivitySeekBarListener(CameraActivity activity, CameraActivitySeekHandler handler) {
        this.handler = handler;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) handler.onProgress(seekBar, progress);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
