// Stand-in for ML Kit's FaceDetection entry point (com.google.mlkit:face-detection), not the real library.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }

    public static FaceDetector getClient() {
        return new FaceDetector(new FaceDetectorOptions.Builder().build());
    }
}
