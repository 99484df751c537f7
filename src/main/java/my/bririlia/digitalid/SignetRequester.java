package my.bririlia.digitalid;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the Signet authorization (AuthzRequest) and execution activities of this app for a result.
 * Results come back to the given activity's onActivityResult with the request code passed in.
 */
public class SignetRequester {
    private static final String AUTHZ_REQUEST = "my.bririlia.signetclient.AuthzRequest";
    private static final String KEY_GENERATION = "my.bririlia.signetclient.KeyGenerationActivity";
    private static final String EXECUTION_REQUEST = "my.bririlia.signetclient.ExecutionRequest";
    private static final String STORE_CERT = "my.bririlia.signetclient.StoreCertActivity";
    public static final String ACTION_REQUEST_REG = "signetclient.intent.action.REQUEST_INTERNAL_REG";
    public static final String ACTION_REQUEST_SIGNHASH = "signetclient.intent.action.REQUEST_INTERNAL_SIGNHASH";
    public static final String ACTION_EXECUTE_REG = "signetclient.intent.action.EXECUTE_REG";
    public static final String ACTION_EXECUTE_STORECERT = "signetclient.intent.action.EXECUTE_STORECERT";
    public static final String ACTION_EXECUTE_SUBMITCERT = "signetclient.intent.action.EXECUTE_SUBMITCERT";
    public static final String ACTION_EXECUTE_DIGSIGN_HASH = "signetclient.intent.action.EXECUTE_DIGSIGN_HASH";

    private final Activity activity;

    public SignetRequester(Activity activity) {
        this.activity = activity;
    }

    /** Authorization of a registration for the user's name and IC number. */
    public void requestRegistration(String name, String nric, String appCert, int requestCode) {
        Intent intent = request(AUTHZ_REQUEST, ACTION_REQUEST_REG, appCert);
        intent.putExtra("name", name);
        intent.putExtra("ic", nric);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Key generation and CSR for the server's registration payload (KeyGenerationActivity). */
    public void executeRegistration(String payload, String appCert, int requestCode) {
        Intent intent = request(KEY_GENERATION, ACTION_EXECUTE_REG, appCert);
        intent.putExtra("data", payload);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Stores the certificate the server issued (x509) after checking the server's payload. */
    public void executeStoreCert(String payload, String x509, String appCert, int requestCode) {
        Intent intent = request(STORE_CERT, ACTION_EXECUTE_STORECERT, appCert);
        intent.putExtra("data", payload);
        intent.putExtra("x509", x509);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Signs the server's submit-certificate (login) payload (ExecutionRequest). */
    public void executeSubmitCert(String payload, String appCert, int requestCode) {
        Intent intent = request(EXECUTION_REQUEST, ACTION_EXECUTE_SUBMITCERT, appCert);
        intent.putExtra("data", payload);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Authorization of a hash signing for the domain of the scanned URL. */
    public void requestSignHash(String appCert, int requestCode) {
        String url = activity.getSharedPreferences("SignetClient_Pref", Activity.MODE_PRIVATE).getString("url", "");
        Intent intent = request(AUTHZ_REQUEST, ACTION_REQUEST_SIGNHASH, appCert);
        intent.putExtra("domain", SignetHelper.getDomain(url));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Signs the server's hash (ExecutionRequest). */
    public void executeSignHash(String payload, String hash, String appCert, int requestCode) {
        Intent intent = request(EXECUTION_REQUEST, ACTION_EXECUTE_DIGSIGN_HASH, appCert);
        intent.putExtra("data", payload);
        intent.putExtra("hash", hash);
        activity.startActivityForResult(intent, requestCode);
    }

    private Intent request(String className, String action, String appCert) {
        Intent intent = new Intent(action);
        intent.setClassName(activity, className);
        intent.putExtra("appcert", appCert);
        return intent;
    }
}
