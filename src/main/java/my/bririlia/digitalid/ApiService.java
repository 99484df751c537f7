/*
 * Builds a small JSON body and posts it through one shared OkHttp client, so every call gets its
 * 15-second connect and read timeouts; the caller's Callback runs on an OkHttp worker thread, not
 * the main thread.
 */
package my.bririlia.digitalid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Calls to the app backend.
 */
public class ApiService {

    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Registers the device's push token for the user with this IC number (asynchronous).
     */
    public static void sendFcmToken(String ic, String token, String baseUrl, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("ic", ic);
            body.put("token", token);
            body.put("platform", "android");
        } catch (JSONException e) {
            // put cannot fail here since every key is a non-null literal, so the checked exception
            // is only rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        Request request = new Request.Builder()
                .url(baseUrl + "/api/fcm/token")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        CLIENT.newCall(request).enqueue(callback);
    }
}
