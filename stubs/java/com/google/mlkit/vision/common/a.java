// Stand-in for ML Kit's InputImage under the shrunk name the SDK calls (a: b = fromByteArray, d = fromMediaImage),
// not the real library; the picture is kept upright in an InputImage.
package com.google.mlkit.vision.common;

import android.media.Image;

public class a {
    final InputImage image;

    private a(InputImage image) {
        this.image = image;
    }

    public static a b(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new a(InputImage.fromByteArray(data, width, height, rotationDegrees, format));
    }

    public static a d(Image image, int rotationDegrees) {
        return new a(InputImage.fromMediaImage(image, rotationDegrees));
    }

    public InputImage image() {
        return image;
    }
}
