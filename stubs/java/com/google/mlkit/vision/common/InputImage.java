// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), not the real library.
// It holds the picture upright: the bitmap is turned by the given rotation when it is made.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        if (rotationDegrees % 360 == 0) {
            return new InputImage(bitmap, 0);
        }
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true), rotationDegrees);
    }

    public static final int IMAGE_FORMAT_NV21 = 17;

    /** NV21 bytes (format 17) of width x height, turned upright by rotationDegrees. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Only NV21 is supported");
        }
        return new InputImage(stubs.face.SyntheticFace.fromNv21(data, width, height, rotationDegrees), rotationDegrees);
    }

    /** A YUV_420_888 camera image, turned upright by rotationDegrees. */
    public static InputImage fromMediaImage(android.media.Image image, int rotationDegrees) {
        return new InputImage(stubs.face.SyntheticFace.fromImage(image, rotationDegrees), rotationDegrees);
    }

    /** The upright picture (stand-in accessor used by the detectors). */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
