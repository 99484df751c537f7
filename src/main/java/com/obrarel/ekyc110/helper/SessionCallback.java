package com.obrarel.ekyc110.helper;

/**
 * Result of ObraRelApp.startNewSession: onComplete gets null (plain session) or the session's
 * encryption object; onError gets the error as JSON text.
 */
public interface SessionCallback {
    void onComplete(Object data);
    void onError(String error);
}
