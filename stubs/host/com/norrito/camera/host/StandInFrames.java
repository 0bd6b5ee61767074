// Stand-in for the image sensor and its processing, which this host (Robolectric) does not have.
package com.norrito.camera.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Films the scene for one capture request: every ImageReader the request targets gets one frame
 * (JPEG and JPEG_R readers the scene as a JPEG at the reader's size, with the EXIF a camera writes:
 * its make and the request's orientation; HEIC readers the scene as a HEIF, encoded by Debian's
 * heif-enc; YUV_420_888 readers its luma and chroma planes; RAW_SENSOR readers an RGGB mosaic of
 * it). Preview and recorder surfaces get nothing: this device renders and records no video frames.
 */
public final class StandInFrames {
    static final String MAKE = "Norrito stand-in";

    private static volatile CaptureRequest lastRequest;

    private StandInFrames() {
    }

    /** The request this device filmed last, as a run can read it off the device. */
    public static CaptureRequest lastRequest() {
        return lastRequest;
    }

    /** False when a target wants a format this device cannot encode (HEIC Ultra HDR), which fails the capture. */
    static boolean film(CaptureRequest request, long timestamp) {
        lastRequest = request;
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = StandInImageReader.behind(target);
            if (reader == null) continue;
            int format = reader.format();
            if (format != ImageFormat.JPEG && format != ImageFormat.JPEG_R && format != ImageFormat.HEIC
                    && format != ImageFormat.YUV_420_888 && format != ImageFormat.RAW_SENSOR) return false;
        }
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = StandInImageReader.behind(target);
            if (reader != null) expose(reader, request, timestamp);
        }
        return true;
    }

    private static void expose(StandInImageReader reader, CaptureRequest request, long timestamp) {
        int width = reader.width();
        int height = reader.height();
        // Every frame is the scene scaled to the reader's size: zoom, crop, exposure, white
        // balance and the other request settings have no effect, except JPEG_ORIENTATION.
        Bitmap frame = Bitmap.createScaledBitmap(StandInCameras.scene(), width, height, true);
        // JPEG_R readers get a plain JPEG with no Ultra HDR gain map.
        if (reader.format() == ImageFormat.JPEG || reader.format() == ImageFormat.JPEG_R) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality is fixed at 92; the request's JPEG_QUALITY is ignored.
            frame.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
            Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
            reader.deliver(timestamp, new int[]{0}, new int[]{0}, withExif(jpeg.toByteArray(), orientation == null ? 0 : orientation));
            return;
        }
        if (reader.format() == ImageFormat.HEIC) {
            reader.deliver(timestamp, new int[]{0}, new int[]{0}, heif(frame));
            return;
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        switch (reader.format()) {
            case ImageFormat.YUV_420_888: {
                byte[] y = new byte[width * height];
                byte[] u = new byte[(width / 2) * (height / 2)];
                byte[] v = new byte[u.length];
                for (int i = 0; i < argb.length; i++) y[i] = (byte) luma(argb[i]);
                for (int row = 0; row < height / 2; row++) {
                    for (int column = 0; column < width / 2; column++) {
                        int pixel = argb[(row * 2) * width + column * 2];
                        int r = (pixel >> 16) & 255, g = (pixel >> 8) & 255, b = pixel & 255;
                        u[row * (width / 2) + column] = (byte) clamp(128 + ((-43 * r - 85 * g + 128 * b) >> 8));
                        v[row * (width / 2) + column] = (byte) clamp(128 + ((128 * r - 107 * g - 21 * b) >> 8));
                    }
                }
                reader.deliver(timestamp, new int[]{width, width / 2, width / 2}, new int[]{1, 1, 1}, y, u, v);
                break;
            }
            default: {
                // 10-bit RGGB Bayer samples, two little-endian bytes each.
                byte[] raw = new byte[width * height * 2];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int pixel = argb[row * width + column];
                        int shift = row % 2 == 0 ? (column % 2 == 0 ? 16 : 8) : (column % 2 == 0 ? 8 : 0);
                        // Each 8-bit channel is shifted up to 10 bits, so samples step by 4 and
                        // peak at 1020, not the white level 1023, and no noise or exposure is
                        // modelled.
                        int sample = ((pixel >> shift) & 255) << 2;
                        int at = (row * width + column) * 2;
                        raw[at] = (byte) sample;
                        raw[at + 1] = (byte) (sample >> 8);
                    }
                }
                reader.deliver(timestamp, new int[]{width * 2}, new int[]{2}, raw);
            }
        }
    }

    /** The frame as a HEIF image, encoded from a PNG of it by heif-enc (Debian's libheif-examples). */
    private static byte[] heif(Bitmap frame) {
        try {
            Path png = Files.createTempFile("frame", ".png");
            Path heic = Files.createTempFile("frame", ".heic");
            try {
                try (OutputStream out = Files.newOutputStream(png)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Process encoder = new ProcessBuilder("heif-enc", "-o", heic.toString(), png.toString())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (encoder.waitFor() != 0) throw new IOException("heif-enc exited with " + encoder.exitValue());
                return Files.readAllBytes(heic);
            } finally {
                Files.deleteIfExists(png);
                Files.deleteIfExists(heic);
            }
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("HEIF encoding failed", error);
        }
    }

    /** Puts an EXIF segment (IFD0: Make, Orientation) right after the JPEG's SOI marker. */
    private static byte[] withExif(byte[] jpeg, int degrees) {
        int orientation = degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 8 : 1;
        byte[] make = (MAKE + "\0").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer tiff = ByteBuffer.allocate(38 + make.length);
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8).putShort((short) 2);
        tiff.putShort((short) 0x010F).putShort((short) 2).putInt(make.length).putInt(38);
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        tiff.putInt(0).put(make);
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + tiff.capacity() + 10);
        int length = 2 + 6 + tiff.capacity();
        out.write(jpeg, 0, 2);
        out.write(0xFF);
        out.write(0xE1);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(new byte[]{'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff.array(), 0, tiff.capacity());
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /** The request's settings echoed back, with the sensor timestamp and the AF state it led to. */
    static TotalCaptureResult result(String cameraId, CaptureRequest request, int sequence, long frame, long timestamp) {
        CameraMetadataNative values = request.getNativeCopy();
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer mode = request.get(CaptureRequest.CONTROL_AF_MODE);
        int af = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        // A trigger locks focus in the very frame it is sent, with no scanning state first, and a
        // later request without a trigger does not stay locked but falls back to passive or
        // inactive.
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            af = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (mode != null && (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            af = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        values.set(CaptureResult.CONTROL_AF_STATE, af);
        // No partial results and no physical-lens results are reported.
        return new TotalCaptureResult(cameraId, values, request, sequence, frame, new ArrayList<>(), -1,
                new PhysicalCaptureResultInfo[0]);
    }

    private static int luma(int pixel) {
        return (((pixel >> 16) & 255) * 77 + ((pixel >> 8) & 255) * 150 + (pixel & 255) * 29) >> 8;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
