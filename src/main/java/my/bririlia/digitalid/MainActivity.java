package my.bririlia.digitalid;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.divider.MaterialDivider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.java_websocket.handshake.ServerHandshake;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.AuthzRequest;
import my.bririlia.signetclient.CallerVerifier;
import my.bririlia.signetclient.CertificateUtils;
import my.bririlia.signetclient.MainService;
import my.bririlia.signetclient.PermissionHelper;
import my.bririlia.signetclient.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Hex;

public class MainActivity extends BaseActivity implements TaskCallback {
    /**
     * Extra key for every result Intent this activity returns to a caller, and the key read from
     * sub-activity results in handleErrorIntent and several request-code branches.
     */
    public static final String DATA = "data";
    /**
     * Static and reloaded from SignetClient.getStatus on every refreshState. It is compared with
     * STATUS_REGISTERED to gate nearly every user action and caller intent.
     */
    static protected int registrationStatus;
    /**
     * Preference key whose value is sent as the sessionId cookie when the WebSocket opens.
     */
    private static final String SESSION_PREF = "ws_session";
    static {
        // Registers the SpongyCastle provider with JCA once, when the class is loaded, before any
        // instance code runs.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Opened in onCreate before refreshState, because updateButtons reads the stored certificate
     * through it. Every later method assumes it is set.
     */
    private SharedPreferences preferences;
    /**
     * Non-null only between connectWebSocket and a close. closeWebSocket and onClose both set it
     * back to null, and the timeout runnable and sendWsRequest read null as "no connection".
     */
    private org.java_websocket.client.WebSocketClient webSocket;
    /**
     * Counts store-cert execute results that come back with error code 422. A retry is offered
     * while the count is below 3, and the count is reset to 0 only under request code 6.
     */
    private int keyMismatchAttempts = 0;
    /**
     * True when no request is in flight. updateButtons shows the buttons and hides the progress
     * bar when true, and does the reverse when false.
     */
    private boolean idle;
    /**
     * Guard that lets only one custom dialog open at a time. A dialog requested while another is
     * showing is silently dropped, so each dialog must clear this flag when it closes.
     */
    private boolean dialogShowing = false;
    private String url;
    /**
     * QR action saved by handleQrData and replayed when the server answers BIND_SESSION_PHONE.
     */
    private String action;
    /**
     * Icon view of the certificate dialog currently being built; showCertificateDialog assigns it
     * just before setIssuerIcon uses it.
     */
    private ImageView caIcon;

    // Drawer
    private DrawerLayout drawerLayout;
    private static final String TAG = "MainActivity";
    // Use in signetclient caller
    private boolean returnResultToCaller = false;
    /**
     * Bound to the main looper so the reply timeout can touch the UI. onMessage and onDestroy
     * cancel every pending callback on it.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the UI thread, posted from onMessage. It marks the screen idle, rejects the literal
     * replies "timeout" and "400", parses the JSON, and maps any status other than "2000" to an
     * error message. On success it switches on the action to start the next step of the
     * registration, store-cert or submit-cert chain.
     */
    public void handleWebSocketMessage(String message) {
        Log.i(TAG, "onWebSocketCompleted: " + message);
        String actionType = "";
        String messagePayload = "";
        String x509 = "";
        String session = "";
        String name = "";
        String nric = "";
        String serverRandom = "";
        // Set before any parsing so every exit path, including the error returns, brings the
        // buttons back.
        this.idle = true;
        this.updateButtons(idle);

        SharedPreferences.Editor editor = preferences.edit();
        SignetRequester signet = new SignetRequester(this);
        // These two replies are plain strings, not JSON, so they must be caught before new
        // JSONObject would throw.
        if ("timeout".equals(message.trim()) || "400".equals(message.trim())) {
            deliverResult(getString(R.string.connection_error), true);
            closeWebSocket();
            return;
        }
        // The app PEM is read on every message and passed to each execute step below.
        String pem = SignetHelper.readFile(this, "my.bririlia.signetclient.pem");

        try {
            JSONObject msgObj = new JSONObject(message);
            // Missing status or action makes getString throw, which ends in the generic error
            // below. The other fields use optString and default to an empty string.
            String status = msgObj.getString("status");
            actionType = msgObj.getString("action");
            messagePayload = msgObj.optString("payload");
            x509 = msgObj.optString("x509");
            session = msgObj.optString("session");
            name = msgObj.optString("name");
            nric = msgObj.optString("idNum");
            serverRandom = msgObj.optString("serverRandom");
            if (!"2000".equals(status)) {
                // Failure mapping: a submit-cert execute reply or status 2025 gives the
                // auth-failed text, 2017 gives the QR-expired text, 2631 gives the
                // certificate-exists text, and 2601, 2002 and 2200 give the enrollment-failed
                // text. Anything else gives the generic error, with the status logged.
                if ("SUBMITCERT_EXECUTE_RESPONSE".equals(actionType) || "2025".equals(status)) {
                    deliverResult(getString(R.string.auth_failed), true);
                } else if ("2017".equals(status)) {
                    deliverResult(getString(R.string.qr_expired), true);
                } else if ("2631".equals(status)) {
                    deliverResult(getString(R.string.cert_exist), true);
                } else if ("2601".equals(status)) {
                    deliverResult(getString(R.string.cert_enrollment_failed), true);
                } else if ("2002".equals(status)) {
                    deliverResult(getString(R.string.cert_enrollment_failed), true);
                } else if ("2200".equals(status)) {
                    deliverResult(getString(R.string.cert_enrollment_failed), true);
                } else {
                    deliverResult(getString(R.string.error_occurred), true);
                    Log.i(TAG, "status:" + status);
                }
                // Every failed status closes the socket, so the next sendWsRequest has to
                // reconnect.
                closeWebSocket();
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e);
            deliverResult(getString(R.string.error_occurred), true);
            closeWebSocket();
            return;
        }

        // Trimmed and upper-cased before matching, so "reg_execute_response " still matches. An
        // action not listed does nothing and leaves the socket open.
        switch (actionType.trim().toUpperCase()) {
            case "NEW_SEND_USER_INFO":
                Log.i(TAG, "start response from server");
                // Saved so that requestRegistration, reached next through the fall-through, can
                // read name and number back from preferences.
                editor.putString("full_name", name);
                editor.putString("nric_number", nric);
                editor.putString("session", session);
                editor.apply();
                // falls through
            case "CONFIRM_USER_INFO":
                requestRegistration();
                break;
            case "REG_AUTHZ_RESPONSE":
                // The authz payload goes to the registration execute step, whose result under 1001
                // is sent back as REG_EXECUTE_REQUEST.
                signet.executeRegistration(messagePayload, pem, 1001);
                break;
            case "REG_EXECUTE_RESPONSE":
                // Stored only when present, so an earlier value is kept otherwise. It is read
                // again when building both store-cert requests under 2000 and 2001.
                if (!"".equals(serverRandom)) {
                    editor.putString("server_random", serverRandom);
                    editor.apply();
                }
                // Opens AuthzRequest for store-cert; its result under 2000 becomes
                // STORECERT_AUTHZ_REQUEST.
                requestStoreCert();
                break;
            case "STORECERT_AUTHZ_RESPONSE":
                // The returned certificate gets a trailing newline before it is handed to the
                // store step, whose result comes back under 2001.
                signet.executeStoreCert(messagePayload, x509 + "\n", pem, 2001);
                break;
            case "STORECERT_EXECUTE_RESPONSE":
                // Last step of the registration chain: the socket is closed, then success is shown
                // or returned to the caller.
                closeWebSocket();
                deliverResult(getString(R.string.registration_successful_msg), false);
                break;
            case "SUBMITCERT_AUTHZ_RESPONSE":
                // The submit-cert authz payload leads to the execute step, whose result under 4003
                // is sent as SUBMITCERT_EXECUTE_REQUEST.
                signet.executeSubmitCert(messagePayload, pem, 4003);
                break;
            case "SUBMITCERT_EXECUTE_RESPONSE":
                closeWebSocket();
                deliverResult(getString(R.string.submitcert_successful), false);
                break;
            // Reply to the bind request sent when handleQrData opened the socket. The new session
            // is saved, and then the QR action saved earlier is run.
            case "BIND_SESSION_PHONE":
                if (!"".equals(session)) {
                    editor.putString("session", session);
                    editor.apply();
                }
                // handleSignetAction returns false for any action other than SIGN_HASH,
                // SEND_USER_INFO, AUTH_INFO and REG_INFO.
                if (!handleSignetAction(action)) {
                    closeWebSocket();
                    deliverResult(getString(R.string.unknown_qr_format), true);
                }
                break;
        }
    }

    /**
     * Sends one outcome either back to a verified caller (respondToCaller, which finishes the
     * activity) or to a dialog. Dialog work is posted with runOnUiThread so any thread can call
     * this method. Errors shown as dialogs are also recorded in Crashlytics. The flag is cleared
     * afterwards, so only the first outcome after a SCAN_QR request goes back to the caller.
     */
    private void deliverResult(String message, boolean isError) {
        if (returnResultToCaller) {
            respondToCaller(message, isError);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isError) {
                        // The crash report is made even when the error dialog itself is dropped by
                        // the dialogShowing guard.
                        reportError(message, null);
                        showErrorDialog(message);
                    } else {
                        showSuccessDialog(message);
                    }
                }
            });
        }
        returnResultToCaller = false;
    }

    /**
     * Optionally logs info as a breadcrumb, records a synthetic Exception carrying the message,
     * and overwrites the "error" custom key with the same message.
     */
    private void reportError(String message, String info) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (info != null) {
            crashlytics.log(info);
        }
        crashlytics.recordException(new Exception(message));
        crashlytics.setCustomKey("error", message);
    }

    @Override
    public void onTaskCompleted(String requestType, String response) {
        SignetRequester signet = new SignetRequester(this);
        setBusy(false);
        if ("timeout".equals(response.trim()) || "400".equals(response.trim())) {
            deliverResult(getString(R.string.connection_error), true);
            return;
        }
        String pem = SignetHelper.readFile(this, "my.bririlia.signetclient.pem");
        try {
            JSONObject responseObj = new JSONObject(response);
            String status = responseObj.getString("status");
            String payload = responseObj.optString("payload");
            String hash = responseObj.optString("hash");
            String session = responseObj.optString("session");
            Log.d(TAG, "onTaskCompleted2:" + status);
            if (!"2000".equals(status)) {
                // The failure text depends on the flow: either sign-hash request type gives the
                // signing-failed text, and every other type gives the submit-cert-failed text.
                if ("SIGN_HASH_TOKEN1_REQUEST".equals(requestType.trim())
                        || "SIGN_HASH_TOKEN3_REQUEST".equals(requestType.trim())) {
                    deliverResult(getString(R.string.digital_signing_failed), true);
                } else {
                    deliverResult(getString(R.string.submitcert_failed), true);
                }
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            // An empty session keeps the stored one, which the TOKEN3 request under 5001 or 4003
            // reads next.
            if (!"".equals(session)) {
                editor.putString("session", session);
                editor.apply();
            }
            switch (requestType.trim()) {
                case "SIGN_HASH_TOKEN1_REQUEST":
                    // The payload and hash from the TOKEN1 reply feed the signing step, whose
                    // result under 5001 is sent as SIGN_HASH_TOKEN3_REQUEST.
                    signet.executeSignHash(payload, hash, pem, 5001);
                    break;
                case "SIGN_HASH_TOKEN3_REQUEST":
                    deliverResult(getString(R.string.digital_signing_successful), false);
                    break;
                case "SUBMIT_CERT_TOKEN1_REQUEST":
                    // Result comes back under 4003; there, a non-wss URL sends
                    // SUBMIT_CERT_TOKEN3_REQUEST over HTTP.
                    signet.executeSubmitCert(payload, pem, 4003);
                    break;
                case "SUBMIT_CERT_TOKEN3_REQUEST":
                    deliverResult(getString(R.string.submitcert_successful), false);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e);
            deliverResult(getString(R.string.error_occurred), true);
        }
    }


    /**
     * Opens a new WebSocket to url and sends payload once the connection is up. An unparsable URL
     * shows an error and leaves webSocket untouched. The callbacks run on the library's own
     * thread, so any UI work is posted with runOnUiThread, and the session id travels as a Cookie
     * header in the handshake.
     */
    private void connectWebSocket(String url, final String payload) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Log.e(TAG, getString(R.string.exception), e);
            showErrorDialog(getString(R.string.invalid_url));
            return;
        }

        Map<String,String> headers = new HashMap<String,String>();
        String sessionId=preferences.getString(SESSION_PREF, "");
        if (sessionId=="")
        {
            // In this branch a random UUID becomes the cookie value for this connection only; it
            // is not written back to preferences.
            UUID uuid=UUID.randomUUID();
            sessionId=uuid.toString();
        }
        Log.i(TAG, "ws session id set");
        headers.put("Cookie", "sessionId="+sessionId);
        // Captured here for the API 23 hostname check in onOpen.
        final String host = uri.getHost();
        webSocket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Only on API 23 is the peer checked against the URI host with verifyHost. A
                // mismatch closes the socket before the payload is sent.
                if (Build.VERSION.SDK_INT == 23 && !verifyHost(getSocket(), host)) {
                    closeWebSocket();
                    return;
                }
                Log.i("WebSocket", "opened: " + payload);
                // After sending, a 3000 ms timer is armed. If no message has cancelled it and the
                // socket is still set, it shows a timeout error and closes the connection.
                webSocket.send(payload);
                // Handle timeout;
                timeoutHandler.postDelayed(new Runnable() {
                    public void run() {
                        // A null webSocket means the connection was already closed, so nothing is
                        // reported.
                        if (webSocket != null) {
                            // webSocket has not been closed yet.
                            showErrorDialog(getString(R.string.connection_timeout));
                            closeWebSocket();
                        }
                    }
                }, 3000);
            }

            @Override
            public void onMessage(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("WebSocket", "onMessage " + message);
                        // Every incoming message cancels the pending timeout before it is handled.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        handleWebSocketMessage(message);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("WebSocket", "closed " + reason);
                // Clearing the field here lets sendWsRequest reconnect on its next call. The
                // button refresh is posted to the UI thread.
                webSocket = null;
                idle = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtons(idle);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Log.e("WebSocket", "Error " + ex.getMessage());
                // Each socket error is sent to Crashlytics and the screen is returned to idle, so
                // the buttons come back.
                reportError(ex.getMessage(), null);
                idle = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButtons(idle);
                    }
                });
            }
            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                if ( Build.VERSION.SDK_INT == 23 ) {
                    // skip default SSL parameters on API 23; hostname is checked after connecting
                } else {
                    // API levels other than 23 keep the library's default SSL parameters.
                    super.onSetSSLParameters(sslParameters);
                }
            }
        };
        // Connection-lost check with a 10-second interval.
        webSocket.setConnectionLostTimeout(10);
        // Returns at once; onOpen, onMessage, onClose and onError arrive later on the library
        // thread.
        webSocket.connect();
    }

    /**
     * A non-SSL socket passes without checks. For SSL, the platform default HostnameVerifier is
     * run against the session's peer certificate. Any exception, such as one from getSession or
     * getPeerPrincipal, counts as a failure.
     */
    private boolean verifyHost(Socket socket, String host) {
        if (!(socket instanceof SSLSocket)) {
            return true;
        }
        try {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLSession s = ((SSLSocket) socket).getSession();
            if (!hv.verify(host, s)) {
                Log.e("Client", "Expected " + host + ", found " + s.getPeerPrincipal());
                return false;
            }
            Log.i("Client", "Success");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The field is cleared at once instead of waiting for onClose, so the timeout runnable and
     * sendWsRequest see no connection straight away.
     */
    private void closeWebSocket() {
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
    }

    /**
     * Busy hides the action buttons and shows the progress bar; the refresh is posted so callers
     * on any thread can use this.
     */
    private void setBusy(boolean busy) {
        idle = !busy;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtons(idle);
            }
        });
    }

    /**
     * Does nothing if another dialog is open. Both the Continue button and cancelling (back key or
     * outside touch) clear dialogShowing so later dialogs can open.
     */
    private void showSuccessDialog(String message) {
        if (!dialogShowing) {
            dialogShowing = true;
            Log.i(TAG, "showSuccessDialog");
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_success, null);

            final TextView textViewMessage = view.findViewById(R.id.successDialogMessage);
            textViewMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setOnCancelListener(d -> dialogShowing = false);
            dialog.show();
            Button hideDialog = view.findViewById(R.id.btnContinue);
            hideDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Same pattern as showSuccessDialog with the error layout. Because of the guard, the first
     * message wins: a second error raised while one is showing is never displayed.
     */
    private void showErrorDialog(String message) {
        if (!dialogShowing) {
            dialogShowing = true;
            Log.i(TAG, "showErrorDialog");
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_error, null);

            final TextView textViewMessage = view.findViewById(R.id.errorDialogMessage);
            textViewMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setOnCancelListener(d -> dialogShowing = false);
            dialog.show();
            Button hideDialog = view.findViewById(R.id.btnContinue);
            hideDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Turns a server or sub-activity error code into text through SignetHelper.getErrorMessage and
     * shows it through the guarded error dialog.
     */
    private void showServerError(String errorCode) {
        String errorMsg = SignetHelper.getErrorMessage(this, errorCode);
        showErrorDialog(errorMsg);
    }

    /**
     * Cannot be cancelled, so only Yes or No clears dialogShowing. Yes restarts storage from
     * requestStoreCert (request code 2000), and No leaves the flow stopped.
     */
    private void showRetryDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_retry_v2, null);

            Button yesButton = view.findViewById(R.id.yesButton);
            Button noButton = view.findViewById(R.id.noButton);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    dialog.dismiss();
                    requestStoreCert();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Rebuilds the whole home screen from registrationStatus and the given idle state. The image
     * starts as the invalid ID image. When registered, the certificate expiry is shown, and the
     * valid image appears only if expiry is after now. For example, a registered certificate that
     * has already expired shows its date but keeps the invalid image. Buttons are shown when state
     * is true and become invisible when it is false. The drawer listener and certificate menu
     * state are reset on every call.
     */
    private void updateButtons(boolean state) {
        String buttonTextKiosk = this.getString(R.string.apply_button_kiosk);
        String buttonTextOnline = this.getString(R.string.apply_button_online);
        String mainMsg = this.getString(R.string.not_in_completed_registration_state);
        String details = "";

        Button kioskButton = findViewById(R.id.kioskButton);
        Button onlineButton = findViewById(R.id.scanButton);

        TextView tvmsg = findViewById(R.id.textview_msg);
        TextView tvmsg1 = findViewById(R.id.textview_msg1);
        ProgressBar pb = findViewById(R.id.simpleProgressBar);
        ImageView iv = findViewById(R.id.imageview_id);
        iv.setImageResource(R.drawable.id_tidak_sah_file);

        if (registrationStatus == SignetClient.STATUS_REGISTERED) {
            Log.d("test", "registered****");
            mainMsg = this.getString(R.string.digital_id_expires_msg);
            buttonTextKiosk = this.getString(R.string.use_button);
            // In the registered state the kiosk button becomes the "use" button with its own tint.
            kioskButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5185DA")));
            Date expiringDate = getCertificateExpiry();
            if (expiringDate != null) {
                details = formatDate(expiringDate);
                Log.d("test", details);
                // A null expiry (unreadable certificate) leaves the details empty and keeps the
                // invalid image.
                if (expiringDate.after(new Date(System.currentTimeMillis()))) {
                    iv.setImageResource(R.drawable.id_sah_file);
                }
            }
        }

        // INVISIBLE rather than GONE, so the layout keeps its space while a request is busy.
        int visibility = state ? View.VISIBLE : View.INVISIBLE;
        iv.setVisibility(View.VISIBLE);
        kioskButton.setVisibility(visibility);
        kioskButton.setText(buttonTextKiosk);
        // The online button is only updated while not registered; once registered it keeps
        // whatever visibility and text it last had.
        if (registrationStatus != SignetClient.STATUS_REGISTERED) {
            onlineButton.setVisibility(visibility);
            onlineButton.setText(buttonTextOnline);
        }
        tvmsg.setText(mainMsg);
        tvmsg1.setText(details);
        if (state) {
            pb.setVisibility(View.INVISIBLE);
        } else {
            pb.setVisibility(View.VISIBLE);
        }

        // Drawer button listener
        LinearLayout menuLayout = findViewById(R.id.menu);
        // A fresh listener replaces the old one on every refresh.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer(view);
            }
        });

            // View certificate drawer menu
        Button viewCertButton = findViewById(R.id.view_certificate_menu);
        MaterialDivider viewCertDivider = findViewById(R.id.view_certificate_menu_divider);
        Button removeCertButton = findViewById(R.id.remove_certificate_menu);
        MaterialDivider removeCertDivider = findViewById(R.id.remove_certificate_menu_divider);
        // Enable certificate drawer menus only when registered
        if (registrationStatus == SignetClient.STATUS_NONE || registrationStatus != SignetClient.STATUS_REGISTERED) {
            removeCertButton.setEnabled(false);
            removeCertButton.setTextColor(getColor(R.color.text_button_disabled));
            viewCertDivider.setDividerColor(getColor(R.color.menu_divider_disabled));
            removeCertDivider.setDividerColor(getColor(R.color.menu_divider_disabled));
            viewCertButton.setEnabled(false);
            viewCertButton.setTextColor(getColor(R.color.text_button_disabled));
        } else {
            // This branch runs only when registrationStatus equals STATUS_REGISTERED.
            removeCertButton.setEnabled(true);
            removeCertButton.setTextColor(getColor(R.color.text_button_enabled));
            viewCertButton.setEnabled(true);
            viewCertButton.setTextColor(getColor(R.color.text_button_enabled));
            viewCertDivider.setDividerColor(getColor(R.color.menu_divider_enabled));
            removeCertDivider.setDividerColor(getColor(R.color.menu_divider_enabled));
        }
    }

    private static void loadRegistrationStatus() {
        // Writes the static field, so every instance sees the latest status.
        registrationStatus = SignetClient.getStatus();
    }

    /**
     * The status is reloaded before updateButtons so the screen reflects any registration or reset
     * that just happened.
     */
    private void refreshState() {
        invalidateOptionsMenu();
        loadRegistrationStatus();
        updateButtons(idle);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the status and buttons are current each time the screen
        // returns, including after sub-activities finish.
        refreshState();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pending timeouts are removed so the 3000 ms runnable cannot open a dialog on a destroyed
        // activity.
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.close();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Decodes the Base64 DER certificate stored under "clientCert" and returns its notAfter date.
     * An empty stored value decodes to no bytes, parsing throws CertificateException, and null is
     * returned.
     */
    private Date getCertificateExpiry() {
        String clientCertString = preferences.getString("clientCert", "");
        byte[] certBytes = Base64.decode(clientCertString, Base64.DEFAULT);
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance(
                    "X.509");
            InputStream in = new ByteArrayInputStream(certBytes);
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf
                    .generateCertificate(in);
            return cert.getNotAfter();
        } catch (java.security.cert.CertificateException e) {
            Log.e(TAG, getString(R.string.exception), e);
            return null;
        }
    }

    private String formatDate(Date date) {
        // Day, abbreviated month and four-digit year, in the device's default locale.
        return new SimpleDateFormat("dd MMM yyyy").format(date);
    }

    /**
     * Returns the serialNumber RDN of the stored certificate's subject, for comparison with what
     * the user types in resetApp. Any parsing failure returns an empty string.
     */
    private String getIcNumber() {
        String clientCertString = preferences.getString("clientCert", "");
        byte[] certBytes = Base64.decode(clientCertString, Base64.DEFAULT);
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance(
                    "X.509");
            InputStream in = new ByteArrayInputStream(certBytes);
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf
                    .generateCertificate(in);
            X500Name x500name = new X500Name(cert.getSubjectDN().getName());
            return CertificateUtils.getRdnValue(x500name, BCStyle.SN);
        } catch (Exception e) {
            Log.e(TAG, getString(R.string.exception), e);
            return "";
        }
    }

    /**
     * Opens a confirmation dialog that cannot be cancelled and asks for the ID number. Yes
     * compares the typed text with getIcNumber. On a match it resets SignetClient, clears all
     * preferences and refreshes the screen. On a mismatch it shows an error.
     */
    public void resetApp(View view) {
        if (!dialogShowing) {
            dialogShowing = true;
            closeDrawer(view);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.reset_v2, null);

            Button yesButton = v.findViewById(R.id.yesButton);
            Button noButton = v.findViewById(R.id.noButton);
            final EditText editText_ic = v.findViewById(R.id.editText_ic);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(v);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before the follow-up success or error dialog, which the
                    // guard would otherwise drop.
                    dialogShowing = false;
                    dialog.dismiss();
                    if (editText_ic.getText().toString().equals(getIcNumber())) {
                        if (SignetClient.reset()) {
                            invalidateOptionsMenu();
                            // The success dialog appears only when SignetClient.reset reports
                            // success.
                            showSuccessDialog(getString(R.string.app_reset));
                        }
                        // Preferences are cleared whether or not reset succeeded, removing the
                        // session, url, nonce, server random and stored certificate.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.apply();
                        Log.i(TAG, "app reset");
                        refreshState();
                    } else {
                        showErrorDialog(getString(R.string.ic_not_match_msg));
                    }
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Uses the name and number saved from the NEW_SEND_USER_INFO reply, which default to empty
     * strings if never saved. The result comes back under request code 1000.
     */
    public void requestRegistration() {
        String name = preferences.getString("full_name", "");
        String nric = preferences.getString("nric_number", "");
        String appCert = SignetHelper.readFile(this, "my.bririlia.signetclient.pem");
        SignetRequester signet = new SignetRequester(this);
        signet.requestRegistration(name, nric, appCert, 1000);
    }

    /**
     * Starts AuthzRequest with the internal store-cert action. Its result under 2000 builds
     * STORECERT_AUTHZ_REQUEST with the stored server random.
     */
    public void requestStoreCert() {
        String name = preferences.getString("full_name", "");
        String appCert = SignetHelper.readFile(this, "my.bririlia.signetclient.pem");
        Intent intent = new Intent(MainActivity.this, AuthzRequest.class);
        intent.setAction("signetclient.intent.action.REQUEST_INTERNAL_STORECERT");
        intent.putExtra("name", name);
        intent.putExtra("appcert", appCert);
        startActivityForResult(intent, 2000);
    }

    /**
     * Request code 998: the result handler reads the "data" extra as QR JSON, and on cancel shows
     * the returned error code.
     */
    private void openActivity(Class cls) {
        Intent intent = new Intent(MainActivity.this, cls);
        startActivityForResult(intent, 998);
    }

    /**
     * Show certificate dialog. Applies only when registered.
     * When returnOnDismiss is set, returns the certificate as Base64 in the result Intent.
     * @param returnOnDismiss Flag to return on dismiss of dialog
     */
    private void showCertificateDialog(final boolean returnOnDismiss) {
        // Returns at once if another dialog is already open.
        if (dialogShowing) {
            return;
        } else {
            dialogShowing = true;
        }
        if (registrationStatus != SignetClient.STATUS_REGISTERED) return;
        // The same Base64 string is decoded for display and, when returnOnDismiss is set, handed
        // back to the caller.
        final String certBase64 = preferences.getString("clientCert", "");
        byte[] certBytes = Base64.decode(certBase64, Base64.DEFAULT);

        String subjectCN = "";
        String subjectO = "";
        String subjectOU = "";
        String subjectSN = "";

        String issuerCN = "";
        String issuerO = "";
        String issuerOU = "";

        String expiresOn = "";
        String issuedOn = "";
        byte[] sha1DER = null;

        // Any failure here is only logged. The text fields stay empty and sha1DER stays null, so
        // the dialog still opens with blank lines.
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certBytes);
            java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf.generateCertificate(in);
            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            X500Name x500name = new X500Name(cert.getSubjectDN().getName());
            // Each line is a label, a space and the RDN value. When the value is empty only the
            // label and space remain, which the checks further down use to hide the O and OU
            // lines.
            subjectCN = getString(R.string.common_name) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.CN);
            subjectO = getString(R.string.organization) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.O);
            subjectOU = getString(R.string.organization_unit) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.OU);
            subjectSN = getString(R.string.serial_number) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.SN);

            x500name = new X500Name(cert.getIssuerDN().getName());
            issuerCN = getString(R.string.common_name) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.CN);
            issuerO = getString(R.string.organization) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.O);
            issuerOU = getString(R.string.organization_unit) + " " + CertificateUtils.getRdnValue(x500name, BCStyle.OU);
            issuedOn = getString(R.string.issued_on) + " " + notBefore.toString();
            expiresOn = getString(R.string.expires_on) + " " + notAfter.toString();

            // SHA-1 over the DER bytes gives the certificate fingerprint, shown in hex.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            sha1DER = md.digest(certBytes);
        } catch (Exception e) {
            Log.e(TAG, getString(R.string.exception), e);
        }

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.certificate_v2, null);

        // Set issuer CA icon
        String caCN = CertificateUtils.getIssuerCommonName(preferences.getString("clientCert", ""));
        // The issuer common name of the stored certificate picks the CA icon; setIssuerIcon writes
        // into this view.
        caIcon = view.findViewById(R.id.imageview_icon);
        setIssuerIcon(caCN);

        TextView tvSubjectCN = view.findViewById(R.id.subject_cn);
        TextView tvSubjectO = view.findViewById(R.id.subject_o);
        TextView tvSubjectOU = view.findViewById(R.id.subject_ou);
        TextView tvSubjectSN = view.findViewById(R.id.subject_sn);
        TextView tvIssuerCN = view.findViewById(R.id.issuer_cn);
        TextView tvIssuerO = view.findViewById(R.id.issuer_o);
        TextView tvIssuerOU = view.findViewById(R.id.issuer_ou);
        TextView tvIssuedOn = view.findViewById(R.id.issued_on);
        TextView tvExpiresOn = view.findViewById(R.id.expires_on);
        TextView tvsha1 = view.findViewById(R.id.sha1);
        tvSubjectCN.setText(subjectCN);
        tvSubjectO.setText(subjectO);
        tvSubjectOU.setText(subjectOU);
        tvSubjectSN.setText(subjectSN);
        tvIssuerCN.setText(issuerCN);
        tvIssuerO.setText(issuerO);
        tvIssuerOU.setText(issuerOU);
        tvIssuedOn.setText(issuedOn);
        tvExpiresOn.setText(expiresOn);

        if (sha1DER != null) {
            tvsha1.setText(getString(R.string.sha1) + " " + Hex.toHexString(sha1DER));
        } else {
            tvsha1.setText("");
        }

        // Hide empty strings
        if ((getString(R.string.organization) + " ").equals(subjectO)) {
            tvSubjectO.setVisibility(View.GONE);
        }
        if ((getString(R.string.organization_unit) + " ").equals(subjectOU)) {
            tvSubjectOU.setVisibility(View.GONE);
        }
        if ((getString(R.string.organization) + " ").equals(issuerO)) {
            tvIssuerO.setVisibility(View.GONE);
        }
        if ((getString(R.string.organization_unit) + " ").equals(issuerOU)) {
            tvIssuerOU.setVisibility(View.GONE);
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        // Fires for both the Continue button and a cancel. For a VIEW_CERT caller
        // (returnOnDismiss) it returns RESULT_OK with the Base64 certificate under DATA and
        // finishes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                if (returnOnDismiss) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    resultIntent.putExtra(DATA, certBase64);
                    finish();
                }
            }
        });

        dialog.show();
        Button hideDialog = view.findViewById(R.id.btnContinue); // Dismiss cert dialog
        hideDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogShowing = false;
                dialog.dismiss();
            }
        });
    }

    public void closeDrawer(View view) {

        // Closes the start drawer only if it is open, so it is safe to call from any menu handler.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Fills the about dialog with an engine and certification line, the installed version name and
     * a clickable privacy-policy link. The caller sets dialogShowing; Continue or cancel clears
     * it. A missing package entry only leaves the version line empty.
     */
    private void showAbout() {
        String cert = getString(R.string.engine_string) + " MyDigital ID Client v1.1 " + getString(R.string.cc_certified) + " "
                + getString(R.string.eal);
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = getString(R.string.version) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, getString(R.string.exception), e);
        }
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.about_v2, null);

        TextView tvVersion = view.findViewById(R.id.version);
        TextView tvPolicy = view.findViewById(R.id.policy);
        tvPolicy.setClickable(true);
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        String privacyPolicy = "<a href='https://app.example/mobile/app_privacy_policy.html'>"
            + getString(R.string.privacy_policy) + "</a>";
        Spanned sPrivPolicy = null;
        // From API 24 the flags overload of Html.fromHtml is used; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sPrivPolicy = Html.fromHtml(privacyPolicy, Html.FROM_HTML_MODE_LEGACY);
        } else {
            sPrivPolicy = Html.fromHtml(privacyPolicy);
        }
        tvPolicy.setText(sPrivPolicy);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.setOnCancelListener(d -> dialogShowing = false);
        dialog.show();

        tvVersion.setText(version);
        Button hideDialog = view.findViewById(R.id.btnContinue);  // Dismiss about dialog
        hideDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogShowing = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets the guard before showAbout, which does not check it itself.
     */
    public void showAboutDialog(View view) {
        if (!dialogShowing) {
            Log.i(TAG, "showAboutDialog");
            dialogShowing = true;
            closeDrawer(view);
            showAbout();
        }
    }

    @Override
    public void onBackPressed() {
        // Override default back key and do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v2);
        int navColor = getColor(R.color.drawer_overlay);
        drawerLayout = findViewById(R.id.mainLayout);
        drawerLayout.setScrimColor(navColor);
        // Queues MainService work with an empty Intent every time the activity is created.
        MainService.enqueueWork(this, new Intent());
        idle = true;
        preferences = this.getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        SignetClient.writePackagePath(this, this);
        // The result is discarded; the call creates the app's files directory if it does not
        // already exist.
        getFilesDir();
        refreshState();
        PermissionHelper permissionHelper =  new PermissionHelper(this);
        returnResultToCaller = false;
        // On API 33 and up, a missing camera permission starts the request and returns, so the
        // launching intent is not handled on this create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!(permissionHelper.hasPermission(Manifest.permission.CAMERA))) {
                Log.i(TAG, "Requesting permission");
                permissionHelper.requestPermissions();
                return;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(permissionHelper.hasPermission(Manifest.permission.CAMERA))
                    || !(permissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                Log.i(TAG, "Requesting permission for Android 6.0");
                permissionHelper.requestPermissions();
            }
        }
        // API 23–25 also request WAKE_LOCK.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            if (!(permissionHelper.hasPermission(Manifest.permission.WAKE_LOCK))) {
                Log.i(TAG, "Requesting permission for Android 6.0");
                permissionHelper.requestPermissions();
            }
        }

        // Verify intent
        Intent intent = getIntent();
        intent.setPackage("my.bririlia.signetclient");
        // getCallingPackage is only non-null when the activity was started for a result; it is
        // passed to the caller check.
        String callingPackageName = getCallingPackage();
        String callerCert = intent.getStringExtra("appcert");
        CallerVerifier callerVerifier = new CallerVerifier(this);
        Log.i(TAG, "Intent: " + intent.getAction() + ", Package: " + callingPackageName);
        // Internal QR hand-off, allowed only when registered. The "qr" extra is Base64 and is
        // decoded before parsing.
        if ("signetclient.intent.action.INTERNAL_INTENT".equals(intent.getAction())) {
            if (registrationStatus == SignetClient.STATUS_REGISTERED) {
                String base64msg = intent.getStringExtra("qr");
                // On failure handleQrData has already opened an error dialog, so the dialog raised
                // by deliverResult below is dropped by the guard, though the error is still
                // reported to Crashlytics.
                if (handleQrData(new String(Base64.decode(base64msg, Base64.DEFAULT)))) {
                    return;
                }
                deliverResult(getString(R.string.invalid_data_format), true);
            } else {
                deliverResult(getString(R.string.not_in_completed_registration_state), true);
            }
        } else if ("signetclient.intent.action.EKYC_INTENT".equals(intent.getAction())) {
            // Exceptions thrown while decoding the extra are caught and shown as an unknown QR
            // format.
            String base64msg = intent.getStringExtra("qr");
            try {
                if (!handleQrData(new String(Base64.decode(base64msg, Base64.DEFAULT)))) {
                    deliverResult(getString(R.string.invalid_data_format), true);
                }
            } catch (Exception e) {
                showErrorDialog(getString(R.string.unknown_qr_format));
            }
        } else if ("signetclient.intent.action.VIEW_CERT".equals(intent.getAction())) {
            // Each caller action checks the caller's certificate and package against the trusted
            // CA file. A failed check answers 403, and VIEW_CERT while not registered answers 425.
            if (callerVerifier.verify(callerCert, callingPackageName, "app_trustedca.pem")) {
                if (registrationStatus == SignetClient.STATUS_REGISTERED) {
                    showCertificateDialog(true);
                } else {
                    respondToCaller(Integer.toString(425), true);
                }
            } else {
                Log.e(TAG, "error code: 403");
                respondToCaller(Integer.toString(403), true);
            }
        } else if ("signetclient.intent.action.REG_STATUS".equals(intent.getAction())) {
            if (callerVerifier.verify(callerCert, callingPackageName, "app_trustedca.pem")) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                // The status is returned as an int extra, unlike the string results of the other
                // actions.
                resultIntent.putExtra(DATA, registrationStatus);
                finish();
            } else {
                Log.e(TAG, "error code: 403");
                respondToCaller(Integer.toString(403), true);
            }
        } else if ("signetclient.intent.action.ENGINE_VERSION".equals(intent.getAction())) {
            if (callerVerifier.verify(callerCert, callingPackageName, "app_trustedca.pem")) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                // Returns a fixed engine version string under DATA.
                resultIntent.putExtra(DATA, "MyDigital ID Client v1.1");
                finish();
            } else {
                Log.e(TAG, "error code: 403");
                respondToCaller(Integer.toString(403), true);
            }
        } else if ("mydigitalid.intent.action.SCAN_QR".equals(intent.getAction())) {
            // The "qr" extra here is raw text, not Base64. returnResultToCaller makes the outcome
            // of the started flow go back to this caller. A QR that cannot be handled answers 401
            // at once.
            if (callerVerifier.verify(callerCert, callingPackageName, "app_trustedca.pem")) {
                returnResultToCaller = true;
                if (handleQrData(intent.getStringExtra("qr"))) {
                    return;
                } else {
                    respondToCaller(Integer.toString(401), true);
                }
            } else {
                Log.e(TAG, "error code: 403");
                respondToCaller(Integer.toString(403), true);
            }
        }
    }

    /**
     * Errors are returned as RESULT_CANCELED and successes as RESULT_OK, with the message or code
     * under DATA, and the activity finishes right away.
     */
    private void respondToCaller(String message, boolean isError) {
        Intent resultIntent = new Intent();
        setResult(isError ? RESULT_CANCELED : RESULT_OK, resultIntent);
        resultIntent.putExtra(DATA, message);
        Log.i(TAG, "respondToIntent: " + resultIntent.getAction());
        finish();
    }

    /**
     * Reads the error code a sub-activity returned under DATA and shows the mapped message, with
     * an optional refresh. A result without extras shows nothing.
     */
    private void handleErrorIntent(Intent data, boolean refresh) {
        Bundle resultBundle = data.getExtras();
        if (resultBundle != null) {
            String result = resultBundle.getString(DATA);
            Log.e(TAG, "server error code:" + result);
            showServerError(result);
            if (refresh) {
                refreshState();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 999 and 998 return scanned or eKYC QR data; 1000/1001 are registration
        // authz/execute; 2000/2001 are store-cert authz/execute; 3 to 6 are other flow screens;
        // 4002/4003 are submit-cert authz/execute; 5000/5001 are sign-hash. Every branch ignores a
        // null data Intent. For 999, when registered, SEND_USER_INFO is rejected, REG_INFO,
        // AUTH_INFO and SIGN_HASH are handled, and any other action is ignored silently. When not
        // registered, only SEND_USER_INFO is handled; for example, an AUTH_INFO scan shows the
        // not-registered error.
        if (requestCode == 999) {
            if (data == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                // handle intent
                String message = "";
                String qr = data.getStringExtra("result");
                Log.d("MyDigital ID", "QR:" + qr);

                try {
                    // A scan that is not JSON or has no action lands in the catch and shows the
                    // unknown-format error.
                    JSONObject qrData = new JSONObject(qr);
                    String qrAction = qrData.getString("action");
                    if (registrationStatus == SignetClient.STATUS_REGISTERED) {
                        if ("SEND_USER_INFO".equals(qrAction)) {
                            message = getString(R.string.app_already_registered);
                        } else if ("REG_INFO".equals(qrAction) || "AUTH_INFO".equals(qrAction) || "SIGN_HASH".equals(qrAction)) {
                            handleQrData(qr);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        if ("SEND_USER_INFO".equals(qrAction)) {
                            handleQrData(qr);
                            return;
                        }
                        message = getString(R.string.not_in_completed_registration_state);
                    }
                    showErrorDialog(message);
                } catch (JSONException e) {
                    Log.e(TAG, getString(R.string.exception), e);
                    message = getString(R.string.unknown_qr_format);
                    showErrorDialog(message);
                }
            }
        } else if (requestCode == 998) {
            // Same acceptance rules as 999, but the QR JSON is read from the "data" extra.
            if (data == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                // handle intent
                String message = "";

                String qr = data.getStringExtra("data");
                Log.i(TAG, "QR: " + qr);
                try {
                    JSONObject qrData = new JSONObject(qr);
                    String qrAction = qrData.getString("action");
                    // handle intent
                    if (registrationStatus == SignetClient.STATUS_REGISTERED) {
                        if ("SEND_USER_INFO".equals(qrAction)) {
                            message = getString(R.string.app_already_registered);
                        } else if ("REG_INFO".equals(qrAction) || "AUTH_INFO".equals(qrAction) || "SIGN_HASH".equals(qrAction)) {
                            handleQrData(qr);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        if ("SEND_USER_INFO".equals(qrAction)) {
                            handleQrData(qr);
                            return;
                        } else {
                            message = getString(R.string.not_in_completed_registration_state);
                        }
                    }
                    showErrorDialog(message);
                } catch (JSONException e) {
                    Log.e(TAG, getString(R.string.exception), e);
                    message = getString(R.string.unknown_qr_format);
                    showErrorDialog(message);
                }
            }
            // Checked separately from the OK branch: a cancelled eKYC result shows its returned
            // error code without a refresh.
            if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "ekyc receive error");
                handleErrorIntent(data, false);
            }
        } else if (requestCode == 1000) {
            // Registration authz result. The returned certificate and the stored session go into
            // REG_AUTHZ_REQUEST, and the url field is refreshed from preferences. A result without
            // extras stops the flow without any message.
            if (data == null) {
                return;
            }
            String appCert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet request reg");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    appCert = resultBundle.getString("data");
                } else {
                    return;
                }
                String session = preferences.getString("session", "");
                url = preferences.getString("url", "");
                String request = SignetHelper.buildRequest(this, "REG_AUTHZ_REQUEST", "", session,
                        appCert, "", "", "");
                // sendWsRequest reopens the socket if the server closed it between steps.
                sendWsRequest(request);
                setBusy(true);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "request reg receive error");
                // A cancelled step closes the socket, shows the returned error and refreshes the
                // registration state; the same pattern repeats below.
                closeWebSocket();
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 1001) {
            // Registration execute result, sent as REG_EXECUTE_REQUEST; the server's reply leads
            // to requestStoreCert.
            if (data == null) {
                return;
            }
            String appCert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet execute reg");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    appCert = resultBundle.getString("data");
                } else {
                    return;
                }
                String session = preferences.getString("session", "");
                url = preferences.getString("url", "");
                String request = SignetHelper.buildRequest(this, "REG_EXECUTE_REQUEST", "", session,
                        appCert, "", "", "");
                sendWsRequest(request);
                setBusy(true);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "exec reg receive error");
                closeWebSocket();
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 2000) {
            // Store-cert authz result. The server random saved from the REG_EXECUTE_RESPONSE goes
            // into STORECERT_AUTHZ_REQUEST.
            if (data == null) {
                return;
            }
            String appCert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet request storecert");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    appCert = resultBundle.getString("data");
                } else {
                    return;
                }
                String session = preferences.getString("session", "");
                url = preferences.getString("url", "");
                String serverRandom = preferences.getString("server_random", "");
                String request = SignetHelper.buildRequest(this, "STORECERT_AUTHZ_REQUEST", "", session,
                        appCert, "", "", serverRandom);
                sendWsRequest(request);
                setBusy(true);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "request store cert receive error");
                closeWebSocket();
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 2001) {
            // Store-cert execute result. The request is sent, the state refreshed and success
            // shown right away, without waiting for the server reply. While this dialog is open,
            // the success dialog raised on STORECERT_EXECUTE_RESPONSE is dropped by the guard.
            if (data == null) {
                return;
            }
            String cert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet execute storecert");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    cert = resultBundle.getString("data");
                } else {
                    return;
                }
                String session = preferences.getString("session", "");
                url = preferences.getString("url", "");
                String serverRandom = preferences.getString("server_random", "");
                String request = SignetHelper.buildRequest(this, "STORECERT_EXECUTE_REQUEST", "", session,
                        cert, "", "", serverRandom);
                sendWsRequest(request);
                refreshState();
                showSuccessDialog(getString(R.string.registration_successful_msg));
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "receive signet execute storecert error");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    String errorCode = resultBundle.getString("data");
                    refreshState();
                    // Error code 422 counts an attempt. Attempts 1 and 2 open the retry dialog. On
                    // attempt 3 the socket is closed and no dialog is shown. Any other code shows
                    // the mapped server error.
                    if (Integer.toString(422).equals(errorCode)) {
                        Log.e(TAG, "public key not match");
                        keyMismatchAttempts = keyMismatchAttempts + 1;
                        Log.i(TAG, "attempts:" + keyMismatchAttempts);
                        if (keyMismatchAttempts < 3) {
                            showRetryDialog();
                            return;
                        } else {
                            closeWebSocket();
                        }
                    } else {
                        showServerError(errorCode);
                    }
                }
            }
        } else if (requestCode == 3) {
            if (data == null) {
                return;
            }
            // Request codes 3 and 4 both continue with requestRegistration on success.
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive response from show user info activity");
                requestRegistration();
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "user info receive error");
                handleErrorIntent(data, false);
            }
        } else if (requestCode == 4) {
            if (data == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive response from mobile activity");
                requestRegistration();
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "enter mobile receive error");
                handleErrorIntent(data, false);
            }
        } else if (requestCode == 5) {
            if (data == null) {
                return;
            }
            // A successful result here continues with store-cert through requestStoreCert.
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive response from show wait sms activity");
                requestStoreCert();
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "sms receive error");
                handleErrorIntent(data, false);
            }
        } else if (requestCode == 6) {
            if (data == null) {
                return;
            }
            // Success resets the key-mismatch counter and opens the scanner under 999.
            if (resultCode == RESULT_OK) {
                keyMismatchAttempts = 0;
                Log.i(TAG, "receive response from scanning activity");
                Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
                startActivityForResult(intent, 999);
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "apply receive error");
                handleErrorIntent(data, false);
            }
        } else if (requestCode == 4003) {
            if (data == null) {
                return;
            }
            String cert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet execute submit cert");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    cert = resultBundle.getString("data");
                } else {
                    return;
                }
                if (!url.contains("wss://")) {
                    String session = preferences.getString("session", "");
                    String request = SignetHelper.buildRequest(this, "SUBMIT_CERT_TOKEN3_REQUEST", "",
                            session, cert, "", "", "");
                    HttpRequester httpRequester = new HttpRequester(this);
                    httpRequester.sendRequest(url, "SUBMIT_CERT_TOKEN3_REQUEST", request, "", "application/json");
                    setBusy(true);
                    return;
                }
                String session = preferences.getString("session", "");
                String request = SignetHelper.buildRequest(this, "SUBMITCERT_EXECUTE_REQUEST", "",
                        session, cert, "", "", "");
                sendWsRequest(request);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "receive error");
                closeWebSocket();
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 4002) {
            // Submit-cert authz result. Over HTTP, TOKEN1 carries the nonce and no session. Over
            // the socket, SUBMITCERT_AUTHZ_REQUEST carries the stored session.
            if (data == null) {
                return;
            }
            String cert = "";
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet request submit cert");
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    cert = resultBundle.getString("data");
                } else {
                    return;
                }
                if (!url.contains("wss://")) {
                    String nonce = preferences.getString("nonce", "");
                    String request = SignetHelper.buildRequest(this, "SUBMIT_CERT_TOKEN1_REQUEST", nonce, "",
                            cert, "", "", "");
                    HttpRequester httpRequester = new HttpRequester(this);
                    httpRequester.sendRequest(url, "SUBMIT_CERT_TOKEN1_REQUEST", request, "", "application/json");
                    setBusy(true);
                    return;
                }
                String session = preferences.getString("session", "");
                String request = SignetHelper.buildRequest(this, "SUBMITCERT_AUTHZ_REQUEST", "",
                        session, cert, "", "", "");
                sendWsRequest(request);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "req submit cert receive error");
                closeWebSocket();
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 5000) {
            // Sign-hash authz result, always sent over HTTP to the stored URL with the nonce and
            // an empty session. The reply goes to onTaskCompleted, which starts execute under
            // 5001.
            if (data == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet request sign hash");
                String cert = "";
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    cert = resultBundle.getString("data");
                } else {
                    return;
                }
                String session = "";
                String nonce = preferences.getString("nonce", "");
                String signUrl = preferences.getString("url", "");
                String request = SignetHelper.buildRequest(this, "SIGN_HASH_TOKEN1_REQUEST", nonce, session,
                        cert, "", "", "");
                HttpRequester httpRequester = new HttpRequester(this);
                httpRequester.sendRequest(signUrl, "SIGN_HASH_TOKEN1_REQUEST", request, "", "application/json");
                setBusy(true);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "receive error");
                handleErrorIntent(data, true);
            }
        } else if (requestCode == 5001) {
            // Sign-hash execute result. TOKEN3 carries the session, which onTaskCompleted may have
            // just updated from the TOKEN1 reply.
            if (data == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "receive signet execute sign hash");
                String cert = "";
                Bundle resultBundle = data.getExtras();
                if (resultBundle != null) {
                    cert = resultBundle.getString("data");
                } else {
                    return;
                }

                String signUrl = preferences.getString("url", "");
                String session = preferences.getString("session", "");
                String request = SignetHelper.buildRequest(this, "SIGN_HASH_TOKEN3_REQUEST", "",
                        session, cert, "", "", "");
                HttpRequester httpRequester = new HttpRequester(this);
                httpRequester.sendRequest(signUrl, "SIGN_HASH_TOKEN3_REQUEST", request, "", "application/json");
                setBusy(true);
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "receive error");
                handleErrorIntent(data, true);
            }
        }
    }


    /**
     * Both branches open the QR scanner under request code 999; the unregistered path goes through
     * openQrScanner.
     */
    public void mainButton(View view) {
        if (registrationStatus != SignetClient.STATUS_REGISTERED) {
                openQrScanner();
        } else {
            Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
            startActivityForResult(intent, 999);
        }
    }


    public void openQrScanner() {
        Intent intent = new Intent(MainActivity.this, QRScanActivity.class);
        startActivityForResult(intent, 999);
    }

    /**
     * Closes the drawer and redraws the home screen with the current idle state.
     */
    public void viewHome(View view) {
        closeDrawer(view);
        updateButtons(idle);
    }


    /**
     * Blocked with the certificate-exists error once registered; otherwise the eKYC screen opens
     * under 998.
     */
    public void viewEKYCPublic(View view) {
        closeDrawer(view);
        if (registrationStatus == SignetClient.STATUS_REGISTERED) {
            showErrorDialog(getString(R.string.cert_exist));
        } else {
            openActivity(EKYCPublicActivity.class);
        }
    }

    public void viewEKYCGov(View view) {
        closeDrawer(view);
        if (registrationStatus == SignetClient.STATUS_REGISTERED) {
            showErrorDialog(getString(R.string.cert_exist));
        } else {
            openActivity(EKYCGovActivity.class);
        }
    }

    /**
     * Passing false keeps the activity open after the dialog is dismissed.
     */
    public void viewCert(View view) {
        closeDrawer(view);
        showCertificateDialog(false);
    }

    public void openDrawer(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Same check as viewEKYCPublic, without touching the drawer.
     */
    public void onlineButton(View view) {
        if (registrationStatus == SignetClient.STATUS_REGISTERED) {
            showErrorDialog(getString(R.string.cert_exist));
        } else {
            openActivity(EKYCPublicActivity.class);
        }
    }

    protected boolean handleQrData(String qrData) {
        if (SignetHelper.parseQrData(this, qrData)) {
            String nonce = preferences.getString("nonce", "");
            url = preferences.getString("url", "");
            action = preferences.getString("action", "");
            setBusy(true);
            if (url.contains("wss://")) {
                String request = SignetHelper.buildRequest(this, "BIND_SESSION_PHONE", nonce, "", "",
                        "", "", "");
                connectWebSocket(url, request);
                return true;
            } else {
                if (handleSignetAction(action)) {
                    return true;
                }
            }
        }
        showErrorDialog(getString(R.string.unknown_qr_format));
        return false;
    }

    /**
     * Starts the first step of a QR action and returns true. SIGN_HASH requests signing under
     * 5000. SEND_USER_INFO, AUTH_INFO and REG_INFO open the submit-cert authz screen under 4002,
     * with the domain taken from the url field. Any other value, including null, returns false.
     */
    protected boolean handleSignetAction(String action) {
        String pem = SignetHelper.readFile(this, "my.bririlia.signetclient.pem");
        SignetRequester signet = new SignetRequester(this);
        if ("SIGN_HASH".equals(action)) {
            signet.requestSignHash(pem, 5000);
            return true;
        } else if ("SEND_USER_INFO".equals(action) || "AUTH_INFO".equals(action)
                || "REG_INFO".equals(action)) {
            Intent requestCertIntent = new Intent(MainActivity.this, AuthzRequest.class);
            requestCertIntent.setAction("signetclient.intent.action.REQUEST_INTERNAL_SUBMITCERT");
            requestCertIntent.putExtra("appcert", pem);
            requestCertIntent.putExtra("domain", SignetHelper.getDomain(url));
            startActivityForResult(requestCertIntent, 4002);
            return true;
        }
        return false;
    }

    /**
     * With no live socket, the stored URL is reconnected and the request is sent from onOpen,
     * which also arms the 3000 ms timeout. With a live socket the request is sent at once and the
     * screen marked busy.
     */
    private void sendWsRequest(String request) {
        Log.i(TAG, "sendWSRequest: " + request);
        if (webSocket == null) {
            url = preferences.getString("url", "");
            connectWebSocket(url, request);
        } else {
            webSocket.send(request);
            setBusy(true);
        }
    }

    /**
     * Looks up caCN in the CA name array and uses the icon at the same index in the parallel icon
     * array. For example, a match on the third name gives index 2 and the third icon. With no
     * match, or no valid resource at that index, the icon view keeps its layout state. The
     * TypedArray is recycled at the end.
     */
    private void setIssuerIcon(String caCN) {
        TypedArray imgs = getResources().obtainTypedArray(R.array.ca_squareicon_array);
        String[] caNames = getResources().getStringArray(R.array.ca_cn_array);

        int drawableId = -1;
        int index = 0;
        for (String s: caNames) {
            if (caCN.equals(s)) {
                drawableId = imgs.getResourceId(index, -1);
                break;
            } else {
                index = index + 1;
            }
        }

        if (drawableId > 0) { //Set corresponding Icon
                caIcon.setVisibility(View.VISIBLE);
                caIcon.setImageResource(drawableId);
            }
        imgs.recycle();
    }

}
