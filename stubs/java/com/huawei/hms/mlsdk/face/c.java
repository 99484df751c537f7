// Stand-in for Huawei HMS ML Kit MLFaceAnalyzerSetting under the shrunk name the SDK calls (c, factory a: e = key
// point type, d = feature type, h = shape type, i = tracing allowed, f = performance type, g = pose disabled,
// c = create), not the real library.
package com.huawei.hms.mlsdk.face;

public class c extends MLFaceAnalyzerSetting {
    public static class a {
        private final c s = new c();

        public a e(int v) { s.keyPointType = v; return this; }
        public a d(int v) { s.featureType = v; return this; }
        public a h(int v) { s.shapeType = v; return this; }
        public a f(int v) { s.performanceType = v; return this; }
        public a g(boolean v) { s.poseDisabled = v; return this; }

        public a i(boolean allowed, int mode) {
            s.tracingAllowed = allowed;
            s.tracingMode = mode;
            return this;
        }

        public c c() {
            return s;
        }
    }
}
