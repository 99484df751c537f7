// Stand-in for Huawei HMS ML Kit MLFaceAnalyzer, not the real library (no model): finds the one drawn face of the
// picture by stubs.face.SyntheticFace's colour rules. With pose detection disabled the angles stay 0, as HMS does.
package com.huawei.hms.mlsdk.face;

import android.util.SparseArray;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;

import stubs.face.SyntheticFace;

public class MLFaceAnalyzer {
    private final MLFaceAnalyzerSetting setting;

    public MLFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        this.setting = setting != null ? setting : new MLFaceAnalyzerSetting();
    }

    private List<MLFace> analyse(MLFrame frame) {
        List<MLFace> faces = new ArrayList<>();
        SyntheticFace f = SyntheticFace.find(frame.getPreviewBitmap());
        if (f != null) {
            boolean pose = !setting.poseDisabled;
            faces.add(new MLFace(f.box, pose ? -f.eulerX : 0f, pose ? f.eulerY : 0f, pose ? f.eulerZ : 0f,
                    f.leftEyeOpen, f.rightEyeOpen, f.smile));
        }
        return faces;
    }

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        try {
            return Tasks.fromResult(analyse(frame));
        } catch (RuntimeException e) {
            return Tasks.fromException(e);
        }
    }

    public SparseArray<MLFace> analyseFrame(MLFrame frame) {
        SparseArray<MLFace> out = new SparseArray<>();
        List<MLFace> faces = analyse(frame);
        for (int i = 0; i < faces.size(); i++) out.put(i, faces.get(i));
        return out;
    }

    public void stop() {
    }
}
