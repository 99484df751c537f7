package com.obrarel.ekyc110.faceliveness.activeliveness;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

/**
 * Active liveness on Google ML Kit: per frame, reports 0 while a face is seen and no action is completed, or the
 * code of the action the face has just completed (see {@link #getTraitName(int)}). Frames without a face report nothing.
 */
public class ActiveLivenessDetector {
    public interface TraitCallback {
        void onTrait(int trait);
    }

    private final TraitTracker tracker = new TraitTracker();
    private FaceDetector detector;

    public void initialize(boolean debug) {
        tracker.setDebug(debug);
        tracker.reset();
        detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .build());
    }

    public void detect(InputImage image, TraitCallback callback) {
        if (detector == null) {
            initialize(false);
        }
        detector.process(image).addOnSuccessListener(Runnable::run, faces -> onFaces(faces, callback));
    }

    private void onFaces(List<Face> faces, TraitCallback callback) {
        Face face = null;
        for (Face f : faces) {
            if (face == null || f.getBoundingBox().width() > face.getBoundingBox().width()) face = f;
        }
        if (face == null) {
            return;
        }
        Float left = face.getLeftEyeOpenProbability(), right = face.getRightEyeOpenProbability();
        callback.onTrait(tracker.update(left == null ? 1f : left, right == null ? 1f : right,
                face.getHeadEulerAngleY(), face.getHeadEulerAngleX(), android.os.SystemClock.uptimeMillis()));
    }

    public static String getTraitName(int trait) {
        return TraitTracker.traitName(trait);
    }
}
