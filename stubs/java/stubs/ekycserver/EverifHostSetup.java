// Stand-in host app steps for the start command (not part of any SDK): what a host app does before it starts an
// e-Verification SDK screen, done against the shared EkycServer stand-in, and what it reads when that screen is done.
// It gives no reference face photo and no camera (stubs.everif.HostSetup gives both).
package stubs.ekycserver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obrarel.e_verification_sdk.SdkConfig;

/**
 * {@code setUp(Context)}: SdkConfig.init with the stand-in's middleware token and URL and its face-verify token and
 * URL (the same server), and its request-signing key; the SDK's screens start the middleware session themselves. When the first screen finishes,
 * prints the result JSON the host reads ({@code [host] result: ...}), errors included.
 */
public class EverifHostSetup {

    private static volatile Activity entry;

    public static void setUp(Context context) throws Exception {
        EkycServer server = EkycServer.shared();
        SdkConfig.init(context, server.accessToken(), server.baseUrl(), server.faceToken(), server.baseUrl());
        SdkConfig.setSigningKey(server.hmacKey());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (entry == null) entry = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Thread reader = new Thread(() -> {
            try {
                while (entry == null || !entry.isFinishing()) Thread.sleep(40);
                System.out.println("[host] result: " + SdkConfig.getResultJson());
            } catch (InterruptedException e) {
                // the run ended first
            }
        }, "host-result");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[host] e-Verification SDK set up for " + server.baseUrl());
    }
}
