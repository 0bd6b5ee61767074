package com.norrito.camera.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Assembles a Google Motion Photo: the primary JPEG with an inserted XMP APP1 segment, followed by
 * the MP4 tail. The primary item length is zero, while the MP4 item length covers the tail to EOF.
 */
public abstract class MotionPhotoAssembler {
    private static final byte[] XMP_ID =
            "http://ns.adobe.com/xap/1.0/\u0000".getBytes(StandardCharsets.ISO_8859_1);

    public static void assembleTo(OutputStream output, byte[] jpeg, InputStream tail, long tailBytes,
                                 long presentationTimestampUs) {
        try {
            if (output == null) throw new IOException("Output unavailable");
            validateJpeg(jpeg);
            if (tail == null || tailBytes < 12L) throw new IOException("Invalid MP4 tail");

            byte[] probe = new byte[12];
            if (readFully(tail, probe, 0, 12) != 12 || !isMp4(probe)) {
                throw new IOException("Invalid MP4 tail");
            }

            byte[] xmp = xmp(tailBytes, presentationTimestampUs).getBytes(StandardCharsets.UTF_8);
            int segmentPayload = XMP_ID.length + xmp.length;
            // APP1 length includes its two-byte length field but not the two-byte marker.
            int segmentLength = 2 + segmentPayload;
            if (segmentLength > 0xFFFF) throw new IOException("Motion Photo XMP too large");

            output.write(jpeg[0]);
            output.write(jpeg[1]);
            output.write(0xFF);
            output.write(0xE1);
            output.write((segmentLength >>> 8) & 0xFF);
            output.write(segmentLength & 0xFF);
            output.write(XMP_ID);
            output.write(xmp);
            output.write(jpeg, 2, jpeg.length - 2);
            output.write(probe);

            long remaining = tailBytes - 12L;
            byte[] buffer = new byte[64 * 1024];
            while (remaining > 0L) {
                int read = tail.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("Motion Photo MP4 truncated");
                if (read == 0) continue;
                output.write(buffer, 0, read);
                remaining -= read;
            }
            if (tail.read() != -1) {
                throw new IOException("Motion Photo MP4 length changed during assembly");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void validateJpeg(byte[] jpeg) throws IOException {
        if (jpeg == null || jpeg.length < 4 ||
                (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Invalid JPEG");
        }
    }

    private static int readFully(InputStream input, byte[] buffer, int offset, int length)
            throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(buffer, offset + total, length - total);
            if (read < 0) break;
            if (read == 0) continue;
            total += read;
        }
        return total;
    }

    public static boolean isMp4(byte[] bytes) {
        return bytes != null && bytes.length >= 12 &&
                bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p';
    }

    static String xmp(long videoLength, long timestampUs) {
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description "
                + "xmlns:Camera=\"http://ns.google.com/photos/1.0/camera/\" "
                + "xmlns:Container=\"http://ns.google.com/photos/1.0/container/\" "
                + "xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" "
                + "Camera:MotionPhoto=\"1\" Camera:MotionPhotoVersion=\"1\" "
                + "Camera:MotionPhotoPresentationTimestampUs=\"" + timestampUs + "\">"
                + "<Container:Directory><rdf:Seq>"
                + "<rdf:li><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" "
                + "Item:Length=\"0\" Item:Padding=\"0\"/></rdf:li>"
                + "<rdf:li><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" "
                + "Item:Length=\"" + videoLength + "\" Item:Padding=\"0\"/></rdf:li>"
                + "</rdf:Seq></Container:Directory>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
