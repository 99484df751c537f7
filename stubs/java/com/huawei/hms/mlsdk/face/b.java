// Stand-in for Huawei HMS ML Kit MLFaceAnalyzer under the shrunk name the SDK calls (b: g = asyncAnalyseFrame),
// not the real library; the faces come from MLFaceAnalyzer's colour rules.
package com.huawei.hms.mlsdk.face;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.f;

import java.util.ArrayList;
import java.util.List;

public class b extends MLFaceAnalyzer {
    public b(c setting) {
        super(setting);
    }

    public Task<List<a>> g(f frame) {
        try {
            List<a> faces = new ArrayList<>();
            for (MLFace face : analyse(frame)) faces.add(new a(face));
            return Tasks.fromResult(faces);
        } catch (RuntimeException e) {
            return Tasks.fromException(e);
        }
    }
}
