package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

import org.spongycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Certificate, CSR and token helpers of the Signet client.
 */
public class CertUtils {

    private static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Turns a PEM certificate request into Base64url DER without armour or line breaks.
     */
    public static String formatCsr(String csrPem) throws Exception {
        String body = csrPem.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s+", "");
        byte[] der = Base64.decode(body, Base64.DEFAULT);
        if (der.length == 0) {
            throw new IllegalArgumentException("empty certificate request");
        }
        return Base64.encodeToString(der, B64URL);
    }

    /**
     * Encrypts data for the Signet server under the session key RSC' (64 hex characters) with
     * AES-256-GCM, the request id as associated data.
     * @return Base64url of IV (12 bytes) followed by ciphertext and tag
     */
    public static String encrypt(byte[] data, String keyHex, String requestId) throws Exception {
        byte[] key = Hex.decode(keyHex.trim());
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(requestId.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, B64URL);
    }

    /**
     * Token carrying a signature (CMS) back to the Signet server, encrypted like {@link #encrypt}.
     */
    public static String buildSignatureToken(byte[] signature, String appKey, String appId) throws Exception {
        return encrypt(signature, appKey, appId);
    }

    /**
     * Wraps a Base64 certificate into PEM text; PEM input is returned as it is.
     */
    public static String wrapCert(String cert) {
        if (cert.contains("-----BEGIN CERTIFICATE-----")) {
            return cert;
        }
        return "-----BEGIN CERTIFICATE-----\n" + splitLines(cert.replaceAll("\\s+", ""), 64) + "-----END CERTIFICATE-----\n";
    }

    /**
     * Cuts text into lines of the given length, each ending with a line break.
     */
    public static String splitLines(String text, int lineLength) {
        String trimmed = text.trim();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i += lineLength) {
            lines.append(trimmed, i, Math.min(trimmed.length(), i + lineLength)).append("\n");
        }
        return lines.toString();
    }

    /**
     * Reads an asset file; an empty array when it cannot be read.
     */
    public static byte[] readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Subject name (RFC 2253) of a certificate given as PEM or Base64 DER; "" when unreadable.
     */
    public static String getSubject(String cert) {
        X509Certificate certificate = CertificateUtils.parse(cert);
        return certificate == null ? "" : certificate.getSubjectX500Principal().getName();
    }

    /**
     * Certificate type shown by its icon: the issuing CA's common name.
     */
    public static String getCertType(String b64Cert) {
        return CertificateUtils.getIssuerCommonName(b64Cert);
    }

    /**
     * Serial number of a certificate as upper-case hex; "" when unreadable.
     */
    public static String getSerialNumber(String b64Cert) {
        X509Certificate certificate = CertificateUtils.parse(b64Cert);
        return certificate == null ? "" : certificate.getSerialNumber().toString(16).toUpperCase();
    }
}
