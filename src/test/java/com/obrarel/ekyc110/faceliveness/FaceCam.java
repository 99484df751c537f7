package com.obrarel.ekyc110.faceliveness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ai.face.base.view.CameraXFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.SessionCallback;
import com.otaliastudios.cameraview.CameraView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ekycserver.EkycServer;
import stubs.face.FaceCameraFeed;

/** Host and camera for the face screens: a drawn face doing what is asked, fed as camera frames. */
public class FaceCam {
    public static final int W = 320, H = 470;

    /** gesture: neutral, closed (eyes shut), mouth (open), smile, null (no face); turn -1..1 moves the eyes sideways;
     *  high and wide: face size as parts of the picture's height and width. */
    public static Bitmap face(String gesture, float turn, float high, float wide) {
        return FaceCameraFeed.picture(W, H, gesture, turn, high, wide);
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
    public static void frame(CameraView view, Bitmap upright) throws Exception {
        Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                FaceCameraFeed.frame(view, upright);
            } catch (Exception e) {
                failed[0] = e;
            }
        }, "FrameProcessorsWorker");
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failed[0] != null) throw failed[0];
    }

    /** Ends the recording: the pictures as an MP4 handed to the screen's CameraListeners as the taken video. */
    public static File videoTaken(CameraView view, List<Bitmap> pictures) throws Exception {
        return FaceCameraFeed.videoTaken(view, pictures);
    }

    /** One picture as a CameraX frame to FaceActiveLiveness's camera fragment; waits for the landmarker's answer. */
    public static void analyze(FragmentActivity activity, Bitmap upright) throws InterruptedException {
        CameraXFragment camera = (CameraXFragment) activity.getSupportFragmentManager().findFragmentById(IdResources.cameraContainer);
        camera.analyze(FaceCameraFeed.proxy(upright));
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
