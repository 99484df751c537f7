// Stand-in for the device camera behind cameraview's CameraView (not a library): the CameraView stays the real one,
// and pictures reach what the screen registered on it as the camera engine would deliver them: NV21 preview frames to
// its FrameProcessors, JPEG picture results to its CameraListeners.
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class CameraFeeder {
    private static final java.util.Set<String> LOGGED = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    private CameraFeeder() {
    }

    /** The picture as the camera's NV21 (YUV 4:2:0, VU interleaved) preview bytes. */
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
                    int uv = w * h + (y >> 1) * w + x;
                    out[uv] = (byte) clamp(((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> registered(CameraView view, String field) {
        try {
            Field f = CameraView.class.getDeclaredField(field);
            f.setAccessible(true);
            return new ArrayList<>((List<T>) f.get(view));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers one preview frame of the picture to every FrameProcessor of the view, on the calling thread (the
     * camera's frame thread). As cameraview does, a processor that throws is logged and the next one still runs.
     */
    public static void deliverFrame(CameraView view, Bitmap picture) {
        List<FrameProcessor> processors = registered(view, "mFrameProcessors");
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        manager.setUp(17, new Size(picture.getWidth(), picture.getHeight()), new Angles());
        Frame frame = manager.getFrame(nv21(picture), System.currentTimeMillis());
        try {
            for (FrameProcessor p : processors) {
                try {
                    p.process(frame);
                } catch (Exception e) {
                    if (LOGGED.add(String.valueOf(e))) System.out.println("Frame processor crashed: " + e);
                }
            }
        } finally {
            frame.release();
        }
    }

    /** Hands a taken picture (JPEG) to the view's CameraListeners, as cameraview does after takePicture(). */
    public static void deliverPicture(CameraView view, Bitmap picture) {
        try {
            Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
            Constructor<?> sc = stubClass.getDeclaredConstructor();
            sc.setAccessible(true);
            Object stub = sc.newInstance();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            stubClass.getField("data").set(stub, jpeg.toByteArray());
            stubClass.getField("size").set(stub, new Size(picture.getWidth(), picture.getHeight()));
            stubClass.getField("format").set(stub, PictureFormat.JPEG);
            stubClass.getField("facing").set(stub, Facing.BACK);
            Constructor<PictureResult> rc = PictureResult.class.getDeclaredConstructor(stubClass);
            rc.setAccessible(true);
            PictureResult result = rc.newInstance(stub);
            for (Object l : registered(view, "mListeners")) ((CameraListener) l).onPictureTaken(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
