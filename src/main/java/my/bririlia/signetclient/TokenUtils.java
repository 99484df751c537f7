package my.bririlia.signetclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Builds and reads the dot-separated tokens exchanged with the Signet server.
 */
public class TokenUtils {

    /**
     * Stable identifier of this device: the Android ID, or a random id kept in the preferences
     * when the platform gives none.
     */
    public static String getNonce(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Token "version.type.appId.token"; none of the parts may contain a dot.
     * @param type message type (1 registration, 5 submit certificate, 7 document, 9 hash, ...)
     */
    public static String encodeToken(Context context, String version, String type, String appId, String token)
            throws Exception {
        String[] parts = {version, type, appId, token};
        for (String part : parts) {
            if (part == null || part.isEmpty() || part.contains(".")) {
                throw new IllegalArgumentException("token part is empty or holds a dot");
            }
        }
        return version + "." + type + "." + appId + "." + token;
    }

    /**
     * Converts Base64url text (as the server sends a hash) into standard padded Base64.
     */
    public static String decode(String text) throws Exception {
        String standard = text.trim().replace('-', '+').replace('_', '/');
        if (!standard.matches("[A-Za-z0-9+/]*=*")) {
            throw new IllegalArgumentException("not Base64 text");
        }
        standard = standard.replaceAll("=+$", "");
        while (standard.length() % 4 != 0) {
            standard = standard + "=";
        }
        return standard;
    }
}
