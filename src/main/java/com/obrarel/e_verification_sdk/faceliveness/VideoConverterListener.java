/*
 * Receives true when the frames were written to video, otherwise false.
 */
package com.obrarel.e_verification_sdk.faceliveness;

/**
 * Result of VideoConverter.framesToVideo.
 */
public interface VideoConverterListener {
    void onComplete(boolean isSuccess);
}
