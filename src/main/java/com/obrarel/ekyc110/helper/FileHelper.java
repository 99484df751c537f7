package com.obrarel.ekyc110.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrarel.e_verification_sdk.model.FrameData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileHelper {
    private static final int MAX_SIDE = 1280;

    /*
     * Shrinks a picture before upload: it is written as JPEG into dir and read back with a sample size
     * that brings its longer side down to about MAX_SIDE pixels.
     */
    public Bitmap downSamplingImage(File dir, Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        if (dir == null) {
            return sampleSize == 1 ? bitmap
                    : Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / sampleSize, bitmap.getHeight() / sampleSize, true);
        }
        File file = new File(dir, "downsampled_" + System.nanoTime() + ".jpg");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap result;
            try (FileInputStream in = new FileInputStream(file)) {
                result = BitmapFactory.decodeStream(in, null, options);
            }
            return result != null ? result : bitmap;
        } catch (IOException e) {
            return bitmap;
        } finally {
            file.delete();
        }
    }

    /** Mean luminance (0..255) under which a face frame is too dark to use. */
    private static final int DARK_LUMINANCE = 50;

    /** NV21 camera frame (cameraview) to Bitmap, through JPEG; the picture is not rotated. */
    public Bitmap convertFrameDataToBitmap(com.otaliastudios.cameraview.frame.Frame frame) {
        byte[] data = frame.getData();
        int width = frame.getSize().getWidth();
        int height = frame.getSize().getHeight();
        android.graphics.YuvImage yuvImage = new android.graphics.YuvImage(data, android.graphics.ImageFormat.NV21, width, height, null);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** YUV_420_888 camera image (3 planes) to Bitmap: planes to NV21, then through JPEG; not rotated. */
    public Bitmap convertImageToBitMap(android.media.Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        android.media.Image.Plane[] planes = image.getPlanes();
        java.nio.ByteBuffer yBuffer = planes[0].getBuffer();
        java.nio.ByteBuffer uBuffer = planes[1].getBuffer();
        java.nio.ByteBuffer vBuffer = planes[2].getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        byte[] nv21 = new byte[ySize + uSize + vSize];
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);
        android.graphics.YuvImage yuvImage = new android.graphics.YuvImage(nv21, android.graphics.ImageFormat.NV21, width, height, null);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Keeps at most three frames, dropping the earliest too-dark one first (else the newest), as the
     * upload picks them.
     */
    public void keepThreeFrames(List<FrameData> frames) {
        if (frames.size() > 3) {
            int drop = frames.size() - 1;
            for (int k = 0; k < drop; k++) {
                if (isBitmapTooDark(frames.get(k).getBitmap())) {
                    drop = k;
                    break;
                }
            }
            frames.remove(drop);
        }
    }

    /** True when the mean luminance of the picture (sampled on a grid) is under DARK_LUMINANCE. */
    public boolean isBitmapTooDark(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 64);
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                int c = bitmap.getPixel(x, y);
                sum += (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                count++;
            }
        }
        return count == 0 || sum / count < DARK_LUMINANCE;
    }
}
