/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and turns data messages into an
 * in-app broadcast and, for some actions, a system notification. A data message is processed only
 * when a stored ic value exists. It then waits for RemoteConfig.checkDeviceStatus, whose callback
 * from createRevocationCallback passes it to handleDataMessage unless the response marks the
 * certificate as revoked. handleDataMessage broadcasts the payload, picks a title for the action
 * and calls showNotification, which builds the tap target with buildNotificationIntent. The
 * SignetClient_Pref preferences, read in several methods, hold the Base64 ic and the clientCert.
 */
package my.bririlia.digitalid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.CertUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message whose data map is empty is ignored, and so is any message while no ic is
        // stored; nothing is broadcast or shown for either.
        if (message.getData().size() > 0) {
            // Check if user is logged in by looking for IC data
            String icValue = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE)
                    .getString("ic", "");

            // Handling is deferred to the status-check callback, so the message is processed
            // asynchronously, only after the check answers or fails.
            if (!icValue.isEmpty()) {
                // User is logged in, check if device is revoked
                RemoteConfig.checkDeviceStatus(this, createRevocationCallback(message.getData()));
            }
        }
    }

    /**
     * Builds the callback that decides, from the device status response, whether originalData
     * reaches handleDataMessage. The map is captured here because the callback runs later.
     */
    private ApiCallback createRevocationCallback(Map originalData) {
        return new ApiCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                SharedPreferences preferences = getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);

                String base64IC = preferences.getString("ic", "");
                String ic = new String(Base64.decode(base64IC, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                String certIssued = preferences.getString("clientCert", "");
                String certSn = CertUtils.getSerialNumber(certIssued);

                // Check if device is revoked
                boolean isRevoked = true;
                // Only one case suppresses the message: a "data" object whose status is "2000" and
                // whose certStatus is "Revoked". Example:
                // {"data":{"status":"2000","certStatus":"Revoked"}} drops it, while
                // {"data":{"status":"2000","certStatus":"Valid"}} or {"data":{"status":"5000"}}
                // lets it through.
                try {
                    JSONObject data = new JSONObject();
                    // When "data" is absent, the empty object has no "status", so the else branch
                    // marks the device as not revoked.
                    if(response.has("data")){
                        data = response.getJSONObject("data");
                    }

                    if( data.has("status") ){

                        String status = data.optString("status");
                        String certStatus = data.optString("certStatus");
                        String certSerialNumber = data.optString("certSerialnumber");

                        if( status != "" ){
                            if( status.equals("2000") ){
                                if( certStatus.equals("Revoked") ){
                                    isRevoked = true;
                                }else{
                                    isRevoked = false;
                                }
                            }else{
                                isRevoked = false;
                            }
                        }else{
                            isRevoked = false;
                        }

                    }else{
                        isRevoked = false;
                    }

                } catch (JSONException e) {
                    // A JSONException is thrown, for example, when "data" exists but is not an
                    // object. The message is then handled as if not revoked.
                    isRevoked = false;
                } finally {
                    // The decision sits in finally so that it runs after each branch of the parse
                    // above, including the exception path.
                    if (!isRevoked) {
                        // Device is not revoked, handle message normally
                        handleDataMessage(originalData);
                    }
                }


            }

            // A failed status check does not block the message; it is handled the same way as a
            // not-revoked response.
            @Override
            public void onError(String error) {
                // On error, handle message normally
                handleDataMessage(originalData);
            }
        };
    }

    @Override
    public void onNewToken(String token) {
        // Only send token to server if user is registered
        if (isUserRegistered()) {
            // The token is sent only when both the registration check passes and an ic is stored,
            // because the server call needs the decoded ic.
            String icValue = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE)
                    .getString("ic", "");
            if (!icValue.isEmpty()) {
                // The stored ic is URL-safe Base64 without padding or line breaks, so it is
                // decoded with the same flags before use.
                String icNo = new String(Base64.decode(icValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                storeAndSendToken(token, icNo);
            }
        }

        // Subscribe to the topic for all users
        subscribeToAllUsers();
    }

    /**
     * Reports registration from the client status first. Otherwise it falls back to stored data,
     * and any exception, including one from getStatus, counts as not registered.
     */
    private boolean isUserRegistered() {
        try {
            // Check the SignetClient status
            int status = SignetClient.getStatus();

            if (status == SignetClient.STATUS_REGISTERED) {
                return true;
            }

            // Alternative: Check SharedPreferences for registration data
            SharedPreferences preferences = getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
            String icValue = preferences.getString("ic", "");
            String certIssued = preferences.getString("clientCert", "");

            // Both values must be present; an ic without a client certificate, or the reverse, is
            // not enough.
            boolean hasRegistrationData = !icValue.isEmpty() && !certIssued.isEmpty();

            return hasRegistrationData;

        } catch (Exception e) {
            return false;
        }
    }

    private void storeAndSendToken(String token, String ic) {
        // The token is kept in its own fcm_prefs file under fcm_token. apply() writes in the
        // background, so the send below does not wait for the write.
        SharedPreferences prefs = getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("fcm_token", token)
                .apply();
        sendTokenToServer(token, ic);
    }

    private void sendTokenToServer(String token, String ic) {
        // The request is asynchronous and its result is not reported back; on failure the token is
        // neither resent nor cleared from fcm_prefs.
        ApiService.sendFcmToken(
                ic,
                token,
                ApiConfig.getBaseUrl(),
                new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reading the body with string() consumes it, which also closes the OkHttp
                        // response.
                        response.body().string();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failure is ignored
                    }
                }
        );
    }

    /**
     * Subscribes this install to the all_users topic. onNewToken calls it on every token refresh,
     * registered or not.
     */
    public static void subscribeToAllUsers() {
        FirebaseMessaging.getInstance()
                .subscribeToTopic("all_users")
                .addOnCompleteListener(task -> task.isSuccessful());
    }

    /**
     * Chooses the activity opened by a tapped notification and copies the payload into its extras.
     * A null map or a map without "action" opens LandingActivity with only from_notification set.
     */
    private Intent buildNotificationIntent(Map data) {
        Intent intent;

        if (data != null && data.containsKey("action")) {
            String action = (String) data.get("action");

            // The listed actions open MainActivity with named extras that differ by action; any
            // other action value opens LandingActivity.
            switch (action) {
                case "maintenance_notice":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("maintenance_start", (String) data.get("start_time"));
                    intent.putExtra("maintenance_end", (String) data.get("end_time"));
                    intent.putExtra("from_notification", true);
                    break;

                case "app_update":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("update_url", (String) data.get("update_url"));
                    intent.putExtra("from_notification", true);
                    break;

                case "login":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("method", (String) data.get("method"));
                    intent.putExtra("name", (String) data.get("name"));
                    intent.putExtra("ic_no", (String) data.get("ic_no"));
                    intent.putExtra("ref_id", (String) data.get("ref_id"));
                    intent.putExtra("client_id", (String) data.get("client_id"));
                    intent.putExtra("data", (String) data.get("data"));
                    intent.putExtra("expired_at", (String) data.get("expired_at"));
                    intent.putExtra("from_notification", true);
                    break;

                case "everification":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("name", (String) data.get("name"));
                    intent.putExtra("ic_no", (String) data.get("ic_no"));
                    intent.putExtra("ref_id", (String) data.get("ref_id"));
                    intent.putExtra("client_id", (String) data.get("client_id"));
                    intent.putExtra("expired_at", (String) data.get("expired_at"));
                    intent.putExtra("from_notification", true);
                    break;

                case "security_alert":
                case "cert_expiry_warning":
                case "transaction_complete":
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("from_notification", true);
                    break;

                default:
                    intent = new Intent(this, LandingActivity.class);
                    intent.putExtra("notification_action", action);
                    intent.putExtra("from_notification", true);
                    break;
            }

            // Every payload entry is also added under a "notification_" prefix, so a login message
            // with ref_id "R1" carries both ref_id="R1" and notification_ref_id="R1".
            for (Object entryObj : data.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                intent.putExtra("notification_" + entry.getKey(), (String) entry.getValue());
            }
        } else {
            intent = new Intent(this, LandingActivity.class);
            intent.putExtra("from_notification", true);
        }

        return intent;
    }

    /**
     * Registers the high-importance channel that showNotification posts to. Creating a channel
     * whose ID already exists does not add a second one, so calling this before every notification
     * is harmless.
     */
    private void createNotificationChannel() {
        CharSequence name = "MyDigitalID FCM Channel";
        String description = "Channel for MyDigitalID FCM notifications";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel("MyDigitalID_FCM_Channel", name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Handles a message that passed the revocation check: a broadcast first, then an optional
     * notification chosen by the "action" value.
     */
    private void handleDataMessage(Map data) {
        String action = (String) data.get("action");
        String topic = (String) data.get("topic");

        // 1. Send broadcast with the message data to this app
        Intent broadcastIntent = new Intent("my.bririlia.digitalid.FCM_MESSAGE");
        for (Object entryObj : data.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            // Every entry in the payload becomes a string extra under its own key, with no prefix.
            broadcastIntent.putExtra((String) entry.getKey(), (String) entry.getValue());
        }
        // setPackage limits delivery of the broadcast to receivers in this app.
        broadcastIntent.setPackage(getPackageName());
        // The broadcast is sent before the skip check and before the action check, so in-app
        // receivers get every handled message, including ones that end up showing no notification.
        sendBroadcast(broadcastIntent);

        // 2. Stop here when no notification is to be shown
        if(RemoteConfig.shouldSkipNotification(this)){
            return;
        }

        // Read the registration details
        String icValue = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE)
                .getString("ic", "");
        String icNo = "";
        if (!icValue.isEmpty()) {
            icNo = new String(Base64.decode(icValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        boolean isUserRegistered = isUserRegistered();

        // A payload without "action" has already been broadcast but never produces a notification.
        if (action == null) {
            return;
        }

        // 3. Handle notification display
        switch (action) {
            // Only show_message takes its title from the payload, and it falls back to the default
            // title when "title" is absent.
            case "show_message":
                String message = (String) data.get("message_ms");
                String messageTitle = (String) data.get("title");
                if (message != null) {
                    if (messageTitle == null) messageTitle = "MyDigitalID";
                    showNotification(messageTitle, message, data);
                }
                break;

            case "refresh_data":
                // For live data updates - only send broadcast, don't show notification
                return;

            // The remaining actions use fixed titles and show a notification only when
            // "message_ms" is present; without it the message is only broadcast.
            case "maintenance_notice":
                String maintenanceMsg = (String) data.get("message_ms");
                String maintenanceTitle = "Maintenance Notice";
                if (maintenanceMsg != null) {
                    showNotification(maintenanceTitle, maintenanceMsg, data);
                }
                break;

            case "app_update":
                String updateMsg = (String) data.get("message_ms");
                String updateTitle = "App Update Available";
                if (updateMsg != null) {
                    showNotification(updateTitle, updateMsg, data);
                }
                break;

            case "login":
                String loginMsg = (String) data.get("message_ms");
                if (loginMsg != null) {
                    String loginTitle = "Pengesahan log masuk";
                    showNotification(loginTitle, loginMsg, data);
                }
                break;

            case "everification":
                String verifyMsg = (String) data.get("message_ms");
                String verifyTitle = "Pengesahan identiti";
                if (verifyMsg != null) {
                    showNotification(verifyTitle, verifyMsg, data);
                }
                break;

            case "security_alert":
                String alertMsg = (String) data.get("message_ms");
                String alertTitle = "Security Alert";
                if (alertMsg != null) {
                    showNotification(alertTitle, alertMsg, data);
                }
                break;

            case "cert_expiry_warning":
                String certMsg = (String) data.get("message_ms");
                String days = (String) data.get("days_remaining");
                String certTitle = "Certificate Expiring Soon";
                if (certMsg != null) {
                    showNotification(certTitle, certMsg, data);
                }
                break;

            case "transaction_complete":
                String txnMsg = (String) data.get("message_ms");
                String txnTitle = "Transaction Complete";
                if (txnMsg != null) {
                    showNotification(txnTitle, txnMsg, data);
                }
                break;

            // Unrecognised actions still produced the broadcast above; only the notification is
            // skipped.
            default:
                // Unknown actions are ignored
                break;
        }
    }

    /**
     * Posts one notification whose tap opens the intent built for this payload.
     */
    private void showNotification(String title, String messageBody, Map data) {
        Intent intent = buildNotificationIntent(data);
        // CLEAR_TOP with SINGLE_TOP reuses an open instance of the target activity at the top of
        // the stack instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A time-based request code gives each notification its own PendingIntent. With one shared
        // code, FLAG_UPDATE_CURRENT would replace the extras of earlier, unread notifications. The
        // int cast keeps only the low 32 bits of the milliseconds.
        int uniqueCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, uniqueCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel must exist before notify, since the builder refers to it by ID.
        createNotificationChannel();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(MyFirebaseMessagingService.this, "MyDigitalID_FCM_Channel")
                        .setSmallIcon(my.bririlia.signetclient.Icons.notification)
                        .setContentTitle(title != null ? title : "MyDigitalID")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fresh time-based ID makes each message a separate notification instead of replacing
        // the previous one.
        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, builder.build());
    }
}
