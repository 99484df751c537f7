package com.obrarel.ekyc110.faceliveness.activeliveness;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;

import java.util.List;

/**
 * Active liveness on Huawei HMS ML Kit: per frame, reports 0 while a face is seen and no action is completed, or the
 * code of the action the face has just completed (see {@link #getTraitName(int)}). Frames without a face report nothing.
 */
public class ActiveLivenessChecker {
    public interface TraitCallback {
        void onTrait(int trait);
    }

    private final TraitTracker tracker = new TraitTracker();
    private MLFaceAnalyzer analyzer;

    public void configure(boolean debug) {
        tracker.setDebug(debug);
        tracker.reset();
        analyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(new MLFaceAnalyzerSetting.Factory()
                .setFeatureType(1)
                .setPoseDisabled(false)
                .create());
    }

    public void detect(MLFrame frame, TraitCallback callback) {
        if (analyzer == null) {
            configure(false);
        }
        analyzer.asyncAnalyseFrame(frame).addOnSuccessListener(faces -> onFaces(faces, callback));
    }

    private void onFaces(List<MLFace> faces, TraitCallback callback) {
        MLFace face = null;
        for (MLFace f : faces) {
            if (face == null || f.getBorder().width() > face.getBorder().width()) face = f;
        }
        if (face == null) {
            return;
        }
        callback.onTrait(tracker.update(face.opennessOfLeftEye(), face.opennessOfRightEye(),
                face.getRotationAngleY(), face.getRotationAngleX(), android.os.SystemClock.uptimeMillis()));
    }

    public static String getTraitName(int trait) {
        return TraitTracker.traitName(trait);
    }
}
