/*
 * Keeps a user's P-256 key pair, certificate and registration status in a "signet" folder under
 * the app's files directory, and signs and verifies with them. genCSR derives the key pair from a
 * seed, seals the private key with AES-GCM under a PBKDF2 key from the password, stores the public
 * key and sets status 1; storeCertificate or matchCertificate later accept a certificate only if
 * it carries that public key, then set status 2. The signing methods unlock the sealed key on each
 * call, or use a separately stored proxy key. Each public method that touches these files is
 * synchronized on the class, and any call taking a Context also sets the shared storageDir that
 * getStatus and reset rely on.
 */
package my.bririlia.signet;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import my.bririlia.signetclient.CMS_Output;

/**
 * The Signet client engine: the user's P-256 key pair (private key kept encrypted under the
 * user's password), certificate requests, ECDSA and CMS signatures, CMS verification and the
 * registration status, all kept in the app's files directory.
 * <p>
 * Status: 0 nothing registered, 1 key made and certificate request pending, 2 certificate stored.
 */
public class SignetClient {

    /**
     * Written as decimal text into the status file and read back by getStatus.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_REGISTERED = 2;

    private static final String DIR = "signet";
    private static final String KEY_FILE = "user_key.bin";
    private static final String PUBLIC_KEY_FILE = "user_key.pub";
    private static final String PROXY_KEY_FILE = "proxy_key.bin";
    private static final String CERT_FILE = "user_cert.pem";
    private static final String STATUS_FILE = "status";
    /**
     * unlock derives its key with this same count, so changing it stops keys sealed earlier from
     * opening.
     */
    private static final int KDF_ITERATIONS = 20000;

    /**
     * One provider instance, passed explicitly to every factory and builder below instead of being
     * looked up by name.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("P-256");
    /**
     * Every key spec built here uses this spec, so derived, stored and recomputed keys all sit on
     * the same curve.
     */
    private static final ECParameterSpec CURVE_SPEC =
            new ECParameterSpec(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * Null until a method taking a Context has run; dir() refreshes it on every such call.
     */
    private static File storageDir;

    /**
     * Sets the engine's storage to the app's files directory.
     */
    public static synchronized void writePackagePath(Context context, Activity activity) {
        // dir() both creates the folder and stores it in storageDir.
        storageDir = dir(context);
    }

    /**
     * @return 0 none, 1 key made / certificate request pending, 2 certificate stored
     */
    public static synchronized int getStatus() {
        // Before any call with a Context, the status reads as 0 even if files exist.
        if (storageDir == null) {
            return STATUS_NONE;
        }
        try {
            File file = new File(storageDir, STATUS_FILE);
            if (!file.exists()) {
                return STATUS_NONE;
            }
            // The file holds decimal text; trim allows a trailing newline, and unreadable or
            // non-numeric content falls to the catch and reads as 0.
            return Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return STATUS_NONE;
        }
    }

    /**
     * Removes the keys, the certificate and the status.
     * @return true when nothing of the registration is left
     */
    public static synchronized boolean reset() {
        if (storageDir == null) {
            return false;
        }
        boolean cleared = true;
        // A file that is already missing counts as cleared, and a failed delete does not stop the
        // remaining files from being tried.
        for (String name : new String[]{KEY_FILE, PUBLIC_KEY_FILE, PROXY_KEY_FILE, CERT_FILE, STATUS_FILE}) {
            File file = new File(storageDir, name);
            if (file.exists() && !file.delete()) {
                cleared = false;
            }
        }
        return cleared;
    }

    /**
     * Makes the user's P-256 key pair from the seed, keeps the private key encrypted under the
     * password and returns a PKCS#10 request (PEM) for CN=name, SERIALNUMBER=ic.
     */
    public static synchronized String genCSR(Context context, String name, String ic, String password,
                                             String seed, String deviceId) throws Exception {
        // Checked before anything is derived or written, so bad input leaves an existing
        // registration untouched.
        if (password == null || password.isEmpty() || seed == null || seed.isEmpty()) {
            throw new IllegalArgumentException("password and seed are required");
        }
        File dir = dir(context);
        // Derivation is deterministic: the same seed always gives the same key pair.
        KeyPair keyPair = keyPairFromSeed(seed.getBytes(StandardCharsets.UTF_8));
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, name)
                .addRDN(BCStyle.SERIALNUMBER, ic)
                .build();
        // The request is signed with the new private key itself, which proves possession of it to
        // the issuer.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER)
                .build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .build(signer);

        // Files are written only after the request is built, so an earlier failure changes
        // nothing; the old certificate is removed so status 1 never sits beside a certificate for
        // a previous key.
        write(new File(dir, KEY_FILE), sealKey(keyPair.getPrivate().getEncoded(), password));
        write(new File(dir, PUBLIC_KEY_FILE), keyPair.getPublic().getEncoded());
        new File(dir, CERT_FILE).delete();
        writeStatus(dir, STATUS_PENDING);

        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the END
        // marker starts its own line.
        return "-----BEGIN CERTIFICATE REQUEST-----\n"
                + Base64.encodeToString(csr.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE REQUEST-----\n";
    }

    /**
     * ECDSA signature over a ready digest.
     * @param hash the 32-byte digest
     * @param password the user's password (ignored for the proxy key)
     * @param asn1 true for a DER signature, false for r||s (32 bytes each)
     * @param proxy sign with the proxy key instead of the user's key
     * @return the signature, or null when the key cannot be used (e.g. wrong password)
     */
    public static synchronized byte[] signDataAsn1(Context context, byte[] hash, String password, boolean asn1,
                                                   String nonce, boolean proxy) {
        // Only a 32-byte digest is accepted; anything else returns null before any key is loaded.
        if (hash == null || hash.length != 32) {
            return null;
        }
        try {
            // A wrong password fails the GCM tag check inside unlock and ends in the catch as
            // null; the proxy key is created on first use.
            PrivateKey key = proxy ? proxyKey(dir(context)) : unlock(dir(context), password);
            // NONEwithECDSA signs the given bytes as the digest, without hashing them again.
            Signature signature = Signature.getInstance("NONEwithECDSA", PROVIDER);
            signature.initSign(key);
            signature.update(hash);
            byte[] der = signature.sign();
            // The raw form is always 64 bytes, r then s, each left-padded to 32.
            return asn1 ? der : rawSignature(der);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * CMS SignedData (SHA256withECDSA) holding the data, with the signer's certificate and the
     * optional extra certificate.
     * @return DER of the CMS, or null when the key cannot be used or does not match the certificate
     */
    public static synchronized byte[] signCMS(Context context, byte[] data, String password, String signerCertPem,
                                              String extraCertPem, String nonce, boolean proxy) {
        try {
            File dir = dir(context);
            PrivateKey key = proxy ? proxyKey(dir) : unlock(dir, password);
            X509Certificate signerCert = parseCertificate(signerCertPem);
            // No public key file exists for the proxy key, so its public key is recomputed from
            // the private scalar.
            PublicKey publicKey = proxy ? publicKeyOf(key) : readPublicKey(dir);
            // Refuses to sign when the certificate is not for the signing key, so the CMS never
            // names a certificate its signature cannot be checked against.
            if (!sameKey(signerCert.getPublicKey(), publicKey)) {
                return null;
            }
            List<X509Certificate> certs = new ArrayList<>();
            certs.add(signerCert);
            // A blank extra certificate is skipped; a malformed one throws and the method returns
            // null.
            if (extraCertPem != null && !extraCertPem.trim().isEmpty()) {
                certs.add(parseCertificate(extraCertPem));
            }
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER).build(key);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build()).build(signer, signerCert));
            generator.addCertificates(new JcaCertStore(certs));
            // true embeds the data in the CMS, which verifyCMS needs, since it rejects a CMS with
            // no content.
            return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Verifies a CMS SignedData: every signature, and the signer's certificate chain (through
     * the certificates in the CMS) up to a CA of the trusted PEM.
     * @return content and signer certificate (Base64 DER) with status 0, or no content and the
     * failure status
     */
    public static CMS_Output verifyCMS(Context context, byte[] cms, byte[] trustedCaPem) {
        CMSSignedData signedData;
        byte[] content;
        try {
            signedData = new CMSSignedData(cms);
            // A detached CMS has no signed content and ends as bad format below.
            content = signedData.getSignedContent() == null ? null : (byte[]) signedData.getSignedContent().getContent();
        } catch (Exception e) {
            return new CMS_Output(null, null, CMS_Output.STATUS_BAD_FORMAT);
        }
        // Structural problems give STATUS_BAD_FORMAT; every later failure gives
        // STATUS_NOT_VERIFIED.
        if (content == null || signedData.getSignerInfos().size() == 0) {
            return new CMS_Output(null, null, CMS_Output.STATUS_BAD_FORMAT);
        }
        try {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(PROVIDER);
            Store<X509CertificateHolder> store = signedData.getCertificates();
            List<X509Certificate> carried = new ArrayList<>();
            // getMatches(null) returns every certificate carried in the CMS; these serve as
            // intermediates in chainsTo.
            for (X509CertificateHolder holder : store.getMatches(null)) {
                carried.add(converter.getCertificate(holder));
            }
            List<X509Certificate> anchors = new ArrayList<>();
            // The trusted PEM may hold several CA certificates; each becomes an anchor.
            for (Certificate ca : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(trustedCaPem))) {
                anchors.add((X509Certificate) ca);
            }
            X509Certificate firstSigner = null;
            // Every signer must verify and chain to an anchor; one failure rejects the whole CMS,
            // and only the first signer's certificate is returned.
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> matches = store.getMatches(signer.getSID());
                if (matches.isEmpty()) {
                    return new CMS_Output(null, null, CMS_Output.STATUS_NOT_VERIFIED);
                }
                // The signer's certificate must be carried in the CMS itself; it is found by the
                // signer's issuer and serial number or key identifier.
                X509Certificate signerCert = converter.getCertificate(matches.iterator().next());
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(signerCert))
                        || !chainsTo(signerCert, carried, anchors)) {
                    return new CMS_Output(null, null, CMS_Output.STATUS_NOT_VERIFIED);
                }
                if (firstSigner == null) {
                    firstSigner = signerCert;
                }
            }
            // NO_WRAP gives one line of Base64, returned as ASCII bytes.
            byte[] signerB64 = Base64.encodeToString(firstSigner.getEncoded(), Base64.NO_WRAP)
                    .getBytes(StandardCharsets.US_ASCII);
            return new CMS_Output(content, signerB64, CMS_Output.STATUS_OK);
        } catch (Exception e) {
            // Errors here, for example an unparsable trusted PEM, are reported as not verified
            // rather than bad format.
            return new CMS_Output(null, null, CMS_Output.STATUS_NOT_VERIFIED);
        }
    }

    /**
     * Checks that the password unlocks the user's key and that the certificate carries its public
     * key (and, when given, the name and IC number).
     * @param store also keep the certificate and set status 2 when it matches
     * @return 1 when it matches, 0 otherwise
     */
    public static synchronized int matchCertificate(Context context, String certPem, String name, String ic,
                                                    String password, String uuid, boolean store) {
        try {
            File dir = dir(context);
            // The unlocked key is not used; the call only throws when the password cannot open the
            // sealed key, which ends in 0.
            unlock(dir, password);
            X509Certificate cert = parseCertificate(certPem);
            if (!sameKey(cert.getPublicKey(), readPublicKey(dir))) {
                return 0;
            }
            X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            // Name and IC are compared only when given; rdn returns "" for a missing attribute, so
            // a certificate without a CN fails a non-empty name.
            if (name != null && !name.isEmpty() && !name.equals(rdn(subject, BCStyle.CN))) {
                return 0;
            }
            if (ic != null && !ic.isEmpty() && !ic.equals(rdn(subject, BCStyle.SERIALNUMBER))) {
                return 0;
            }
            if (store) {
                // storeCertificate parses and checks the key again and its 1 or 0 becomes this
                // result.
                return storeCertificate(context, certPem);
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps the certificate issued for the user's key and sets status 2.
     * @param cert PEM or Base64 DER
     * @return 1 when stored, 0 when its public key is not the user's key (or it cannot be read)
     */
    public static synchronized int storeCertificate(Context context, String cert) {
        try {
            File dir = dir(context);
            X509Certificate certificate = parseCertificate(cert);
            if (!sameKey(certificate.getPublicKey(), readPublicKey(dir))) {
                return 0;
            }
            write(new File(dir, CERT_FILE), ("-----BEGIN CERTIFICATE-----\n"
                    + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                    + "-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
            writeStatus(dir, STATUS_REGISTERED);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static File dir(Context context) {
        // mkdirs does nothing when the folder already exists.
        File dir = new File(context.getFilesDir(), DIR);
        dir.mkdirs();
        // Side effect that lets getStatus and reset find the folder later.
        storageDir = dir;
        return dir;
    }

    /**
     * Hashes "Signet key", the seed and a counter with SHA-256 and uses the result as the private
     * scalar d; for example, counter 0 appends bytes 00 00 00 00, and if that d is out of range
     * the next round appends 00 00 00 01.
     */
    static KeyPair keyPairFromSeed(byte[] seed) throws Exception {
        BigInteger order = CURVE.getN();
        BigInteger d;
        int counter = 0;
        do {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("Signet key".getBytes(StandardCharsets.US_ASCII));
            digest.update(seed);
            // Four bytes, big-endian.
            digest.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            d = new BigInteger(1, digest.digest());
            counter++;
        } while (d.signum() == 0 || d.compareTo(order) >= 0);
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        PrivateKey privateKey = factory.generatePrivate(new ECPrivateKeySpec(d, CURVE_SPEC));
        // The public point is d times the generator G.
        PublicKey publicKey = factory.generatePublic(new ECPublicKeySpec(CURVE.getG().multiply(d).normalize(), CURVE_SPEC));
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Output layout: 16-byte salt at 0, 12-byte IV at 16, then the ciphertext with its 16-byte GCM
     * tag from offset 28; a fresh salt and IV are drawn on every call.
     */
    private static byte[] sealKey(byte[] pkcs8, String password) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(pkcs8);
        byte[] out = new byte[salt.length + iv.length + sealed.length];
        System.arraycopy(salt, 0, out, 0, 16);
        System.arraycopy(iv, 0, out, 16, 12);
        System.arraycopy(sealed, 0, out, 28, sealed.length);
        return out;
    }

    /**
     * Reads the layout written by sealKey; a wrong password or altered file fails the GCM tag
     * check and throws.
     */
    private static PrivateKey unlock(File dir, String password) throws Exception {
        if (password == null) {
            throw new IllegalArgumentException("no password");
        }
        byte[] stored = Files.readAllBytes(new File(dir, KEY_FILE).toPath());
        byte[] salt = new byte[16];
        System.arraycopy(stored, 0, salt, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken straight from the stored bytes at offset 16, length 12.
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, salt), new GCMParameterSpec(128, stored, 16, 12));
        // Everything from offset 28 is ciphertext plus tag, which doFinal checks before returning
        // the PKCS#8 bytes.
        byte[] pkcs8 = cipher.doFinal(stored, 28, stored.length - 28);
        return KeyFactory.getInstance("EC", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    private static SecretKeySpec passwordKey(String password, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 256 bits, giving an AES-256 key.
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * The proxy key is made once from 32 random bytes and kept as plain PKCS#8 with no password;
     * later calls reuse the stored file.
     */
    private static PrivateKey proxyKey(File dir) throws Exception {
        File file = new File(dir, PROXY_KEY_FILE);
        if (!file.exists()) {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            write(file, keyPairFromSeed(seed).getPrivate().getEncoded());
        }
        return KeyFactory.getInstance("EC", PROVIDER).generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
    }

    private static PublicKey publicKeyOf(PrivateKey key) throws Exception {
        // getS is the private scalar d, from which the public point d·G is rebuilt.
        BigInteger d = ((java.security.interfaces.ECPrivateKey) key).getS();
        return KeyFactory.getInstance("EC", PROVIDER).generatePublic(
                new ECPublicKeySpec(CURVE.getG().multiply(d).normalize(), CURVE_SPEC));
    }

    private static PublicKey readPublicKey(File dir) throws Exception {
        byte[] encoded = Files.readAllBytes(new File(dir, PUBLIC_KEY_FILE).toPath());
        return KeyFactory.getInstance("EC", PROVIDER).generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Compares only the EC points; a non-EC key on either side gives false.
     */
    private static boolean sameKey(PublicKey a, PublicKey b) {
        return a instanceof ECPublicKey && b instanceof ECPublicKey
                && ((ECPublicKey) a).getW().equals(((ECPublicKey) b).getW());
    }

    private static X509Certificate parseCertificate(String cert) throws Exception {
        // Removes any "-----BEGIN CERTIFICATE-----" style markers and all whitespace, so both PEM
        // and bare Base64 DER are accepted.
        String body = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s+", "");
        byte[] der = Base64.decode(body, Base64.DEFAULT);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Walks up from the certificate: at each level it checks validity against the current time,
     * stops with true at an anchor that issued it and is itself valid, otherwise moves to a
     * carried CA that issued it; for leaf, intermediate, anchor, depth 0 moves to the intermediate
     * and depth 1 finds the anchor.
     */
    private static boolean chainsTo(X509Certificate cert, List<X509Certificate> carried, List<X509Certificate> anchors) {
        X509Certificate current = cert;
        for (int depth = 0; depth < 8; depth++) {
            try {
                current.checkValidity();
            } catch (Exception e) {
                return false;
            }
            for (X509Certificate anchor : anchors) {
                if (issuedBy(current, anchor)) {
                    try {
                        anchor.checkValidity();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
            X509Certificate next = null;
            for (X509Certificate candidate : carried) {
                // Only CA certificates (basic constraints of 0 or more) can be the next link; the
                // reference check stops a self-issued certificate from choosing itself.
                if (candidate != current && candidate.getBasicConstraints() >= 0 && issuedBy(current, candidate)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                return false;
            }
            current = next;
        }
        // More than eight links without reaching an anchor is rejected.
        return false;
    }

    private static boolean issuedBy(X509Certificate cert, X509Certificate issuer) {
        // The name comparison comes first, and only a matching issuer name gets the signature
        // check.
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String rdn(X500Name name, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        // The first value of the first RDN of that type, or "" when the name has none.
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /**
     * Turns the DER SEQUENCE of r and s into 64 bytes; a 33-byte DER integer with a leading zero
     * sign byte becomes 32 bytes, and a 31-byte one gets one zero in front.
     */
    private static byte[] rawSignature(byte[] der) {
        org.bouncycastle.asn1.ASN1Sequence sequence = org.bouncycastle.asn1.ASN1Sequence.getInstance(der);
        byte[] out = new byte[64];
        for (int i = 0; i < 2; i++) {
            byte[] value = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32,
                    org.bouncycastle.asn1.ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue());
            System.arraycopy(value, 0, out, i * 32, 32);
        }
        return out;
    }

    private static void writeStatus(File dir, int status) throws Exception {
        write(new File(dir, STATUS_FILE), Integer.toString(status).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Replaces the whole file each time.
     */
    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
