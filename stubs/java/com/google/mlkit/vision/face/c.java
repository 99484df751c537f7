// Stand-in for ML Kit's FaceDetection under the shrunk name the SDK calls (c.a = getClient), not the real library.
package com.google.mlkit.vision.face;

public class c {
    public static d a(e options) {
        return new d(options);
    }
}
