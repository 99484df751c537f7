package com.obrarel.ekyc110.faceliveness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.base.view.CameraXFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.FaceFrames;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;
import com.obrarel.ekyc110.helper.SessionCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ekycserver.EkycServer;
import stubs.face.SyntheticFace;

/** Host and camera for the face screens: a drawn face doing what is asked, fed as camera frames. */
public class FaceCam {
    public static final int W = 320, H = 470;

    /** gesture: neutral, closed (eyes shut), mouth (open), smile, null (no face); turn -1..1 moves the eyes sideways;
     *  high and wide: face size as parts of the picture's height and width. */
    public static Bitmap face(String gesture, float turn, float high, float wide) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 60, 110));
        if (gesture == null) return b;
        Paint p = new Paint();
        p.setColor(Color.rgb(225, 180, 140));
        float fh = H * high, fw = W * wide;
        RectF face = new RectF(W / 2f - fw / 2, H / 2f - fh / 2, W / 2f + fw / 2, H / 2f + fh / 2);
        c.drawOval(face, p);
        p.setColor(Color.rgb(20, 20, 20));
        float eyeY = face.top + fh * 0.4f, r = fw * 0.06f, shift = turn * fw * 0.25f;
        if (!"closed".equals(gesture)) {
            c.drawCircle(face.centerX() - fw * 0.18f + shift, eyeY, r, p);
            c.drawCircle(face.centerX() + fw * 0.18f + shift, eyeY, r, p);
        }
        p.setColor(Color.rgb(200, 30, 40));
        float mw = ("smile".equals(gesture) ? 0.5f : 0.3f) * fw;
        float mh = "mouth".equals(gesture) ? mw * 0.9f : mw * 0.2f;
        float my = face.top + fh * 0.75f;
        c.drawRect(face.centerX() - mw / 2, my - mh / 2, face.centerX() + mw / 2, my + mh / 2, p);
        return b;
    }

    public static Bitmap face(String gesture) {
        return face(gesture, 0f, 0.4f, 0.66f);
    }

    /** The eKYC stand-in, the SDK set up on it and a session started (encrypted when asked). */
    public static EkycServer host(boolean encrypted) throws Exception {
        EkycServer server = EkycServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        new ObraRelApp().init(RuntimeEnvironment.getApplication(), server.accessToken(), server.baseUrl());
        String[] outcome = new String[1];
        ObraRelApp.startNewSession(encrypted, new SessionCallback() {
            @Override
            public void onComplete(Object data) {
                outcome[0] = "ok";
            }

            @Override
            public void onError(String error) {
                outcome[0] = error;
            }
        });
        until(() -> outcome[0] != null, 20);
        if (!"ok".equals(outcome[0])) throw new AssertionError("session: " + outcome[0]);
        return server;
    }

    public static <T extends Activity> T launch(Class<T> cls, Object... extras) {
        ObraRelApp.setResult(null);
        lastResult = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String lastResult;

    /** The screen's result JSON, once it finished (null before). ObraRelApp hands a result over once: it is kept here. */
    public static JsonObject result() {
        String r = ObraRelApp.getResult();
        if (r != null && !r.isEmpty()) lastResult = r;
        com.google.gson.JsonElement e = lastResult == null ? null : JsonParser.parseString(lastResult);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** One portrait picture as a sensor frame (landscape NV21, rotation 90) to the screen's frame processors, on a camera thread. */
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
        Frame frame = manager.getFrame(FaceFrames.nv21(sensor), System.currentTimeMillis());
        Thread t = new Thread(() -> {
            for (FrameProcessor p : list) p.process(frame);
        }, "FrameProcessorsWorker");
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(5);
        }
        frame.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the recording: the pictures as an MP4 handed to the screen's CameraListeners as the taken video. */
    @SuppressWarnings("unchecked")
    public static File videoTaken(CameraView view, List<Bitmap> pictures) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "video.mp4");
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
        return file;
    }

    /** One picture as a CameraX frame to FaceActiveLiveness's camera fragment; waits for the landmarker's answer. */
    public static void analyze(FragmentActivity activity, Bitmap upright) throws InterruptedException {
        CameraXFragment camera = (CameraXFragment) activity.getSupportFragmentManager().findFragmentById(IdResources.cameraContainer);
        camera.analyze(FaceFrames.proxy(upright));
        for (int i = 0; i < 8; i++) {
            Thread.sleep(8);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper (and its clock) in 100 ms steps until the condition holds, at most the given seconds of real time. */
    public static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Advances the main looper clock by the given milliseconds. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
