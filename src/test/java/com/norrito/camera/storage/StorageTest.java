package com.norrito.camera.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.norrito.camera.host.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xDB, 0, 4, 1, 2, (byte) 0xFF, (byte) 0xDA, 0, 3, 9, 7, 7, (byte) 0xFF, (byte) 0xD9};

    private static byte[] segment(int marker, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[4 + data.length];
        out[0] = (byte) 0xFF;
        out[1] = (byte) marker;
        out[2] = (byte) ((data.length + 2) >> 8);
        out[3] = (byte) (data.length + 2);
        System.arraycopy(data, 0, out, 4, data.length);
        return out;
    }

    /** Little-endian EXIF whose IFD0 holds a Make entry and the given orientation. */
    private static byte[] exif(int orientation) {
        return segment(0xE1, "Exif\0\0II*\0\u0008\0\0\0\u0002\0"
                + "\u000f\u0001\u0002\0\u0004\0\0\0Acme"
                + "\u0012\u0001\u0003\0\u0001\0\0\0" + (char) orientation + "\0\0\0"
                + "\0\0\0\0");
    }

    private static byte[] jpeg(byte[]... segments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        for (byte[] segment : segments) out.writeBytes(segment);
        out.writeBytes(IMAGE);
        return out.toByteArray();
    }

    @Test
    public void sanitizerDropsMetadataButKeepsTheImageAndItsOrientation() {
        byte[] jfif = segment(0xE0, "JFIF\0\u0001\u0001");
        byte[] photo = jpeg(jfif, exif(6), segment(0xE1, "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta/>"),
                segment(0xED, "Photoshop 3.0\0IPTC"), segment(0xFE, "a comment"));

        byte[] clean = JpegMetadataSanitizer.sanitize(photo);

        String text = new String(clean, StandardCharsets.ISO_8859_1);
        assertFalse(text.contains("Acme") || text.contains("xmpmeta") || text.contains("IPTC") || text.contains("comment"));
        assertTrue(text.startsWith("\u00ff\u00d8" + new String(jfif, StandardCharsets.ISO_8859_1)));
        assertTrue(text.contains("MM\0*\0\0\0\u0008\0\u0001\u0001\u0012\0\u0003\0\0\0\u0001\0\u0006"));
        assertArrayEquals(IMAGE, Arrays.copyOfRange(clean, clean.length - IMAGE.length, clean.length));
        // An upright image needs no orientation, so nothing of its EXIF is kept.
        assertArrayEquals(jpeg(), JpegMetadataSanitizer.sanitize(jpeg(exif(1))));
    }

    @Test
    public void sanitizerRefusesWhatIsNotAWholeJpeg() {
        assertThrows(IllegalArgumentException.class, () -> JpegMetadataSanitizer.sanitize("\u0089PNG".getBytes(StandardCharsets.ISO_8859_1)));
        byte[] truncated = Arrays.copyOf(jpeg(exif(6)), 12);
        assertThrows(IllegalArgumentException.class, () -> JpegMetadataSanitizer.sanitize(truncated));
    }

    @Test
    public void motionPhotoIsTheJpegWithItsXmpFollowedByTheClip() {
        byte[] clip = "\0\0\0\u0018ftypisom-movie-bytes".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        MotionPhotoAssembler.assembleTo(out, jpeg(), new ByteArrayInputStream(clip), clip.length, 900_000L);

        byte[] photo = out.toByteArray();
        String text = new String(photo, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("\u00ff\u00d8\u00ff\u00e1"));
        int segmentLength = ((photo[4] & 0xFF) << 8) | (photo[5] & 0xFF);
        assertEquals("\u00ff\u00db", text.substring(4 + segmentLength, 6 + segmentLength));
        assertTrue(text.contains("Item:Length=\"" + clip.length + "\""));
        assertTrue(text.contains("MotionPhotoPresentationTimestampUs=\"900000\""));
        assertTrue(text.endsWith(new String(clip, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void motionPhotoRefusesAClipThatIsNotMp4() {
        byte[] clip = "not an mp4 file at all".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> MotionPhotoAssembler.assembleTo(new ByteArrayOutputStream(), jpeg(),
                new ByteArrayInputStream(clip), clip.length, 0L));
    }

    @Test
    public void aStandardJpegThatCannotBeSanitizedLeavesNoEntry() {
        StandInHost.install();
        MediaStoreWriter writer = new MediaStoreWriter(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class, () -> writer.writeImage(new byte[]{1, 2, 3, 4}, "image/jpeg", "jpg", true));
        assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }
}
