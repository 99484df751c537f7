package com.obrarel.ekyc110.helper;

import com.obrarel.ekyc110_service.EkycService;

import java.io.File;

/**
 * Process-wide state of the eKYC SDK, set up by ObraRelApp.init / initWithExtraParam.
 */
public class Assets {

    /** The eKYC backend client; null until ObraRelApp.init is given an app id. */
    public static EkycService ekycService;

    /** The host's cache directory, used for temporary image files. */
    public static File directory;

    /** Device location sent in sdkExtraInfo; nothing sets it yet. */
    public static String locationCoordinate;

    /** State shared with camera/GraphicOverlayOCR: the side being scanned ("FRONT"/"BACK") and the capture flags. */
    public static String OCR_MODE = "FRONT";
    public static boolean IsGoodToCapture, IsGoodToCaptureBack, IsManualCapture;
    public static float scale = 1f;

    public static boolean isAllPermissionGranted(android.content.Context context, String[] permissions) {
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static android.graphics.Bitmap rotateImage(android.graphics.Bitmap source, int degrees) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        return android.graphics.Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** Adds (or replaces) a top-level string property of a JSON object text; text that is no JSON object comes back as it was. */
    public static String insertProperty(String json, String key, String value) {
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return json;
            }
            element.getAsJsonObject().addProperty(key, value);
            return element.toString();
        } catch (RuntimeException e) {
            return json;
        }
    }
}
