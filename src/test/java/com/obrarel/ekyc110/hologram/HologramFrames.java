package com.obrarel.ekyc110.hologram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Camera frames of a MyKad for the hologram test (NV21, as the camera delivers them) and the camera's callbacks.
 */
final class HologramFrames {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;

    private HologramFrames() {
    }

    /** A grey card, with the hologram's three marks lit (hibiscus red, line green, map blue) when asked. */
    static Bitmap card(boolean withMarks) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(150, 150, 155));
        if (withMarks) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 40, 60));
            canvas.drawCircle(60, 60, 35, paint);
            paint.setColor(Color.rgb(30, 220, 60));
            canvas.drawRect(20, 150, 300, 185, paint);
            paint.setColor(Color.rgb(40, 60, 235));
            canvas.drawRect(190, 20, 290, 110, paint);
        }
        return bitmap;
    }

    static Frame frame(Bitmap bitmap) {
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        manager.setUp(ImageFormat.NV21, new Size(bitmap.getWidth(), bitmap.getHeight()), new Angles());
        return manager.getFrame(nv21(bitmap), System.currentTimeMillis());
    }

    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @SuppressWarnings("unchecked")
    static List<CameraListener> listeners(CameraView cameraView) throws Exception {
        Field field = CameraView.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        return (List<CameraListener>) field.get(cameraView);
    }

    static VideoResult video(File file) throws Exception {
        Constructor<VideoResult.Stub> stubConstructor = VideoResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        VideoResult.Stub stub = stubConstructor.newInstance();
        stub.file = file;
        stub.isSnapshot = true;
        Constructor<VideoResult> constructor = VideoResult.class.getDeclaredConstructor(VideoResult.Stub.class);
        constructor.setAccessible(true);
        return constructor.newInstance(stub);
    }
}
