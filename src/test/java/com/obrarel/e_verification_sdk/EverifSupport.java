package com.obrarel.e_verification_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.e_verification_sdk.helper.SdkHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ekycserver.EkycServer;

/** Shared by the e-verification tests: the host's init against the stand-in, starting screens, waiting. */
public class EverifSupport {

    public static final String FACE_VERIFY = SdkConfig.METHOD_FACE_VERIFICATION;

    /** The host app's part: the middleware client with the stand-in's tokens and URL. */
    public static void initHost(EkycServer server) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SdkConfig.init(app, server.accessToken(), server.baseUrl(), server.faceToken(), server.baseUrl());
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

    /** The JSON the finished screen handed over through SdkConfig. */
    public static JsonObject result() {
        return JsonParser.parseString(SdkConfig.getResultJson()).getAsJsonObject();
    }
}
