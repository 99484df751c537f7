package my.bririlia.signet;

import android.content.Context;
import android.util.Base64;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import my.bririlia.signetclient.CertUtils;
import stubs.signet.TestPki;

/**
 * Test helper: puts the app in the registered state (engine status 2) as a finished registration
 * leaves it: the user's key under the password, a certificate from the test Signet CA, and the
 * preferences clientCert (Base64 DER), name and ic (Base64url).
 */
public final class SignetTestSupport {

    private SignetTestSupport() {
    }

    /** @return the certificate issued for the user's key */
    public static X509Certificate registerUser(Context context, String name, String ic, String password)
            throws Exception {
        SignetClient.writePackagePath(context, null);
        String csrPem = SignetClient.genCSR(context, name, ic, password, "seed-" + ic, "device");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                Base64.decode(CertUtils.formatCsr(csrPem), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        X509Certificate cert = TestPki.issue(csr.getSubject(), csr.getPublicKey(), TestPki.signetCaCert(),
                TestPki.signetCaKey(), false, null);
        String certB64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
        if (SignetClient.storeCertificate(context, certB64) != 1) {
            throw new IllegalStateException("certificate not stored");
        }
        int b64url = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).edit()
                .putString("clientCert", certB64)
                .putString("name", Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), b64url))
                .putString("ic", Base64.encodeToString(ic.getBytes(StandardCharsets.UTF_8), b64url))
                .commit();
        return cert;
    }
}
