package my.bririlia.signetclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;

import my.bririlia.signet.SignetClient;
import stubs.signet.TestPki;

/**
 * Test data of the Signet steps: the user's profile and key in the engine, certificates from the stand-in's test
 * PKI, and server payloads (CMS signed by the stand-in's signer) with the one-shot RSC/RSC' values they refer to.
 */
public final class SignetTestData {

    public static final String PKG = "my.bririlia.signetclient";
    public static final String NAME = "ALI BIN ABU";
    public static final String IC = "900101015555";
    public static final String PASSWORD = "rahsia123";
    public static final String RSC = "a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90";
    public static final String RSC_PRIME = "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c4b5a69788796a5b4c3d2e1f0";
    static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
    }

    /** Profile (name, ic) as registration keeps it, and the user's key made by the engine; returns the CSR PEM. */
    public static String makeKey(Context context) throws Exception {
        prefs(context).edit().putString("name", b64url(NAME)).putString("ic", b64url(IC)).apply();
        SignetClient.writePackagePath(context, null);
        return SignetClient.genCSR(context, NAME, IC, PASSWORD, "c2VlZA==", TokenUtils.getNonce(context));
    }

    /** A user certificate from the test Signet CA for the given key. */
    public static X509Certificate issue(String csrPem, PublicKey key) throws Exception {
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                Base64.decode(csrPem.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s+", ""), Base64.DEFAULT));
        return TestPki.issue(csr.getSubject(), key == null ? csr.setProvider(BC).getPublicKey() : key,
                TestPki.signetCaCert(), TestPki.signetCaKey(), false, null);
    }

    /** A registered app: key, certificate stored (status 2) and kept in the preferences. */
    public static X509Certificate register(Context context) throws Exception {
        X509Certificate cert = issue(makeKey(context), null);
        String b64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
        SignetClient.storeCertificate(context, b64);
        prefs(context).edit().putString("clientCert", b64).apply();
        return cert;
    }

    /** A server payload for this app as caller: Base64url CMS of version.requestID.RSC.name.b64url(package). */
    public static String payload(Context context, String requestId) throws Exception {
        return payload(context, requestId, PKG);
    }

    /** The same for another calling package. */
    public static String payload(Context context, String requestId, String pkg) throws Exception {
        SignetCrypto.putRscValue(context, pkg, RSC);
        SignetCrypto.putRscPrimeValue(context, pkg, RSC_PRIME);
        String content = "1." + requestId + "." + RSC + "." + prefs(context).getString("name", "") + "." + b64url(pkg);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(TestPki.signerKey()),
                        TestPki.signerCert()));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(TestPki.signerCert())));
        byte[] cms = generator.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        return Base64.encodeToString(cms, B64URL);
    }

    /** A certificate from the test Signet CA for the engine's proxy key, Base64 DER as the preference proxyCert holds it. */
    public static String proxyCertificate(Context context) throws Exception {
        SignetClient.signDataAsn1(context, new byte[32], null, true, "", true); // the engine makes its proxy key on first use
        KeyFactory ec = KeyFactory.getInstance("EC", BC);
        ECPrivateKey key = (ECPrivateKey) ec.generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File(context.getFilesDir(), "signet/proxy_key.bin").toPath())));
        PublicKey proxy = ec.generatePublic(new ECPublicKeySpec(
                key.getParameters().getG().multiply(key.getD()).normalize(), key.getParameters()));
        X509Certificate cert = TestPki.issue(new X500Name("CN=" + NAME + " PROXY, SERIALNUMBER=" + IC), proxy,
                TestPki.signetCaCert(), TestPki.signetCaKey(), false, null);
        return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
    }

    public static String b64url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64URL);
    }

    private SignetTestData() {
    }
}
