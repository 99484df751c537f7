package com.obrarel.ekyc110.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.obrarel.ekyc110.ObraRelApp;

import java.util.Locale;

public class LanguageHelper {

    /*
     * Applies the SDK language (ObraRelApp.getLanguageCode()) to the context's resources.
     * No code means English; "bm" (Bahasa Malaysia) is the "ms" locale.
     */
    public static void applyLocaleFromObraRelApp(Context context) {
        String code = ObraRelApp.getLanguageCode();
        if (code == null || code.isEmpty()) {
            code = "en";
        }
        if (code.equalsIgnoreCase("bm")) {
            code = "ms";
        }
        Locale locale = new Locale(code.toLowerCase(Locale.ROOT));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
