package my.bririlia.digitalid;

/**
 * Receives the answer of an asynchronous request (see {@link HttpRequester}), on the main thread.
 */
public interface TaskCallback {
    void onTaskCompleted(String requestType, String response);
}
