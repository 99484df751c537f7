/*
 * Posts one body per sendRequest through a shared OkHttp client (15 s connect, 30 s read) and
 * passes the outcome to TaskCallback.onTaskCompleted along with the caller's requestType, so one
 * callback can tell several requests apart. The bad-URL, failure and response paths all end in
 * deliver, which posts to the main looper so the callback runs on the UI thread.
 */
package my.bririlia.digitalid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a Signet request by HTTP POST and hands the answer to the callback on the main thread:
 * the response body, or "timeout" / "400" when no usable answer came.
 */
public class HttpRequester {
    private static final String TAG = "HttpRequester";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final TaskCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpRequester(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * @param sessionId   sent as cookie "sessionId" when not empty
     * @param contentType media type of the body, e.g. "application/json"
     */
    public void sendRequest(String url, final String requestType, String body, String sessionId, String contentType) {
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url)
                    .post(RequestBody.create(body, MediaType.parse(contentType)));
        } catch (IllegalArgumentException e) {
            // url() throws IllegalArgumentException for a URL OkHttp cannot parse, such as one
            // without an http or https scheme; this is reported as "400" through the callback
            // instead of being thrown to the caller.
            Log.e(TAG, "bad url: " + url);
            deliver(requestType, "400");
            return;
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            builder.header("Cookie", "sessionId=" + sessionId);
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, requestType + " failed: " + e);
                // SocketTimeoutException is an InterruptedIOException, so timeouts give "timeout"
                // and other failures, such as no network, give "400".
                deliver(requestType, e instanceof InterruptedIOException ? "timeout" : "400");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // Closing the response releases its connection even when reading the body fails.
                try (Response r = response) {
                    // Any status outside 200–299 is reported as "400", e.g. a 404 or a 500.
                    text = r.isSuccessful() ? r.body().string() : "400";
                } catch (IOException e) {
                    Log.e(TAG, requestType + " body: " + e);
                    text = "400";
                }
                deliver(requestType, text);
            }
        });
    }

    private void deliver(final String requestType, final String response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTaskCompleted(requestType, response);
            }
        });
    }
}
