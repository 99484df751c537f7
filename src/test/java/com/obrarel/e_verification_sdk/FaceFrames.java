package com.obrarel.e_verification_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/** Camera frames for the face screens: a drawn face (skin oval, dark eyes, red mouth) as the camera would give it. */
public class FaceFrames {
    public static final int W = 320;

    /** gesture: "neutral", "blink" (eyes shut), "mouth" (open mouth), "smile" (wide mouth). */
    public static Bitmap face(String gesture) {
        return face(gesture, 0f, 0.4f, 0.56f, W);
    }

    /** A face high and wide (parts of the picture) with the eyes moved sideways by turn (-1..1), width pixels wide. */
    public static Bitmap face(String gesture, float turn, float high, float wide, int width) {
        int w = width, h = (width * 470 / 320) & ~1;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 60, 110));
        Paint p = new Paint();
        p.setColor(Color.rgb(225, 180, 140));
        RectF face = new RectF(w * (0.5f - wide / 2), h * (0.5f - high / 2), w * (0.5f + wide / 2), h * (0.5f + high / 2));
        c.drawOval(face, p);
        float fw = face.width(), fh = face.height();
        p.setColor(Color.rgb(20, 20, 20));
        float eyeY = face.top + fh * 0.4f, eyeR = fw * 0.06f, shift = turn * fw * 0.25f;
        if (!"blink".equals(gesture)) {
            c.drawCircle(face.left + fw * 0.32f + shift, eyeY, eyeR, p);
            c.drawCircle(face.left + fw * 0.68f + shift, eyeY, eyeR, p);
        }
        p.setColor(Color.rgb(200, 30, 40));
        float mouthW = "smile".equals(gesture) ? 0.5f * fw : 0.3f * fw;
        float mouthH = "mouth".equals(gesture) ? mouthW * 0.9f : mouthW * 0.2f;
        float cx = face.centerX(), my = face.top + fh * 0.75f;
        c.drawRect(cx - mouthW / 2, my - mouthH / 2, cx + mouthW / 2, my + mouthH / 2, p);
        return b;
    }

    /** The picture as a CameraX frame: a YUV_420_888 image (chroma interleaved, pixel stride 2), upright. */
    public static ImageProxy proxy(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] nv21 = nv21(picture);
        ByteBuffer y = ByteBuffer.wrap(nv21, 0, w * h).slice();
        ByteBuffer vu = ByteBuffer.wrap(nv21, w * h, w * h / 2).slice();
        ByteBuffer uv = ByteBuffer.wrap(nv21, w * h + 1, w * h / 2 - 1).slice();
        Image.Plane[] planes = {plane(y, w, 1), plane(uv, w, 2), plane(vu, w, 2)};
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return System.nanoTime(); }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        return new ImageProxy() {
            @Override public Image getImage() { return image; }
            @Override public ImageInfo getImageInfo() {
                return new ImageInfo() {
                    @Override public int getRotationDegrees() { return 0; }
                    @Override public long getTimestamp() { return 0; }
                };
            }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
        };
    }

    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int o = w * h + (y >> 1) * w + x;
                    out[o] = (byte) clamp(((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[o + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
