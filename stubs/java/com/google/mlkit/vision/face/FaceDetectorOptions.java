// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection), not the real library.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;

    final int performanceMode;
    final int classificationMode;

    private FaceDetectorOptions(Builder b) {
        this.performanceMode = b.performanceMode;
        this.classificationMode = b.classificationMode;
    }

    public static class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private int landmarkMode = LANDMARK_MODE_NONE;

        public Builder setPerformanceMode(int mode) {
            this.performanceMode = mode;
            return this;
        }

        /**
         * The landmark mode stays in the builder and build() drops it, so unlike ML Kit it changes
         * nothing.
         */
        public Builder setLandmarkMode(int mode) {
            this.landmarkMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            this.classificationMode = mode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
