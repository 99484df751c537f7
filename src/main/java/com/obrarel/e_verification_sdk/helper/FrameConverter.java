package com.obrarel.e_verification_sdk.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.obrarel.ekyc110.helper.Assets;
import com.otaliastudios.cameraview.frame.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

/**
 * Turns camera frames into bitmaps, screens out unusable frames and clears the session's
 * temporary files.
 */
public class FrameConverter {

    /** Mean brightness (0-255) below which a frame is too dark to use. */
    private static final int MIN_BRIGHTNESS = 40;

    /** NV21 frame of the cameraview to an upright-as-captured bitmap. */
    public Bitmap frameToBitmap(Frame frame) {
        if (frame.getDataClass() != byte[].class) {
            return null;
        }
        byte[] nv21 = frame.getData();
        return nv21ToBitmap(nv21, frame.getSize().getWidth(), frame.getSize().getHeight());
    }

    /** YUV_420_888 image to a bitmap. */
    public Bitmap imageToBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        byte[] nv21 = new byte[ySize + uSize + vSize];
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);
        return nv21ToBitmap(nv21, image.getWidth(), image.getHeight());
    }

    private Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** True for a missing or too dark frame. */
    public boolean isInvalidFrame(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        int stepX = Math.max(1, bitmap.getWidth() / 32);
        int stepY = Math.max(1, bitmap.getHeight() / 32);
        long sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                sum += (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                count++;
            }
        }
        return count == 0 || sum / count < MIN_BRIGHTNESS;
    }

    /** Deletes the files left in the session's cache folder. */
    public void clear(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        return Assets.rotateImage(bitmap, degrees);
    }
}
