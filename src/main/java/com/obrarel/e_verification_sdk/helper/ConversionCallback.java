package com.obrarel.e_verification_sdk.helper;

/**
 * Result of a frame-to-video conversion: "success", or the reason it failed.
 */
public interface ConversionCallback {
    void onComplete(String result);
}
