// Stand-in for ML Kit's Face under the shrunk name the SDK calls (a; its getters are Face's a/c/d/e/g/h/i),
// not the real library.
package com.google.mlkit.vision.face;

public class a extends Face {
    a(Face f) {
        super(f.getBoundingBox(), f.getHeadEulerAngleX(), f.getHeadEulerAngleY(), f.getHeadEulerAngleZ(),
                f.getLeftEyeOpenProbability(), f.getRightEyeOpenProbability(), f.getSmilingProbability());
    }
}
