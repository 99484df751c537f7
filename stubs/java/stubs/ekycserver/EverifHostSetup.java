// Stand-in host app steps for the start command (not part of any SDK): what a host app does before it starts an
// e-Verification SDK screen, done against the shared EkycServer stand-in.
package stubs.ekycserver;

import android.content.Context;

import com.obrarel.e_verification_sdk.SdkConfig;

/**
 * {@code setUp(Context)}: SdkConfig.init with the stand-in's middleware token and URL and its face-verify token and
 * URL (the same server); the SDK's screens start the middleware session themselves.
 */
public class EverifHostSetup {

    public static void setUp(Context context) throws Exception {
        EkycServer server = EkycServer.shared();
        SdkConfig.init(context, server.accessToken(), server.baseUrl(), server.faceToken(), server.baseUrl());
        System.out.println("[host] e-Verification SDK set up for " + server.baseUrl());
    }
}
