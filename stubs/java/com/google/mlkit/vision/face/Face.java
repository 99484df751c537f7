// Stand-in for ML Kit's Face (com.google.mlkit:face-detection), not the real library.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    private float eulerX, eulerY, eulerZ;
    private Float leftEyeOpen, rightEyeOpen, smiling;

    /** A face with its head angles (degrees) and, when classification was asked for, the probabilities (else null). */
    public Face(Rect boundingBox, float eulerX, float eulerY, float eulerZ, Float leftEyeOpen, Float rightEyeOpen, Float smiling) {
        this(boundingBox);
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public Float getSmilingProbability() {
        return smiling;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
