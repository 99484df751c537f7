// Stand-in for Huawei HMS ML Kit MLFace, not the real library: values measured by stubs.face.SyntheticFace.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

public class MLFace {
    private final Rect border;
    private final float angleX, angleY, angleZ, leftEye, rightEye, smiling;

    MLFace(Rect border, float angleX, float angleY, float angleZ, float leftEye, float rightEye, float smiling) {
        this.border = border;
        this.angleX = angleX;
        this.angleY = angleY;
        this.angleZ = angleZ;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.smiling = smiling;
    }

    public Rect getBorder() {
        return border;
    }

    /** Pitch in degrees (HMS sign: looking down is positive). */
    public float getRotationAngleX() {
        return angleX;
    }

    public float getRotationAngleY() {
        return angleY;
    }

    public float getRotationAngleZ() {
        return angleZ;
    }

    public float opennessOfLeftEye() {
        return leftEye;
    }

    public float opennessOfRightEye() {
        return rightEye;
    }

    public float possibilityOfSmiling() {
        return smiling;
    }
}
