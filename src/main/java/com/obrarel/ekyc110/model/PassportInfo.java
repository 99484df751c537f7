/*
 * Holds a passport's front image as a Bitmap behind a plain getter and setter.
 */
package com.obrarel.ekyc110.model;

import android.graphics.Bitmap;

public class PassportInfo {
    private Bitmap frontImage;

    public Bitmap getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(Bitmap frontImage) {
        this.frontImage = frontImage;
    }
}
