// Stand-in for ML Kit's FaceDetector under the shrunk name the SDK calls (d: i0 = process), not the real library;
// the faces come from FaceDetector's colour rules.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class d extends FaceDetector {
    d(e options) {
        super(options.options);
    }

    public Task<List<a>> i0(com.google.mlkit.vision.common.a image) {
        List<a> faces = new ArrayList<>();
        for (Face f : process(image.image()).getResult()) faces.add(new a(f));
        return Tasks.forResult(faces);
    }
}
