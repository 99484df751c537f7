package com.obrarel.e_verification_sdk.helper;

import android.app.Activity;

import com.obrarel.ekyc110.helper.LanguageHelper;

/**
 * Prepares an SDK screen: applies the language set with SdkConfig.setLanguageCode.
 */
public class ActivityHelper {

    public static void prepare(Activity activity) {
        LanguageHelper.applyLocaleFromObraRelApp(activity);
    }
}
