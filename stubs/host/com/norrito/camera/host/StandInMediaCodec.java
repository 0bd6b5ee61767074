// Stand-in for the hardware encoders behind MediaCodec, which this host (Robolectric) lacks.
package com.norrito.camera.host;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec encodes buffers but has no input surface. This one gives an encoder a
 * surface to record from (the stand-in camera puts no frames into it) and ends the stream on
 * signalEndOfInputStream with an empty end-of-stream buffer, as a surface encoder does.
 */
@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {
    private Surface input;

    @Implementation
    protected Surface createInputSurface() {
        // Any codec state is accepted here; MediaCodec needs this between configure and start, and
        // throws IllegalStateException otherwise.
        if (input == null) input = new Surface();
        return input;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int index = native_dequeueInputBuffer(-1);
        native_queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
