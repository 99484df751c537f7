// Stand-in for Huawei HMS ML Kit MLFace under the shrunk name the SDK calls (a: a = getBorder, d/e/f = rotation
// angles X/Y/Z, i/j = openness of left/right eye, k = possibility of smiling), not the real library.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

public class a extends MLFace {
    a(MLFace f) {
        super(f.getBorder(), f.getRotationAngleX(), f.getRotationAngleY(), f.getRotationAngleZ(),
                f.opennessOfLeftEye(), f.opennessOfRightEye(), f.possibilityOfSmiling());
    }

    public Rect a() { return getBorder(); }
    public float d() { return getRotationAngleX(); }
    public float e() { return getRotationAngleY(); }
    public float f() { return getRotationAngleZ(); }
    public float i() { return opennessOfLeftEye(); }
    public float j() { return opennessOfRightEye(); }
    public float k() { return possibilityOfSmiling(); }
}
