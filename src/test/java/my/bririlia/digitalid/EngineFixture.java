package my.bririlia.digitalid;

import android.content.Context;
import android.util.Base64;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.security.cert.X509Certificate;

import my.bririlia.signet.SignetClient;
import stubs.signet.TestPki;

/** Test helper: a user registered in the engine, with a certificate issued by the test Signet CA. */
final class EngineFixture {
    static final String PASSWORD = "password1";

    /** Makes the key, issues a certificate for it and stores it: engine status 2, prefs clientCert, name and ic (as after a registration). */
    static X509Certificate register(Context context, String name, String ic) throws Exception {
        String csrPem = SignetClient.genCSR(context, name, ic, PASSWORD, "c2VlZA", "device");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.decode(
                csrPem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT));
        X509Certificate cert = TestPki.issue(csr.getSubject(), csr.getPublicKey(), TestPki.signetCaCert(),
                TestPki.signetCaKey(), false, null);
        String b64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
        if (SignetClient.storeCertificate(context, b64) != 1) {
            throw new IllegalStateException("certificate not stored");
        }
        int b64url = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).edit().putString("clientCert", b64)
                .putString("name", Base64.encodeToString(name.getBytes(), b64url))
                .putString("ic", Base64.encodeToString(ic.getBytes(), b64url)).commit();
        return cert;
    }
}
