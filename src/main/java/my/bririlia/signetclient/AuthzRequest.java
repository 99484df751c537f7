/*
 * Checks the caller, then builds a request token for one of four actions, reading and writing the
 * user's name, IC and certificate in the "SignetClient_Pref" preferences. For each accepted
 * request it derives two per-package values: RSC, the SHA-256 of the caller's certificate, and
 * RSC', a key agreed between a fresh secret and the Signet CA's EC point. StoreCertActivity later
 * reads these back for the same calling package. Registration must come first, since the other
 * actions send the name it saved.
 */
package my.bririlia.signetclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import my.bririlia.signet.SignetClient;

/**
 * Builds the authorization request that opens a Signet transaction (registration, storing the
 * certificate, submitting the certificate, signing a hash). It keeps two one-shot values per
 * calling package for the execute step that follows: RSC, the hash of the caller's certificate,
 * and RSC', the session key agreed with the Signet server (ECDH of a fresh key with the key of
 * the Signet CA in signetclient_trustedca.pem).
 * <p>
 * Result: RESULT_OK with extra "data" = the request token
 * ("1.type.b64url(package).b64url(JSON)"); RESULT_CANCELED with "data" = error code.
 */
public class AuthzRequest extends Activity {

    public static final String ACTION_REQUEST_REG = "signetclient.intent.action.REQUEST_INTERNAL_REG";
    public static final String ACTION_REQUEST_STORECERT = "signetclient.intent.action.REQUEST_INTERNAL_STORECERT";
    public static final String ACTION_REQUEST_SUBMITCERT = "signetclient.intent.action.REQUEST_INTERNAL_SUBMITCERT";
    public static final String ACTION_REQUEST_SIGNHASH = "signetclient.intent.action.REQUEST_INTERNAL_SIGNHASH";

    /** Caller's certificate (PEM). */
    public static final String EXTRA_APPCERT = "appcert";
    /** User's full name (registration, store certificate). */
    public static final String EXTRA_NAME = "name";
    /** User's IC number (registration). */
    public static final String EXTRA_IC = "ic";
    /** Domain of the relying party (submit certificate, sign hash). */
    public static final String EXTRA_DOMAIN = "domain";

    private static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignetClient.writePackagePath(this, this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String callingPkg = getCallingPackage();
        String appCert = intent.getStringExtra(EXTRA_APPCERT);

        CallerVerifier verifier = new CallerVerifier(this);
        // getCallingPackage is null unless the activity was started for a result, so such starts
        // always get 403. This app calling itself passes without a verified certificate, but it
        // still needs an "appcert" extra that parses, or the code below fails with 427.
        if (callingPkg == null || (!verifier.verify(appCert, callingPkg, "app_trustedca.pem")
                && !getPackageName().equals(callingPkg))) {
            finishWith(RESULT_CANCELED, Integer.toString(403));
            return;
        }

        // Preferences shared with StoreCertActivity, which compares its payload's name with the
        // "name" kept here and writes "clientCert".
        SharedPreferences prefs = getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        String type;
        JSONObject request = new JSONObject();
        try {
            if (ACTION_REQUEST_REG.equals(action)) {
                type = "0";
                // A null extra becomes "", so a missing name is stored as an empty string.
                // Example: "Ali" is stored as "QWxp", the form later compared by
                // StoreCertActivity.
                String name = Base64.encodeToString(nullToEmpty(intent.getStringExtra(EXTRA_NAME)).getBytes(StandardCharsets.UTF_8), B64URL);
                String ic = Base64.encodeToString(nullToEmpty(intent.getStringExtra(EXTRA_IC)).getBytes(StandardCharsets.UTF_8), B64URL);
                // Saved before the token is built, so the new name and IC stay even when a later
                // step fails with 427.
                prefs.edit().putString("name", name).putString("ic", ic).apply();
                request.put("name", name).put("ic", ic);
            } else if (ACTION_REQUEST_STORECERT.equals(action)) {
                type = "2";
                request.put("name", prefs.getString("name", ""));
            } else if (ACTION_REQUEST_SUBMITCERT.equals(action) || ACTION_REQUEST_SIGNHASH.equals(action)) {
                // Submitting a certificate or signing requires the engine to report it is
                // registered; otherwise the result is 425 before any key work.
                if (SignetClient.getStatus() != SignetClient.STATUS_REGISTERED) {
                    finishWith(RESULT_CANCELED, Integer.toString(425));
                    return;
                }
                type = ACTION_REQUEST_SUBMITCERT.equals(action) ? "4" : "8";
                request.put("name", prefs.getString("name", ""));
                // Whitespace is stripped from the stored certificate; an empty string is sent when
                // none was stored.
                request.put("cert", prefs.getString("clientCert", "").replaceAll("\\s+", ""));
                request.put("domain", nullToEmpty(intent.getStringExtra(EXTRA_DOMAIN)));
            } else {
                finishWith(RESULT_CANCELED, Integer.toString(402));
                return;
            }

            // If appCert is null or unreadable, parse returns null and getEncoded throws, so the
            // catch below answers 427.
            X509Certificate callerCert = CertificateUtils.parse(appCert);
            // RSC is 64 lower-case hex characters; StoreCertActivity compares it with the hash
            // field of the server's payload.
            String rsc = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(callerCert.getEncoded()));

            // RSC' = SHA-256(r * S), S = the Signet CA key; the server gets R = r * G
            String secret = SignetCrypto.hmacTimestampHex(SignetCrypto.rotateInternalRandom(this));
            // R, sent to the server as "point"; the server can derive the same shared point from
            // it.
            String ownPoint = SignetCrypto.multiplyBasePoint(secret);
            String sharedPoint = SignetCrypto.multiplyPoint(secret, signetServerPoint());
            // An empty secret or shared point is treated as failure.
            if (secret.isEmpty() || sharedPoint.isEmpty()) {
                finishWith(RESULT_CANCELED, Integer.toString(427));
                return;
            }
            // 32 digest bytes give 64 hex characters, the AES-256 key size that CertUtils.encrypt
            // expects later.
            String rscPrime = Hex.toHexString(SignetCrypto.sha256Bytes(sharedPoint));

            request.put("package", callingPkg);
            // Standard Base64 may contain '+', '/' and '='. That is fine, because the JSON as a
            // whole is Base64url-encoded before it goes into the token.
            request.put("appcert", Base64.encodeToString(callerCert.getEncoded(), Base64.NO_WRAP));
            request.put("point", ownPoint);
            request.put("device", TokenUtils.getNonce(this));

            // Base64url output never holds a dot, so both encoded parts pass encodeToken's dot
            // check.
            String token = TokenUtils.encodeToken(this, "1", type,
                    Base64.encodeToString(callingPkg.getBytes(StandardCharsets.UTF_8), B64URL),
                    Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), B64URL));

            // Stored only after the token was built, so a failed request leaves the values of an
            // earlier request for this package in place.
            SignetCrypto.putRscValue(this, callingPkg, rsc);
            SignetCrypto.putRscPrimeValue(this, callingPkg, rscPrime);
            finishWith(RESULT_OK, token);
        } catch (Exception e) {
            // Any exception, including JSON, digest or certificate errors, is reported as 427.
            finishWith(RESULT_CANCELED, Integer.toString(427));
        }
    }

    /**
     * Public key of the Signet CA as hexadecimal x||y.
     */
    private String signetServerPoint() throws Exception {
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(CertUtils.readAsset(this, "signetclient_trustedca.pem")));
        ECPublicKey key = (ECPublicKey) ca.getPublicKey();
        // Each coordinate becomes exactly 64 hex digits, giving 128 characters for a 256-bit
        // curve. Without padding, a coordinate with leading zero bytes would shorten the string.
        return pad(key.getW().getAffineX()) + pad(key.getW().getAffineY());
    }

    private static String pad(BigInteger value) {
        // Example: a value of 0x1f gives "1f", which gets 62 leading zeros; values already longer
        // than 64 digits are left unchanged.
        StringBuilder hex = new StringBuilder(value.toString(16));
        while (hex.length() < 64) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The "data" extra is always set, holding either the token or an error code as text.
     */
    private void finishWith(int resultCode, String data) {
        Intent result = new Intent();
        result.putExtra("data", data);
        setResult(resultCode, result);
        finish();
    }
}
