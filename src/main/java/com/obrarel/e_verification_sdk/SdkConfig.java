/*
 * Keeps the host app's settings for the e-verification flows in static fields, so each value lasts
 * for the process and a later call replaces it. init builds the middleware client into
 * SdkHelper.middlewareService and points SdkHelper.sessionCache at a cache folder, which
 * SdkHelper.startSession and FrameConverter.clear then work from. Result, language and encryption
 * calls pass straight through to ObraRelApp. Application id, flow type, session id, IC number,
 * face image path, fail reason and callback URL are held here, with setters and getters that just
 * store and return them.
 */
package com.obrarel.e_verification_sdk;

import android.content.Context;

import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.middleware_service.MiddlewareService;

/**
 * Settings of the e-verification SDK, set by the host app before it starts Ekyc or FaceVerify.
 * The result hand-off, language and session keys are the ones of {@link ObraRelApp}.
 */
public class SdkConfig {

    /**
     * Flow-method name for face verification.
     */
    public static String METHOD_FACE_VERIFICATION = "FACE_VERIFY";

    /**
     * Creates the middleware client. The session itself is started by the entry screens.
     */
    public static void init(Context context, String accessToken, String baseUrl, String faceToken, String faceBaseUrl) {
        // With a null or empty token no client is built, and SdkHelper.middlewareService keeps
        // whatever value it already had.
        if (accessToken != null && !accessToken.isEmpty()) {
            SdkHelper.middlewareService = new MiddlewareService();
            // init runs before updateCredentials, so the face token and base URL are set on a
            // client that already holds the access token and base URL.
            SdkHelper.middlewareService.init(accessToken, baseUrl);
            SdkHelper.middlewareService.updateCredentials(faceToken, faceBaseUrl);
        }
        // Set on every call, even without a token. Only the File path is built here; the folder is
        // not created, and FrameConverter.clear returns early when it is not a directory.
        SdkHelper.sessionCache = new java.io.File(context.getCacheDir(), "e_verification");
    }

    /**
     * The middleware's request-signing (HMAC) key, from the host's configuration; signed requests
     * fail until it is set.
     */
    public static void setSigningKey(String signingKey) {
        MiddlewareService.setSigningKey(signingKey);
    }

    public static void setResult(String result) {
        ObraRelApp.setResult(result);
    }

    public static String getResultJson() {
        return ObraRelApp.getResult();
    }

    public static void setTempResult(String result) {
        ObraRelApp.setTempResult(result);
    }

    public static void setTempResult2(String result) {
        ObraRelApp.setTempResult2(result);
    }

    public static void setLanguageCode(String languageCode) {
        ObraRelApp.setLanguageCode(languageCode);
    }

    /**
     * Starts as null, unlike the string fields below, which start as "".
     */
    private static String applicationId;
    public static void setApplicationId(String id) {
        applicationId = id;
    }
    public static String getApplicationId() {
        return applicationId;
    }

    private static String flowType = "";
    /**
     * Stores the value as given, so a null here makes getFlowType return null.
     */
    public static void setFlowType(String type) {
        flowType = type;
    }
    public static String getFlowType() {
        return flowType;
    }

    private static String sessionId = "";
    public static void setSessionId(String id) {
        sessionId = id;
    }
    public static String getSessionId() {
        return sessionId;
    }

    private static String icNumber = "";
    public static void setIcNumber(String ic) {
        icNumber = ic;
    }
    public static String getIcNumber() {
        return icNumber;
    }

    private static String faceImagePath = "";
    public static void setFaceImagePath(String path) {
        // A null path is stored as "", so getFaceImagePath never returns null.
        faceImagePath = path == null ? "" : path;
    }
    public static String getFaceImagePath() {
        return faceImagePath;
    }

    private static String customFailReason = "";
    public static void setCustomFailReason(String reason) {
        // A null reason is stored as "", so getCustomFailReason never returns null.
        customFailReason = reason == null ? "" : reason;
    }
    public static String getCustomFailReason() {
        return customFailReason;
    }

    /**
     * Encryption counts as on exactly when ObraRelApp reports that session keys are present.
     */
    public static boolean isEncryptionEnabled() {
        return ObraRelApp.hasKeys();
    }
    public static String getEncryptionKey() {
        return ObraRelApp.getEncryptionKey();
    }
    public static String getEncryptionIv() {
        return ObraRelApp.getEncryptionIv();
    }
    public static String getEncryptionPadding() {
        return ObraRelApp.getEncryptionPadding();
    }
    /**
     * CryptoHelper.encrypt takes the algorithm before the mode, while
     * EncryptionHelper.encryptString takes the mode first. CryptoHelper swaps them when it
     * forwards the call.
     */
    public static String getEncryptionAlgorithm() {
        return ObraRelApp.getEncryptionAlgorithm();
    }
    public static String getEncryptionMode() {
        return ObraRelApp.getEncryptionMode();
    }

    /**
     * Starts as null until the host sets it.
     */
    private static String callbackUrl;
    public static void setCallbackUrl(String url) {
        callbackUrl = url;
    }
    public static String getCallbackUrl() {
        return callbackUrl;
    }
}
