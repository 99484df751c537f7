// Stand-in for the device camera of the e-verification screens (not a camera driver): it draws a face (skin oval,
// dark eyes, red mouth, as stubs.face.SyntheticFace reads faces) and hands it to a screen the way the camera
// libraries do: as NV21 preview frames and a taken video to a cameraview CameraView, or as a YUV_420_888 ImageProxy
// to FaceAISDK's CameraXFragment.
package stubs.everif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import stubs.face.SyntheticFace;

public class HostCamera {

    /**
     * A face high and wide (parts of the picture) with the eyes moved sideways by turn (-1..1); gesture "neutral",
     * "blink" (eyes shut), "mouth" (open mouth) or "smile" (wide mouth). The picture is width pixels wide, portrait.
     */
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

    /** The picture as NV21 (YUV 4:2:0, interleaved V/U). */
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

    /**
     * One portrait picture as a sensor frame (landscape NV21, rotation 90) to the view's frame processors, run on the
     * calling thread as cameraview's frame thread does.
     */
    @SuppressWarnings("unchecked")
    public static void frame(CameraView view, Bitmap upright) throws Exception {
        Bitmap sensor = SyntheticFace.rotate(upright, 270);
        Field f = CameraView.class.getDeclaredField("mFrameProcessors");
        f.setAccessible(true);
        List<FrameProcessor> list = new ArrayList<>((List<FrameProcessor>) f.get(view));
        Angles angles = new Angles();
        angles.setSensorOffset(Facing.BACK, 90);
        ByteBufferFrameManager manager = new ByteBufferFrameManager(2, null);
        manager.setUp(17, new Size(sensor.getWidth(), sensor.getHeight()), angles);
        Frame frame = manager.getFrame(nv21(sensor), System.currentTimeMillis());
        for (FrameProcessor p : list) p.process(frame);
        frame.release();
    }

    /** The end of a recording: the pictures as an MP4 handed to the view's CameraListeners as the taken video. */
    @SuppressWarnings("unchecked")
    public static void videoTaken(CameraView view, File file, List<Bitmap> pictures) throws Exception {
        List<FrameData> frames = new ArrayList<>();
        for (Bitmap b : pictures) frames.add(new FrameData(b, 0));
        new FaceVideoExtraction().extractFrameToVideo(frames, file.getPath(), r -> { });
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.VideoResult$Stub");
        Constructor<?> sc = stubClass.getDeclaredConstructor();
        sc.setAccessible(true);
        Object stub = sc.newInstance();
        stubClass.getField("file").set(stub, file);
        Constructor<VideoResult> rc = VideoResult.class.getDeclaredConstructor(stubClass);
        rc.setAccessible(true);
        VideoResult result = rc.newInstance(stub);
        Field f = CameraView.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        for (CameraListener l : new ArrayList<>((List<CameraListener>) f.get(view))) l.onVideoTaken(result);
    }
}
