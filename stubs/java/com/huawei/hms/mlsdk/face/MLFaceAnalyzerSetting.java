// Stand-in for Huawei HMS ML Kit MLFaceAnalyzerSetting, not the real library.
package com.huawei.hms.mlsdk.face;

public class MLFaceAnalyzerSetting {
    /**
     * Of these, this stub's analyzer reads only poseDisabled; unlike HMS, the other settings
     * change nothing.
     */
    int keyPointType, featureType, shapeType, performanceType, tracingMode;
    boolean tracingAllowed, poseDisabled;

    public static class Factory {
        private final MLFaceAnalyzerSetting s = new MLFaceAnalyzerSetting();

        public Factory setKeyPointType(int v) { s.keyPointType = v; return this; }
        public Factory setFeatureType(int v) { s.featureType = v; return this; }
        public Factory setShapeType(int v) { s.shapeType = v; return this; }
        public Factory setPerformanceType(int v) { s.performanceType = v; return this; }
        public Factory setPoseDisabled(boolean v) { s.poseDisabled = v; return this; }

        public Factory setTracingAllowed(boolean allowed, int mode) {
            s.tracingAllowed = allowed;
            s.tracingMode = mode;
            return this;
        }

        public MLFaceAnalyzerSetting create() {
            return s;
        }
    }
}
