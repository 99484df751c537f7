// Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection), not the real library and no recognition model:
// a face is the skin-coloured area of the picture, found by the shared rule in stubs.face.SyntheticFace.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import stubs.face.SyntheticFace;

public class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = new ArrayList<>();
        SyntheticFace found = SyntheticFace.find(image.getBitmapInternal());
        if (found != null) {
            boolean all = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            faces.add(new Face(found.box, found.eulerX, found.eulerY, found.eulerZ, all ? found.leftEyeOpen : null,
                    all ? found.rightEyeOpen : null, all ? found.smile : null));
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }
}
