package com.obrarel.e_verification_sdk;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import stubs.face.FaceCameraFeed;

/** Camera frames for the face screens: a drawn face (skin oval, dark eyes, red mouth) as the camera would give it. */
public class FaceFrames {
    public static final int W = 320;

    /** gesture: "neutral", "blink" (eyes shut), "mouth" (open mouth), "smile" (wide mouth). */
    public static Bitmap face(String gesture) {
        return face(gesture, 0f, 0.4f, 0.56f, W);
    }

    public static Bitmap face(String gesture, float turn, float high, float wide, int width) {
        return FaceCameraFeed.picture(width, (width * 470 / 320) & ~1, "blink".equals(gesture) ? "closed" : gesture, turn, high, wide);
    }

    public static ImageProxy proxy(Bitmap picture) {
        return FaceCameraFeed.proxy(picture);
    }

    public static byte[] nv21(Bitmap b) {
        return stubs.camera.CameraFeeder.nv21(b);
    }
}
