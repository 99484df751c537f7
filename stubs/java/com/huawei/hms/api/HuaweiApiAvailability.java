// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (com.huawei.hms:base), not the real library.
// A plain device has no HMS Core: the answer is SERVICE_MISSING unless a test or host sets it with setAvailable().
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();
    private static volatile boolean available = false;

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Makes the stand-in answer as a device with (true) or without (false) HMS Core. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
