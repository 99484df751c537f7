package com.obrarel.e_verification_sdk.helper;

import android.content.Context;

import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110_service.callback.ServiceCallback;
import com.obrarel.middleware_service.MiddlewareService;

import org.json.JSONObject;

import java.io.File;
import java.util.function.Consumer;

/**
 * Shared state of the e-verification SDK: the middleware client created by SdkConfig.init,
 * the cache folder of the session and the device location sent with each upload.
 */
public class SdkHelper {

    public static MiddlewareService middlewareService;

    public static File sessionCache;

    public static String location = "";

    /**
     * Runs onReady once the middleware has a valid session, creating one when needed; a failure
     * goes to onError with the server's message.
     */
    public static void startSession(Runnable onReady, Consumer<String> onError) {
        if (middlewareService.isSessionValid()) {
            onReady.run();
            return;
        }
        try {
            middlewareService.createSession(new ServiceCallback() {
                @Override
                public void onCompleted(Object response) {
                    onReady.run();
                }

                @Override
                public void onError(String error) {
                    String message = error;
                    try {
                        message = new JSONObject(error).optString("message", error);
                    } catch (Exception e) {
                        // not JSON: keep the text as it came
                    }
                    onError.accept(message);
                }
            });
        } catch (Exception e) {
            onError.accept(e.getMessage());
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return Assets.isAllPermissionGranted(context, permissions);
    }

    /**
     * Adds a string property to the JSON object text and returns the new text; text that is not
     * a JSON object is returned unchanged.
     */
    public static String putJsonValue(String json, String key, String value) {
        try {
            JSONObject object = new JSONObject(json);
            object.put(key, value);
            return object.toString();
        } catch (Exception e) {
            return json;
        }
    }
}
