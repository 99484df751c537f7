package my.bririlia.digitalid;

import org.json.JSONObject;

/**
 * Result of a call to the app backend.
 */
public interface ApiCallback {

    void onStart();

    void onSuccess(JSONObject response);

    void onError(String error);
}
