// Stand-in for Huawei HMS ML Kit MLFrame, not the real library: keeps the picture as an upright Bitmap.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

import stubs.face.SyntheticFace;

public class MLFrame {
    public static final int SCREEN_FIRST_QUADRANT = 0;
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }

    /** NV21 bytes (format 17) of width x height, turned upright by quadrant * 90 degrees. */
    public static MLFrame fromByteBuffer(ByteBuffer data, Property property) {
        if (property.formatType != 17) throw new IllegalArgumentException("Only NV21 (17) is supported");
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return new MLFrame(SyntheticFace.fromNv21(bytes, property.width, property.height, property.quadrant * 90));
    }

    public static MLFrame fromMediaImage(Image image, int quadrant) {
        return new MLFrame(SyntheticFace.fromImage(image, quadrant * 90));
    }

    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    public static class Creator {
        private Bitmap bitmap;

        public Creator setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public MLFrame create() {
            return new MLFrame(bitmap);
        }
    }

    public static class Property {
        protected int formatType = 17, width, height, quadrant;

        public static class Creator {
            private final Property p = new Property();

            public Creator setFormatType(int v) { p.formatType = v; return this; }
            public Creator setWidth(int v) { p.width = v; return this; }
            public Creator setHeight(int v) { p.height = v; return this; }
            public Creator setQuadrant(int v) { p.quadrant = v; return this; }

            public Property create() {
                return p;
            }
        }
    }
}
