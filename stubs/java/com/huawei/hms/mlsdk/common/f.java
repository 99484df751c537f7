// Stand-in for Huawei HMS ML Kit MLFrame under the shrunk name the SDK calls (f: f = fromByteBuffer, g =
// fromMediaImage, j = the picture; c = Property with creator a: b format, e width, c height, d quadrant, a create;
// b = Creator: b bitmap, a create), not the real library.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public class f extends MLFrame {
    private f(MLFrame frame) {
        super(frame.getPreviewBitmap());
    }

    public static f f(ByteBuffer data, c property) {
        return new f(MLFrame.fromByteBuffer(data, property));
    }

    public static f g(Image image, int quadrant) {
        return new f(MLFrame.fromMediaImage(image, quadrant));
    }

    public Bitmap j() {
        return getPreviewBitmap();
    }

    public static class c extends MLFrame.Property {
        public static class a {
            private final c p = new c();

            public a b(int v) { p.formatType = v; return this; }
            public a e(int v) { p.width = v; return this; }
            public a c(int v) { p.height = v; return this; }
            public a d(int v) { p.quadrant = v; return this; }

            public c a() {
                return p;
            }
        }
    }

    public static class b {
        private Bitmap bitmap;

        public b b(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public f a() {
            return new f(MLFrame.fromBitmap(bitmap));
        }
    }
}
