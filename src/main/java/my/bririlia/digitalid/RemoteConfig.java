/*
 * Sends this device's IC number, certificate serial number and push token to the backend's device
 * status endpoint and hands the parsed JSON answer, or an error text, to an ApiCallback; it also
 * reports whether the user has switched this app's notifications off. checkDeviceStatus reads its
 * inputs from two SharedPreferences files, calls onStart, then queues the HTTP call, so onSuccess
 * or onError comes later on the HTTP client's thread.
 */
package my.bririlia.digitalid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import my.bririlia.signetclient.CertUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Settings and state the app gets from its backend.
 */
public class RemoteConfig {

    /**
     * Asks the backend for the status of this device's certificate. The answer
     * ({data: {status, certStatus, certSerialnumber}}) or the failure goes to the callback, on the
     * HTTP client's thread.
     */
    public static void checkDeviceStatus(Context context, ApiCallback callback) {
        // The same preferences file that SignetHelper writes the scanned url, nonce and action
        // into.
        SharedPreferences prefs = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        // The IC is kept as URL-safe Base64 with no padding or line breaks; a missing entry
        // decodes to an empty IC.
        String ic = new String(Base64.decode(prefs.getString("ic", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        String cert = prefs.getString("clientCert", "");
        JSONObject body = new JSONObject();
        try {
            body.put("ic", ic);
            // The serial number is sent only when a client certificate is stored, else an empty
            // string.
            body.put("certSerialnumber", cert.isEmpty() ? "" : CertUtils.getSerialNumber(cert));
            body.put("token", context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE).getString("fcm_token", ""));
        } catch (JSONException e) {
            // On a JSON error no request is sent and onStart is never called.
            callback.onError(e.getMessage());
            return;
        }
        Request request = new Request.Builder()
                .url(ApiConfig.getBaseUrl() + "/api/device/status")
                .post(RequestBody.create(body.toString(), ApiService.JSON))
                .build();
        // Runs on the caller's thread before the call is queued.
        callback.onStart();
        ApiService.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    // The body is read before the status check so it is always consumed and then
                    // closed by the try block.
                    String text = responseBody == null ? "" : responseBody.string();
                    if (!response.isSuccessful()) {
                        // A non-2xx answer reports just its HTTP code as text, for example "404".
                        callback.onError(Integer.toString(response.code()));
                        return;
                    }
                    // A successful body that is not a JSON object throws JSONException and ends in
                    // onError.
                    callback.onSuccess(new JSONObject(text));
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures, such as no connection or a timeout, arrive here instead of
                // onResponse.
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * True when the user has turned this app's notifications off.
     */
    public static boolean shouldSkipNotification(Context context) {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
