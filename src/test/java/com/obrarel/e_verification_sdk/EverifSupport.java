package com.obrarel.e_verification_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.otaliastudios.cameraview.CameraView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ekycserver.EkycServer;
import stubs.face.FaceCameraFeed;

/** Shared by the e-verification tests: the host's init against the stand-in, starting screens, waiting. */
public class EverifSupport {

    public static final String FACE_VERIFY = SdkConfig.METHOD_FACE_VERIFICATION;

    /** The host app's part: the middleware client with the stand-in's tokens and URL. */
    public static void initHost(EkycServer server) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SdkConfig.init(app, server.accessToken(), server.baseUrl(), server.faceToken(), server.baseUrl());
        SdkConfig.setSigningKey(server.hmacKey());
        SdkConfig.setApplicationId("my.host.app");
        SdkConfig.setFaceImagePath("");
        SdkConfig.setCustomFailReason("");
    }

    /** Starts a session the way the entry screens do and waits for it. */
    public static void startSession() throws InterruptedException {
        String[] outcome = new String[1];
        SdkHelper.startSession(() -> outcome[0] = "ok", e -> outcome[0] = e);
        until(() -> outcome[0] != null, 20);
        if (!"ok".equals(outcome[0])) throw new AssertionError("session: " + outcome[0]);
    }

    public static <T extends Activity> T launch(Class<T> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            String v = extras[i + 1];
            if ("true".equals(v) || "false".equals(v)) intent.putExtra(extras[i], Boolean.parseBoolean(v));
            else intent.putExtra(extras[i], v);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most the given seconds. */
    public static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Plays the scan screen the host started: a still face before the camera until the passive capture has
     * recorded it, then hands the screen's result back to the host. Returns the scan screen.
     */
    public static Activity scanStill(Activity host, Class<? extends Activity> expected, float wide) throws Exception {
        ShadowActivity shadow = shadowOf(host);
        if (!until(() -> shadow.peekNextStartedActivityForResult() != null, 20)) throw new AssertionError("no scan started");
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        if (!expected.getName().equals(scan.getComponent().getClassName())) throw new AssertionError(scan.getComponent());
        Activity screen = Robolectric.buildActivity(expected, scan).setup().get();
        CameraView camera = screen.findViewById(SdkIds.cameraView);
        List<Bitmap> seen = new ArrayList<>();
        for (int i = 0; i < 62; i++) {
            Bitmap picture = FaceFrames.face("neutral", 0f, 0.4f, wide, 160);
            seen.add(picture);
            Throwable[] failure = new Throwable[1];
            Thread camThread = new Thread(() -> {
                try {
                    FaceCameraFeed.frame(camera, picture);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            camThread.start();
            while (camThread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                camThread.join(5);
            }
            if (failure[0] != null) throw new AssertionError(failure[0]);
        }
        FaceCameraFeed.videoTaken(camera, seen.subList(0, 5));
        if (!until(screen::isFinishing, 60)) throw new AssertionError("scan did not finish");
        shadow.receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** The JSON the finished screen handed over through SdkConfig. */
    public static JsonObject result() {
        return JsonParser.parseString(SdkConfig.getResultJson()).getAsJsonObject();
    }
}
