package com.obrarel.ekyc110.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.otaliastudios.cameraview.CameraView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.camera.CameraFeeder;
import stubs.camera.Scenes;

/** Test side of the camera stand-in: pictures from stubs.camera.Scenes delivered while the main looper runs. */
public class CameraFeed {

    public static Bitmap card(boolean front) {
        return Scenes.card(front);
    }

    public static Bitmap passport(boolean withFace) {
        return Scenes.passport(withFace);
    }

    public static Bitmap blurred(Bitmap sharp) {
        return Scenes.blurred(sharp);
    }

    /** Delivers one preview frame on a camera thread, running the main looper until the processors are done. */
    public static void frame(CameraView view, Bitmap picture) throws Exception {
        Thread t = new Thread(() -> CameraFeeder.deliverFrame(view, picture), "FrameProcessorsWorker");
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void picture(CameraView view, Bitmap picture) {
        CameraFeeder.deliverPicture(view, picture);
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
}
