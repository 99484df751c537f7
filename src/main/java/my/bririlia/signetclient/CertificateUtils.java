package my.bririlia.signetclient;

import android.util.Base64;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads names out of X.509 certificates for display.
 */
public class CertificateUtils {

    /**
     * Value of the first attribute of the given type in a name.
     * @return the value, or "" when the name has no such attribute
     */
    public static String getRdnValue(X500Name name, ASN1ObjectIdentifier type) {
        if (name == null || type == null) {
            return "";
        }
        RDN[] rdns = name.getRDNs(type);
        if (rdns == null || rdns.length == 0 || rdns[0].getFirst() == null) {
            return "";
        }
        return IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /**
     * Common name of the issuer of a certificate given as Base64 DER (PEM armour allowed).
     * @return the issuer CN, or "" when the certificate cannot be read
     */
    public static String getIssuerCommonName(String b64Cert) {
        X509Certificate cert = parse(b64Cert);
        if (cert == null) {
            return "";
        }
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        return getRdnValue(issuer, BCStyle.CN);
    }

    static X509Certificate parse(String cert) {
        if (cert == null) {
            return null;
        }
        String body = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s+", "");
        if (body.isEmpty()) {
            return null;
        }
        try {
            byte[] der = Base64.decode(body.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }
}
