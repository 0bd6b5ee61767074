/*
 * Walks a JPEG's header segments one by one. It copies most of them, drops APP13 and comment
 * segments, and turns APP1 segments into at most one small orientation-only EXIF segment. Scanning
 * stops at the start-of-scan marker, and every byte from there on is copied as it is.
 * exifOrientation parses the TIFF header and first IFD for tag 0x0112, read decodes the byte
 * order, and writeOrientationSegment builds the replacement.
 */
package com.norrito.camera.storage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Removes the metadata segments of a JPEG before the SOS marker: EXIF (with its location and
 * device tags), XMP, IPTC and comments. The image data is copied unchanged, and only the EXIF
 * orientation survives, in a minimal EXIF segment of its own, so the picture still shows upright.
 */
public abstract class JpegMetadataSanitizer {
    private static final int APP1 = 0xE1;
    private static final int APP13 = 0xED;
    private static final int COM = 0xFE;
    private static final int SOS = 0xDA;
    private static final int ORIENTATION_TAG = 0x0112;
    private static final byte[] EXIF_ID = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);

    public static byte[] sanitize(byte[] jpeg) {
        // Anything shorter than four bytes, or not starting with the SOI marker FF D8, is refused.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IllegalArgumentException("Not a JPEG");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
        out.write(jpeg, 0, 2);
        boolean exifSeen = false;
        int pos = 2;
        // Each pass needs a marker and a two-byte length; with fewer than four bytes left, the
        // walk ends.
        while (pos + 4 <= jpeg.length) {
            if ((jpeg[pos] & 0xFF) != 0xFF) throw new IllegalArgumentException("Corrupt JPEG segment");
            int marker = jpeg[pos + 1] & 0xFF;
            // Padding FF bytes are skipped one at a time and are not copied.
            if (marker == 0xFF) { pos++; continue; }
            if (marker == SOS) break;
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            // The length counts its own two bytes but not the marker, so a segment with length 16
            // at pos spans pos to pos + 18.
            int end = pos + 2 + length;
            if (length < 2 || end > jpeg.length) throw new IllegalArgumentException("Truncated JPEG segment");
            if (marker == APP1) {
                // The first EXIF segment is replaced in place by one holding only its orientation.
                int orientation = exifSeen ? 0 : exifOrientation(jpeg, pos + 4, end);
                // Orientation 1 means upright and needs no segment. For example, 6 writes a new
                // segment, while 1 writes none but still marks EXIF as seen, so later APP1
                // segments are dropped.
                if (orientation > 1) writeOrientationSegment(out, orientation);
                // An APP1 without an Exif header, such as XMP, gives 0; it is dropped and leaves
                // the first EXIF still to come.
                exifSeen |= orientation != 0;
            } else if (marker != APP13 && marker != COM) {
                out.write(jpeg, pos, end - pos);
            }
            pos = end;
        }
        // Copies everything from SOS, or from wherever the walk stopped, to the end.
        out.write(jpeg, pos, jpeg.length - pos);
        return out.toByteArray();
    }

    /** Reads IFD0's orientation from an EXIF payload; 0 when the segment holds none. */
    private static int exifOrientation(byte[] data, int start, int end) {
        int tiff = start + EXIF_ID.length;
        if (tiff + 8 > end) return 0;
        for (int i = 0; i < EXIF_ID.length; i++) if (data[start + i] != EXIF_ID[i]) return 0;
        boolean little = data[tiff] == 'I';
        int ifd = tiff + (int) read(data, tiff + 4, 4, little);
        if (ifd < tiff || ifd + 2 > end) return 0;
        int count = (int) read(data, ifd, 2, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            // Each IFD entry is 12 bytes, after a two-byte count; an entry past the segment end
            // stops the search with 0.
            if (entry + 12 > end) return 0;
            // The value field starts 8 bytes into the entry, and a SHORT value sits in its first
            // two bytes.
            if (read(data, entry, 2, little) == ORIENTATION_TAG) return (int) read(data, entry + 8, 2, little);
        }
        return 0;
    }

    private static long read(byte[] data, int offset, int size, boolean little) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // For little-endian the bytes are taken from last to first, so the bytes 01 12 read as
            // 0x0112 big-endian but as 0x1201 little-endian.
            int b = data[offset + (little ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    /** A big-endian EXIF segment whose IFD0 holds only the orientation. */
    private static void writeOrientationSegment(ByteArrayOutputStream out, int orientation) {
        byte[] tiff = {
                'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                0, 0, 0, 0
        };
        // 2 length bytes, 6 for the Exif header and 26 for the TIFF data give 34, which is written
        // as 00 22.
        int length = 2 + EXIF_ID.length + tiff.length;
        out.write(0xFF);
        out.write(APP1);
        out.write(length >>> 8);
        out.write(length & 0xFF);
        out.write(EXIF_ID, 0, EXIF_ID.length);
        out.write(tiff, 0, tiff.length);
    }
}
