// Stand-in for Huawei HMS ML Kit MLAnalyzerFactory under the shrunk name the SDK calls (a: b = getInstance,
// a = getFaceAnalyzer), not the real library.
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.face.b;
import com.huawei.hms.mlsdk.face.c;

public class a {
    private static final a INSTANCE = new a();

    public static a b() {
        return INSTANCE;
    }

    public b a(c setting) {
        return new b(setting);
    }
}
