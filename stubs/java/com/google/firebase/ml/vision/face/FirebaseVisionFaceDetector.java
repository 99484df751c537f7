// Stand-in for Firebase ML Vision's FirebaseVisionFaceDetector (firebase-ml-vision), not the real library.
// Its callers in this tree only create it.
package com.google.firebase.ml.vision.face;

import java.io.Closeable;

public class FirebaseVisionFaceDetector implements Closeable {
    private final FirebaseVisionFaceDetectorOptions options;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    @Override
    public void close() {
    }
}
