// Stand-in for the native DNG encoder of DngCreator, which this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a RAW_SENSOR image as a plain uncompressed DNG: a little-endian TIFF whose one IFD holds
 * the image's size, its 16-bit samples in one strip, the CFA pattern of the lens's colour filter
 * arrangement, the lens's white level, the DNG version and the orientation set.
 */
@Implements(DngCreator.class)
public class StandInDngCreator {
    /** CFA colours (0 red, 1 green, 2 blue) of the arrangements RGGB, GRBG, GBRG and BGGR. */
    private static final byte[][] PATTERNS = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
    private static final short SHORT = 3;
    private static final short LONG = 4;
    private static final short BYTE = 1;
    private static final int TAGS = 14;

    @RealObject
    private DngCreator creator;
    private CameraCharacteristics characteristics;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    @Implementation
    protected void __constructor__(CameraCharacteristics characteristics, CaptureResult metadata) {
        // The capture result is ignored, so unlike Android's DngCreator no exposure, timestamp or
        // other capture metadata reaches the file.
        this.characteristics = characteristics;
    }

    @Implementation
    protected DngCreator setOrientation(int orientation) {
        // Any value is kept, where Android's DngCreator throws IllegalArgumentException for an
        // orientation outside the EXIF range.
        this.orientation = orientation;
        return creator;
    }

    @Implementation
    protected void writeImage(OutputStream out, Image image) throws IOException {
        // The image's format is not checked here, whereas Android's DngCreator accepts only
        // RAW_SENSOR images and throws otherwise.
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        byte[] pattern = PATTERNS[characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)];
        int stripOffset = 8 + 2 + TAGS * 12 + 4;
        ByteBuffer header = ByteBuffer.allocate(stripOffset).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) TAGS);
        entry(header, 256, LONG, 1, width);
        entry(header, 257, LONG, 1, height);
        entry(header, 258, SHORT, 1, 16);
        entry(header, 259, SHORT, 1, 1);
        // PhotometricInterpretation: colour filter array.
        entry(header, 262, SHORT, 1, 32803);
        entry(header, 273, LONG, 1, stripOffset);
        entry(header, 274, SHORT, 1, orientation);
        entry(header, 277, SHORT, 1, 1);
        entry(header, 278, LONG, 1, height);
        entry(header, 279, LONG, 1, width * height * 2);
        // CFARepeatPatternDim 2 x 2, then the pattern itself, both held in the entry.
        entry(header, 33421, SHORT, 2, 2 | 2 << 16);
        entry(header, 33422, BYTE, 4, ByteBuffer.wrap(pattern).order(ByteOrder.LITTLE_ENDIAN).getInt());
        entry(header, 50706, BYTE, 4, 1 | 4 << 8);
        entry(header, 50717, LONG, 1, characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
        header.putInt(0);
        out.write(header.array());
        ByteBuffer samples = plane.getBuffer().duplicate();
        byte[] row = new byte[width * 2];
        for (int y = 0; y < height; y++) {
            samples.position(y * plane.getRowStride());
            samples.get(row);
            out.write(row);
        }
    }

    /**
     * Does nothing, where Android's DngCreator releases its native encoder.
     */
    @Implementation
    protected void close() {
    }

    private static void entry(ByteBuffer ifd, int tag, short type, int count, int value) {
        ifd.putShort((short) tag).putShort(type).putInt(count).putInt(value);
    }
}
