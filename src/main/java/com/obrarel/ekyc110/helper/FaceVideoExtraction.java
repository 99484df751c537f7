/*
 * Encodes frames, in list order, into an H.264 MP4 with jcodec's SequenceEncoder. The result goes
 * to ExtractionCallback as "success" or as an error text. Each frame is rotated upright and sized
 * to the first frame's dimensions, rounded down to a multiple of 16. It is then copied pixel by
 * pixel into an RGB Picture and encoded. The encoder is finished once on success, and again in the
 * finally block only when an exception stopped the loop first.
 */
package com.obrarel.ekyc110.helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.obrarel.e_verification_sdk.model.FrameData;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Encodes captured face frames into an MP4 (H.264) video. Each frame is first turned upright by its rotation.
 * Runs on the caller's thread (callers use a worker thread).
 */
public class FaceVideoExtraction {
    /**
     * One frame per second, so three frames make a three-second video.
     */
    private static final int FRAMES_PER_SECOND = 1;

    public void extractFrameToVideo(List<FrameData> frames, String outputPath, ExtractionCallback callback) {
        // A null or empty list reports an error text before any output file is opened.
        if (frames == null || frames.isEmpty()) {
            callback.onComplete("No face frame to extract");
            return;
        }
        SequenceEncoder encoder = null;
        try {
            File output = new File(outputPath);
            encoder = SequenceEncoder.createSequenceEncoder(output, FRAMES_PER_SECOND);
            int width = 0, height = 0;
            for (FrameData frame : frames) {
                Bitmap bitmap = upright(frame.getBitmap(), frame.getRotation());
                if (width == 0) {
                    // Masking with ~15 rounds down to a multiple of 16. Example: 1080×1920 becomes
                    // 1072×1920, while 720×1280 stays the same.
                    width = bitmap.getWidth() & ~15;
                    height = bitmap.getHeight() & ~15;
                }
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    // Any frame not exactly at the target size is scaled to it, including the
                    // first frame when it was rounded. Frames of another aspect are stretched.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                encoder.encodeNativeFrame(toPicture(bitmap, width, height));
            }
            encoder.finish();
            // Clearing the reference keeps the finally block from finishing the encoder a second
            // time.
            encoder = null;
            callback.onComplete("success");
        } catch (Exception e) {
            // Every exception, including one from a null bitmap, becomes this prefixed text rather
            // than escaping to the worker thread.
            callback.onComplete("Failed to extract face video: " + e.getMessage());
        } finally {
            if (encoder != null) {
                try {
                    encoder.finish();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private Bitmap upright(Bitmap bitmap, int rotation) {
        // Covers 0, 360 and -360 without making a new bitmap.
        if (rotation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // A 90 or 270 degree turn swaps the bitmap's width and height.
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Picture toPicture(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        // The bitmap is exactly width×height by now, so the row stride equals the width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        // Writes three interleaved bytes per pixel in R, G, B order. Each 0..255 channel is moved
        // down by 128: 255 becomes 127 and 0 becomes -128.
        for (int i = 0, o = 0; i < pixels.length; i++) {
            int p = pixels[i];
            data[o++] = (byte) (((p >> 16) & 0xff) - 128);
            data[o++] = (byte) (((p >> 8) & 0xff) - 128);
            data[o++] = (byte) ((p & 0xff) - 128);
        }
        return picture;
    }
}
