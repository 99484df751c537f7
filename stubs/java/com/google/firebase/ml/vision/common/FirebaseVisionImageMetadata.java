// Stand-in for Firebase ML Vision's FirebaseVisionImageMetadata (firebase-ml-vision), not the real library.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int width, height, format, rotation;

    private FirebaseVisionImageMetadata(Builder b) {
        this.width = b.width;
        this.height = b.height;
        this.format = b.format;
        this.rotation = b.rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getRotation() {
        return rotation;
    }

    public static class Builder {
        private int width, height, format = IMAGE_FORMAT_NV21, rotation = ROTATION_0;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Image width and height should be at least 1");
            }
            if (rotation < 0 || rotation > 3) {
                throw new IllegalArgumentException("Invalid rotation: " + rotation);
            }
            return new FirebaseVisionImageMetadata(this);
        }
    }
}
