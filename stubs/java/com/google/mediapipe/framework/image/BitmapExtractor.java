// Stand-in for MediaPipe tasks-vision (BitmapExtractor), not the real library.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {}

    public static Bitmap extract(MPImage image) {
        return image.bitmap;
    }
}
