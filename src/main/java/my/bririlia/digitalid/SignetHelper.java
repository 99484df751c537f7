package my.bririlia.digitalid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import my.bririlia.signetclient.R;

/**
 * Helpers of the Signet flows: the app certificate asset, QR data, the JSON requests sent to the Signet server
 * and the texts of the error codes returned by the Signet activities.
 */
public class SignetHelper {
    private static final String TAG = "SignetHelper";
    private static final String PREFS = "SignetClient_Pref";

    /** Reads a text asset (e.g. this app's certificate PEM); "" when it cannot be read. */
    public static String readFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + name, e);
            return "";
        }
    }

    /**
     * Parses QR data {"action":..,"url":..,"nonce":..} and stores url, nonce and action in the Signet preferences.
     * @return false when the data is not such a JSON object
     */
    public static boolean parseQrData(Context context, String qr) {
        if (qr == null) {
            return false;
        }
        try {
            JSONObject qrObj = new JSONObject(qr);
            String action = qrObj.getString("action");
            String url = qrObj.getString("url");
            String nonce = qrObj.getString("nonce");
            if (action.isEmpty() || url.isEmpty()) {
                return false;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putString("url", url);
            editor.putString("nonce", nonce);
            editor.putString("action", action);
            editor.apply();
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "QR data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the JSON text of a Signet request. Empty optional fields (hash, x509, serverRandom) are left out.
     */
    public static String buildRequest(Context context, String action, String nonce, String session, String payload,
                                      String hash, String x509, String serverRandom) {
        JSONObject request = new JSONObject();
        try {
            request.put("action", action);
            request.put("nonce", nonce);
            request.put("session", session);
            request.put("payload", payload);
            if (hash != null && !hash.isEmpty()) {
                request.put("hash", hash);
            }
            if (x509 != null && !x509.isEmpty()) {
                request.put("x509", x509);
            }
            if (serverRandom != null && !serverRandom.isEmpty()) {
                request.put("serverRandom", serverRandom);
            }
        } catch (JSONException e) {
            Log.e(TAG, "request: " + e.getMessage());
        }
        return request.toString();
    }

    /** The user's text for an error code returned by the Signet activities (e.g. "419"), followed by the code. */
    public static String getErrorMessage(Context context, String code) {
        int message;
        switch (code == null ? "" : code.trim()) {
            case "401": message = R.string.error_401; break;
            case "402": message = R.string.error_402; break;
            case "403": message = R.string.error_403; break;
            case "406": message = R.string.error_406; break;
            case "407": message = R.string.error_407; break;
            case "409": message = R.string.error_409; break;
            case "410": message = R.string.error_410; break;
            case "418": message = R.string.error_418; break;
            case "419": message = R.string.error_419; break;
            case "421": message = R.string.error_421; break;
            case "422": message = R.string.error_422; break;
            case "425": message = R.string.not_in_completed_registration_state; break;
            case "427": message = R.string.error_427; break;
            case "428": message = R.string.error_428; break;
            case "430": message = R.string.error_430; break;
            case "431": message = R.string.error_431; break;
            default: message = R.string.error_occurred; break;
        }
        return context.getString(message) + " (" + code + ")";
    }

    /** The host of a URL ("" when there is none). */
    public static String getDomain(String url) {
        if (url == null) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }
}
