// Stand-in for a host app with a person in front of the camera (start command, -Dstart.host=stubs.face.FaceCameraFeed):
// not part of any SDK. setUp does the host's steps (stubs.ekycserver.HostSetup: SDK init and session), then plays the
// camera for the face screens: a drawn face (see SyntheticFace) going through every action the screens ask for, given
// as preview frames to a CameraView's frame processors or as CameraX frames to the FaceAISDK camera fragment. For the
// passive screens the recording of those frames ends as a video (H.264 MP4) handed to the CameraView's listeners.
// -Dstart.face=small puts the person further away (the HMS screen's box wants a smaller face); -Dstart.face=other
// seats another person (darker skin, wider-set eyes; "other,small" both). Each person is drawn the same in every run.
package stubs.face;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ai.face.base.view.CameraXFragment;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.CameraFeeder;

public class FaceCameraFeed {
    /** The action script: gesture, eye turn (-1..1), face height change, frames. */
    private static final Object[][] ACTIONS = {
            {"neutral", 0f, 0f, 4}, {"mouth", 0f, 0f, 2}, {"neutral", 0f, 0f, 3}, {"smile", 0f, 0f, 7},
            {"neutral", 0f, 0f, 3}, {"closed", 0f, 0f, 1}, {"neutral", 0f, 0f, 3}, {"shake", 0.5f, 0f, 14},
            {"neutral", 0f, 0f, 3}, {"nod", 0f, 0.01f, 6}, {"neutral", 0f, 0f, 3}, {"closed", 0f, 0f, 10},
            {"neutral", 0f, 0f, 12}, {"closed", 0f, 0f, 2}, {"neutral", 0f, 0f, 3}, {"turn", 0.5f, 0f, 8}};

    public static void setUp(Context context) throws Exception {
        Class.forName("stubs.ekycserver.HostSetup").getMethod("setUp", Context.class).invoke(null, context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                Thread t = new Thread(() -> play(activity), "FaceCameraFeed");
                t.setDaemon(true);
                t.start();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Whether the system property start.face (comma-separated) holds the option ("small", "other"). */
    public static boolean faceOption(String option) {
        return java.util.Arrays.asList(System.getProperty("start.face", "").split(",")).contains(option);
    }

    /** Who sits before the camera in this run: "other" with -Dstart.face=other, else the default person. */
    public static String person() {
        return faceOption("other") ? "other" : "default";
    }

    /** A portrait picture of w x h: background, and unless gesture is null the default person's face of the given size (parts of w and h). */
    public static Bitmap picture(int w, int h, String gesture, float turn, float high, float wide) {
        return picture(w, h, gesture, turn, high, wide, "default");
    }

    /** The same with a person: "default" (light skin, eyes 0.36 face widths apart) or "other" (darker skin, 0.5 apart). */
    public static Bitmap picture(int w, int h, String gesture, float turn, float high, float wide, String person) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 60, 110));
        if (gesture == null) return b;
        float fh = h * high, fw = w * wide;
        face(c, new RectF(w / 2f - fw / 2, h / 2f - fh / 2, w / 2f + fw / 2, h / 2f + fh / 2), gesture, turn, person);
        return b;
    }

    /** The person's face in the box (also the holder's photo on the documents of stubs.camera.Scenes): skin, eyes, mouth. */
    public static void face(Canvas c, RectF face, String gesture, float turn, String person) {
        boolean other = "other".equals(person);
        Paint p = new Paint();
        p.setColor(other ? Color.rgb(180, 120, 75) : Color.rgb(225, 180, 140));
        float fh = face.height(), fw = face.width();
        c.drawOval(face, p);
        p.setColor(Color.rgb(20, 20, 20));
        float eyeY = face.top + fh * 0.4f, r = fw * 0.06f, shift = turn * fw * 0.25f, apart = other ? 0.25f : 0.18f;
        if (!"closed".equals(gesture)) {
            c.drawCircle(face.centerX() - fw * apart + shift, eyeY, r, p);
            c.drawCircle(face.centerX() + fw * apart + shift, eyeY, r, p);
        }
        p.setColor(Color.rgb(200, 30, 40));
        float mw = ("smile".equals(gesture) ? 0.5f : 0.3f) * fw;
        float mh = "mouth".equals(gesture) ? mw * 0.9f : mw * 0.2f;
        float my = face.top + fh * 0.75f;
        c.drawRect(face.centerX() - mw / 2, my - mh / 2, face.centerX() + mw / 2, my + mh / 2, p);
    }

    /** One upright picture as a landscape sensor frame (rotation 90) to the view's frame processors, on this thread. */
    @SuppressWarnings("unchecked")
    public static void frame(CameraView view, Bitmap upright) throws Exception {
        Bitmap sensor = SyntheticFace.rotate(upright, 270);
        Field f = CameraView.class.getDeclaredField("mFrameProcessors");
        f.setAccessible(true);
        List<FrameProcessor> list = new ArrayList<>((List<FrameProcessor>) f.get(view));
        Angles angles = new Angles();
        angles.setSensorOffset(Facing.BACK, 90);
        ByteBufferFrameManager manager = new ByteBufferFrameManager(2, null);
        manager.setUp(ImageFormat.NV21, new Size(sensor.getWidth(), sensor.getHeight()), angles);
        Frame frame = manager.getFrame(CameraFeeder.nv21(sensor), System.currentTimeMillis());
        for (FrameProcessor p : list) p.process(frame);
        frame.release();
    }

    /** Ends a recording: the pictures as an MP4 in the app's files, handed to the view's listeners as the taken video. */
    @SuppressWarnings("unchecked")
    public static File videoTaken(CameraView view, List<Bitmap> pictures) throws Exception {
        File file = mp4(new File(view.getContext().getExternalFilesDir(null), "video.mp4"), pictures);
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
        return file;
    }

    /** The pictures as an MP4 (10 frames a second), as the camera records them. */
    public static File mp4(File file, List<Bitmap> pictures) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (Bitmap b : pictures) {
            int w = b.getWidth() & ~15, h = b.getHeight() & ~15;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            Picture pic = Picture.create(w, h, ColorSpace.RGB);
            byte[] d = pic.getPlaneData(0);
            for (int i = 0, o = 0; i < px.length; i++) {
                d[o++] = (byte) (((px[i] >> 16) & 0xff) - 128);
                d[o++] = (byte) (((px[i] >> 8) & 0xff) - 128);
                d[o++] = (byte) ((px[i] & 0xff) - 128);
            }
            encoder.encodeNativeFrame(pic);
        }
        encoder.finish();
        return file;
    }

    /** The picture as a CameraX frame: a YUV_420_888 image (chroma interleaved, pixel stride 2), upright. */
    public static ImageProxy proxy(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] nv21 = CameraFeeder.nv21(picture);
        ByteBuffer y = ByteBuffer.wrap(nv21, 0, w * h).slice();
        ByteBuffer vu = ByteBuffer.wrap(nv21, w * h, w * h / 2).slice();
        ByteBuffer uv = ByteBuffer.wrap(nv21, w * h + 1, w * h / 2 - 1).slice();
        Image.Plane[] planes = {plane(y, w, 1), plane(uv, w, 2), plane(vu, w, 2)};
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return System.nanoTime(); }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
            public int getScalingMode() { return 0; }
            public int getTransform() { return 0; }
        };
        ImageInfo info = new ImageInfo() {
            @Override public int getRotationDegrees() { return 0; }
            @Override public long getTimestamp() { return 0; }
        };
        return new ImageProxy() {
            @Override public Image getImage() { return image; }
            @Override public ImageInfo getImageInfo() { return info; }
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

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Moves the app's clock on, as time passes for the person (the run's main looper runs what falls due). */
    private static void advanceClock(long millis) {
        try {
            Class.forName("org.robolectric.shadows.ShadowSystemClock").getMethod("advanceBy", java.time.Duration.class)
                    .invoke(null, java.time.Duration.ofMillis(millis));
        } catch (ReflectiveOperationException e) {
            // not under Robolectric: the clock runs by itself
        }
    }

    /** Sits in front of the activity's camera (a CameraView or the FaceAISDK camera fragment) until it finishes. */
    public static void play(Activity activity) {
        try {
            Thread.sleep(500);
            CameraView camera = find(activity.getWindow().getDecorView(), CameraView.class);
            CameraXFragment fragment = null;
            if (camera == null && activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f instanceof CameraXFragment) fragment = (CameraXFragment) f;
                }
            }
            if (camera == null && fragment == null) return;
            boolean small = faceOption("small");
            String person = person();
            boolean passive = camera != null && !activity.getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
            View root = activity.getWindow().getDecorView();
            for (int i = 0; i < 50 && root.getWidth() == 0; i++) Thread.sleep(100);
            int rw = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            int rh = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
            int w = Math.min(rw, rh), h = Math.max(rw, rh);
            List<Bitmap> recording = new ArrayList<>();
            for (int step = 0; step < 400 && !activity.isFinishing(); step++) {
                Object[] a = ACTIONS[0];
                int n = step % 109;
                for (Object[] action : ACTIONS) {
                    if (n < (Integer) action[3]) { a = action; break; }
                    n -= (Integer) action[3];
                }
                if (passive) a = ACTIONS[0];
                String g = (String) a[0];
                float turn = "shake".equals(g) ? (n % 4 == 1 ? 0.5f : n % 4 == 3 ? -0.5f : 0f) : "turn".equals(g) ? (n % 2 == 0 ? 0.5f : -0.5f) : 0f;
                float high = (small ? 0.32f : 0.4f) + ("nod".equals(g) ? -0.04f + 0.01f * n : 0f);
                Bitmap pic = picture(w, h, "shake".equals(g) || "turn".equals(g) || "nod".equals(g) ? "neutral" : g, turn, high, small ? 0.44f : 0.66f, person);
                if (camera != null) {
                    frame(camera, pic);
                    recording.add(pic);
                    if (passive && recording.size() >= 40) {
                        List<Bitmap> clip = new ArrayList<>(recording.subList(recording.size() - 10, recording.size()));
                        recording.clear();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                videoTaken(camera, clip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else {
                    fragment.analyze(proxy(pic));
                }
                advanceClock(150);
                Thread.sleep(120);
            }
            for (int i = 0; i < 50 && !activity.isFinishing(); i++) Thread.sleep(100);
            if (activity.isFinishing()) {
                // what the host app reads in onActivityResult (put back: a flow that started this screen reads it next)
                String result = com.obrarel.ekyc110.ObraRelApp.getResult();
                com.obrarel.ekyc110.ObraRelApp.setResult(result);
                System.out.println("[host] result: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
