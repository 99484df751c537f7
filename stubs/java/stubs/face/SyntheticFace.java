// Stand-in helper shared by the face-analysis stand-ins (ML Kit face, Huawei HMS ML face, MediaPipe FaceLandmarker).
// It is not a recognition model: it measures a drawn face by plain colour rules. A face is the skin-coloured area of the
// picture; eyes are the dark blobs in the upper part of it, the mouth is the red blob in the lower part. Pose and
// expression values are read from where and how big those blobs are.
package stubs.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

public final class SyntheticFace {
    /** Face box in pixels of the analysed picture. */
    public final Rect box;
    /** Eye openness 0..1 per picture side (height/width of the dark blob); 0 when no eye is seen. */
    public final float leftEyeOpen, rightEyeOpen;
    /** Mouth width over face width (wider is a smile) and mouth height over width (taller is an open mouth). */
    public final float smile, mouthOpen;
    /** Head angles in degrees: x pitch (up is positive), y yaw (eyes moved to the picture's right is positive), z roll. */
    public final float eulerX, eulerY, eulerZ;
    /** Eye midpoint offset from the face centre over half the face width, -1..1. */
    public final float yawRatio;

    private SyntheticFace(Rect box, float l, float r, float smile, float open, float ex, float ey, float ez, float yawRatio) {
        this.box = box;
        this.leftEyeOpen = l;
        this.rightEyeOpen = r;
        this.smile = smile;
        this.mouthOpen = open;
        this.eulerX = ex;
        this.eulerY = ey;
        this.eulerZ = ez;
        this.yawRatio = yawRatio;
    }

    public static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r >= 150 && r > g && g > b && r - b >= 40 && g >= 90;
    }

    public static boolean isDark(int c) {
        return Color.red(c) < 70 && Color.green(c) < 70 && Color.blue(c) < 70;
    }

    static boolean isMouth(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r >= 110 && g < 80 && b < 80 && r - g >= 70;
    }

    /** Finds the face in the picture; null when there is none (too few skin pixels). */
    public static SyntheticFace find(Bitmap bmp) {
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int step = Math.max(1, Math.min(w, h) / 120);
        int minX = w, minY = h, maxX = -1, maxY = -1, skin = 0, seen = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                seen++;
                if (isSkin(px[y * w + x])) {
                    skin++;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (skin < Math.max(4, seen / 200)) return null;
        Rect box = new Rect(minX, minY, Math.min(w, maxX + step), Math.min(h, maxY + step));
        float fw = box.width(), fh = box.height();
        float cx = box.exactCenterX();
        // eyes: dark pixels in the upper 60 % of the box, split at the box centre
        RectF[] eyes = {null, null};
        for (int y = box.top; y < box.top + fh * 0.6f; y += step) {
            for (int x = box.left; x < box.right; x += step) {
                if (!isDark(px[y * w + x])) continue;
                int side = x < cx ? 0 : 1;
                if (eyes[side] == null) eyes[side] = new RectF(x, y, x + step, y + step);
                else eyes[side].union(x, y, x + step, y + step);
            }
        }
        RectF mouth = null;
        for (int y = (int) (box.top + fh * 0.55f); y < box.bottom; y += step) {
            for (int x = box.left; x < box.right; x += step) {
                if (!isMouth(px[y * w + x])) continue;
                if (mouth == null) mouth = new RectF(x, y, x + step, y + step);
                else mouth.union(x, y, x + step, y + step);
            }
        }
        float l = eyes[0] == null ? 0f : clamp(eyes[0].height() / eyes[0].width());
        float r = eyes[1] == null ? 0f : clamp(eyes[1].height() / eyes[1].width());
        float smile = 0f, open = 0f;
        if (mouth != null) {
            smile = clamp((mouth.width() / fw - 0.3f) / 0.2f);
            open = clamp((mouth.height() / mouth.width() - 0.15f) / 0.5f);
        }
        float ex = 0f, ey = 0f, ez = 0f, yaw = 0f;
        if (eyes[0] != null || eyes[1] != null) {
            RectF a = eyes[0] != null ? eyes[0] : eyes[1];
            RectF b = eyes[1] != null ? eyes[1] : eyes[0];
            float midX = (a.centerX() + b.centerX()) / 2f;
            float midY = (a.centerY() + b.centerY()) / 2f;
            yaw = Math.max(-1f, Math.min(1f, (midX - cx) / (fw / 2f)));
            ey = yaw * 90f;
            ex = (0.4f - (midY - box.top) / fh) * 150f;
            if (eyes[0] != null && eyes[1] != null) {
                ez = (float) Math.toDegrees(Math.atan2(b.centerY() - a.centerY(), b.centerX() - a.centerX()));
            }
        }
        return new SyntheticFace(box, l, r, smile, open, ex, ey, ez, yaw);
    }

    /** Decodes an NV21 (YUV 4:2:0, interleaved V/U) picture and turns it upright by rotationDegrees (clockwise). */
    public static Bitmap fromNv21(byte[] nv21, int width, int height, int rotationDegrees) {
        int[] argb = new int[width * height];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                int uv = frame + (y >> 1) * width + (x & ~1);
                int v = (uv < nv21.length ? nv21[uv] & 0xff : 128) - 128;
                int u = (uv + 1 < nv21.length ? nv21[uv + 1] & 0xff : 128) - 128;
                int r = clamp255(lum + 1.402f * v);
                int g = clamp255(lum - 0.344f * u - 0.714f * v);
                int b = clamp255(lum + 1.772f * u);
                argb[y * width + x] = Color.rgb(r, g, b);
            }
        }
        return rotate(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), rotationDegrees);
    }

    /** Reads a YUV_420_888 android.media.Image (3 planes) as NV21 and decodes it like fromNv21. */
    public static Bitmap fromImage(android.media.Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        android.media.Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.nio.ByteBuffer yb = planes[0].getBuffer().duplicate();
        yb.get(nv21, 0, Math.min(w * h, yb.remaining()));
        java.nio.ByteBuffer ub = planes[1].getBuffer().duplicate(), vb = planes[2].getBuffer().duplicate();
        int ps = planes[1].getPixelStride(), rs = planes[1].getRowStride();
        int o = w * h;
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                int i = y * rs + x * ps;
                nv21[o++] = i < vb.limit() ? vb.get(i) : (byte) 128;
                nv21[o++] = i < ub.limit() ? ub.get(i) : (byte) 128;
            }
        }
        return fromNv21(nv21, w, h, rotationDegrees);
    }

    public static Bitmap rotate(Bitmap src, int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        int ow = d == 180 ? w : h, oh = d == 180 ? h : w;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx, ny;
                if (d == 90) { nx = h - 1 - y; ny = x; }
                else if (d == 180) { nx = w - 1 - x; ny = h - 1 - y; }
                else { nx = y; ny = w - 1 - x; }
                out[ny * ow + nx] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp255(float v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
