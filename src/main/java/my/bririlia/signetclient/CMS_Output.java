package my.bririlia.signetclient;

/**
 * Result of verifying a CMS SignedData message: the encapsulated content, the signer's
 * certificate (Base64 of its DER encoding) and a status code.
 */
public class CMS_Output {
    /** The message verified. */
    public static final int STATUS_OK = 0;
    /** The message could not be parsed or holds no content (payload format). */
    public static final int STATUS_BAD_FORMAT = 401;
    /** The signature or the signer's certificate chain did not verify. */
    public static final int STATUS_NOT_VERIFIED = 408;

    public byte[] signedData;
    public byte[] signerCert;
    public int status;

    public CMS_Output(byte[] signedData, byte[] signerCert, int status) {
        this.signedData = signedData;
        this.signerCert = signerCert;
        this.status = status;
    }
}
