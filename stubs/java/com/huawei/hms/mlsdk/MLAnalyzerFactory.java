// Stand-in for Huawei HMS ML Kit MLAnalyzerFactory, not the real library.
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;

public class MLAnalyzerFactory {
    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLFaceAnalyzer getFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        return new MLFaceAnalyzer(setting);
    }
}
