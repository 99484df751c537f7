/*
 * Finishes the store-certificate exchange that AuthzRequest opened for the same calling package.
 * After the same caller check, it verifies the server's CMS against the Signet CA. It then matches
 * the payload's name, package and RSC fields with what registration and AuthzRequest stored.
 * Finally it hands the certificate to the Signet engine, saves it as "clientCert", and answers
 * with a token encrypted under RSC'. Without an earlier AuthzRequest for this package, there is no
 * RSC or RSC' to check or encrypt with.
 */
package my.bririlia.signetclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import my.bririlia.signet.SignetClient;

/**
 * Stores the certificate that the Signet server issued for the user's key (the step after key
 * generation). The server's payload is a CMS checked like the registration payload; the
 * certificate must carry the public key this app generated, else "422".
 * <p>
 * Result: RESULT_OK with extra "data" = the acknowledgement token for the server;
 * RESULT_CANCELED with "data" = error code.
 */
public class StoreCertActivity extends Activity {

    public static final String ACTION_EXECUTE_STORECERT = "signetclient.intent.action.EXECUTE_STORECERT";

    private static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignetClient.writePackagePath(this, this);

        Intent intent = getIntent();
        // Any other action is rejected with 402 before the caller is even checked.
        if (!ACTION_EXECUTE_STORECERT.equals(intent.getAction())) {
            finishWithResult(RESULT_CANCELED, Integer.toString(402));
            return;
        }

        String callingPkg = getCallingPackage();
        String appCert = intent.getStringExtra("appcert");
        CallerVerifier verifier = new CallerVerifier(this);
        // Same rule as AuthzRequest: a verified certificate, or the calling package is this app.
        if (callingPkg == null || (!verifier.verify(appCert, callingPkg, "app_trustedca.pem")
                && !getPackageName().equals(callingPkg))) {
            finishWithResult(RESULT_CANCELED, Integer.toString(403));
            return;
        }

        String payload = intent.getStringExtra("data");
        String x509 = intent.getStringExtra("x509");
        // Both the signed payload and the certificate are required; a missing one gives 401.
        if (payload == null || x509 == null) {
            finishWithResult(RESULT_CANCELED, Integer.toString(401));
            return;
        }

        // If the CA asset cannot be read, readAsset returns an empty array, which is still passed
        // on to verifyCMS.
        CMS_Output cmsData = SignetClient.verifyCMS(this, Base64.decode(payload.replaceAll("\\s+", ""), B64URL),
                CertUtils.readAsset(this, "signetclient_trustedca.pem"));
        if (cmsData.signedData == null || cmsData.signedData.length == 0) {
            // The CMS status is returned as the error, for example 401 for an unreadable message
            // or 408 for a failed signature.
            finishWithResult(RESULT_CANCELED, Integer.toString(cmsData.status));
            return;
        }

        // Expected format: version.requestID.appCertHash.name.encodedPackage
        String[] parts = new String(cmsData.signedData, StandardCharsets.UTF_8).split("\\.");
        // Example: "1.42.<rsc>.QWxp.Y29tLng" has five fields, where "Y29tLng" is package "com.x"
        // in Base64url. Any other field count gives 401.
        if (parts.length != 5) {
            finishWithResult(RESULT_CANCELED, Integer.toString(401));
            return;
        }
        String version = parts[0];
        String requestID = parts[1];

        // Read back by calling package, as stored by AuthzRequest when the request was built.
        String rscPrime = SignetCrypto.takeRscPrimeValue(this, callingPkg);
        String rsc = SignetCrypto.takeRscValue(this, callingPkg);

        SharedPreferences prefs = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        String encodedPkg = Base64.encodeToString(callingPkg.getBytes(StandardCharsets.UTF_8), B64URL);
        // The name is compared in the Base64url form stored at registration, so "QWxp" matches a
        // user registered as "Ali". A mismatch in name or package gives 428.
        if (!parts[3].equals(prefs.getString("name", "")) || !parts[4].equals(encodedPkg)) {
            finishWithResult(RESULT_CANCELED, Integer.toString(428));
            return;
        }
        // The RSC must equal the hash of the certificate presented at authorisation; otherwise
        // 406.
        if (!parts[2].trim().equals(rsc.trim())) {
            finishWithResult(RESULT_CANCELED, Integer.toString(406));
            return;
        }

        byte[] certDer;
        try {
            // Accepts PEM or bare Base64. Re-encoding through CertificateFactory yields the DER
            // that is both stored and hashed; any parse failure gives 422.
            String body = x509.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s+", "");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(body, Base64.DEFAULT)));
            certDer = certificate.getEncoded();
        } catch (Exception e) {
            finishWithResult(RESULT_CANCELED, Integer.toString(422));
            return;
        }

        // The certificate must hold the public key generated on this device
        if (SignetClient.storeCertificate(this, Base64.encodeToString(certDer, Base64.NO_WRAP)) != 1) {
            finishWithResult(RESULT_CANCELED, Integer.toString(422));
            return;
        }
        // Saved only after the engine accepted it; AuthzRequest sends this value when submitting a
        // certificate or signing.
        prefs.edit().putString("clientCert", Base64.encodeToString(certDer, Base64.NO_WRAP)).apply();

        try {
            String certHash = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(certDer));
            // Example: version "1", RSC, request id "42" and the certificate's 64-hex SHA-256 are
            // joined by dots. The result is Base64url-encoded, then sealed with RSC' as the key
            // and "42" as associated data.
            String text = version + "." + rsc + "." + requestID + "." + certHash;
            String encrypted = CertUtils.encrypt(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64URL)
                    .getBytes(StandardCharsets.UTF_8), rscPrime, requestID);
            // The request id fills the appId position. An empty id makes encodeToken throw, which
            // is reported as 427.
            finishWithResult(RESULT_OK, TokenUtils.encodeToken(this, "1", "3", requestID, encrypted));
        } catch (Exception e) {
            finishWithResult(RESULT_CANCELED, Integer.toString(427));
        }
    }

    /**
     * Every exit sets the "data" extra, holding either the token or the error code.
     */
    private void finishWithResult(int resultCode, String data) {
        Intent result = new Intent();
        result.putExtra("data", data);
        setResult(resultCode, result);
        finish();
    }
}
