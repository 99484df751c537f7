// Stand-in for Huawei HMS ML Kit's MLTextAnalyzer (com.huawei.hms:ml-computer-vision-ocr), not the real library.
// Its callers in this tree only declare it.
package com.huawei.hms.mlsdk.text;

public class MLTextAnalyzer {
    public void stop() {
    }
}
