package my.bririlia.signetclient;

import android.content.Context;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Verifies the certificate that a calling app hands over (extra "appcert"): it must be issued by
 * a CA of the given trusted-CA asset, be valid now, and name the calling package as its common
 * name.
 */
public class CallerVerifier {

    private final Context context;

    public CallerVerifier(Context context) {
        this.context = context;
    }

    /**
     * @param appCertPem the caller's certificate (PEM or Base64 DER)
     * @param callingPackage package name of the caller
     * @param trustedCaAsset asset holding the PEM certificates of the trusted CAs
     * @return true when the certificate chains to a trusted CA and belongs to the caller
     */
    public boolean verify(String appCertPem, String callingPackage, String trustedCaAsset) {
        if (appCertPem == null || appCertPem.trim().isEmpty()
                || callingPackage == null || callingPackage.trim().isEmpty()) {
            return false;
        }
        X509Certificate appCert = CertificateUtils.parse(appCertPem);
        if (appCert == null) {
            return false;
        }
        try {
            appCert.checkValidity();
            String commonName = CertificateUtils.getRdnValue(
                    X500Name.getInstance(appCert.getSubjectX500Principal().getEncoded()), BCStyle.CN);
            if (!callingPackage.equals(commonName)) {
                return false;
            }
            byte[] caPem = CertUtils.readAsset(context, trustedCaAsset);
            Collection<? extends java.security.cert.Certificate> cas = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(caPem));
            for (java.security.cert.Certificate ca : cas) {
                X509Certificate caCert = (X509Certificate) ca;
                if (!caCert.getSubjectX500Principal().equals(appCert.getIssuerX500Principal())
                        || caCert.getBasicConstraints() < 0) {
                    continue;
                }
                try {
                    caCert.checkValidity();
                    appCert.verify(caCert.getPublicKey());
                    return true;
                } catch (Exception e) {
                    // not signed by this CA; try the next one
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
