// Stand-in for ML Kit's FaceDetectorOptions under the shrunk name the SDK calls (e, builder a: e = landmark mode,
// c = classification mode, a = build), not the real library.
package com.google.mlkit.vision.face;

public class e {
    final FaceDetectorOptions options;

    private e(FaceDetectorOptions options) {
        this.options = options;
    }

    public static class a {
        private final FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder();

        public a e(int landmarkMode) {
            builder.e(landmarkMode);
            return this;
        }

        public a c(int classificationMode) {
            builder.c(classificationMode);
            return this;
        }

        public e a() {
            return new e(builder.build());
        }
    }
}
