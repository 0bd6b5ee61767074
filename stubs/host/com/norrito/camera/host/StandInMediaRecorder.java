// Stand-in for the video encoder of MediaRecorder, which this host (Robolectric) does not run.
package com.norrito.camera.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Robolectric's MediaRecorder, which writes nothing. The stand-in camera sends it no frames, so
 * on stop it finalizes what it got: an MPEG-4 file holding an empty movie (ftyp and moov boxes).
 */
@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // MediaRecorder itself throws a RuntimeException from stop when no valid audio or video
        // data has been received; here the empty movie is written instead.
        try {
            if (getOutputPath() != null) {
                try (OutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(emptyMovie());
                }
            } else {
                // The descriptor belongs to the app, which closes it after stop.
                new FileOutputStream(getOutputFileDescriptor()).write(emptyMovie());
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static byte[] emptyMovie() {
        ByteBuffer movie = ByteBuffer.allocate(24 + 8 + 108);
        movie.putInt(24).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0x200)
                .put("isom".getBytes()).put("mp42".getBytes());
        movie.putInt(8 + 108).put("moov".getBytes());
        movie.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(0).putInt(0x00010000).putShort((short) 0x0100);
        movie.position(movie.position() + 10);
        int[] identity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : identity) movie.putInt(value);
        movie.position(movie.position() + 24);
        movie.putInt(1);
        return movie.array();
    }
}
