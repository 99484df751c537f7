// Stand-in host app steps for the start command (not part of any SDK): what a host app does before it starts an
// eKYC SDK screen, done against the shared EkycServer stand-in.
package stubs.ekycserver;

import android.content.Context;
import android.os.Looper;

import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.SessionCallback;

/**
 * {@code setUp(Context)}: ObraRelApp.init with the stand-in's token and URL, then startNewSession (encrypted when
 * the system property start.encryption is true), waiting for the session before the screen starts.
 */
public class HostSetup {

    public static void setUp(Context context) throws Exception {
        EkycServer server = EkycServer.shared();
        new ObraRelApp().init(context, server.accessToken(), server.baseUrl());
        final String[] outcome = new String[1];
        ObraRelApp.startNewSession(Boolean.getBoolean("start.encryption"), new SessionCallback() {
            @Override
            public void onComplete(Object data) {
                outcome[0] = "session " + Assets.ekycService.getSessionId() + (data == null ? "" : " encryption " + data);
            }

            @Override
            public void onError(String error) {
                outcome[0] = "session refused: " + error;
            }
        });
        awaitMainLooper(outcome);
        System.out.println("[host] " + outcome[0]);
    }

    /**
     * The reply arrives through the main looper. Under Robolectric that looper is paused while this runs on it,
     * so it is idled here until the callback has run (30 s at most).
     */
    static void awaitMainLooper(Object[] outcome) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        java.lang.reflect.Method idle = null;
        if (onMain) idle = Class.forName("org.robolectric.shadows.ShadowLooper").getMethod("idleMainLooper");
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            if (idle != null) idle.invoke(null);
            Thread.sleep(20);
        }
        if (outcome[0] == null) throw new IllegalStateException("No reply from the eKYC stand-in");
    }
}
