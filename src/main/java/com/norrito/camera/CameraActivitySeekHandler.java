/*
 * Callback that receives user-driven seek-bar progress from the seek-bar listener.
 */
package com.norrito.camera;

import android.widget.SeekBar;

interface CameraActivitySeekHandler {
    void onProgress(SeekBar seekBar, int progress);
}
