package com.obrarel.ekyc110.nfc;

import net.sf.scuba.smartcards.CardFileInputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * The chip's document security object (EF.SOD, ICAO 9303-10/-11): its signature is checked with the document signer
 * certificate it carries, and each data group read is checked against the hash it holds for that group.
 */
public class SecurityObjectVerifier {

    private final SODFile sod;

    /** Reads EF.SOD; throws a SignatureException when its signature does not verify. */
    public SecurityObjectVerifier(PassportService service) throws Exception {
        byte[] encoded = readFile(service, PassportService.EF_SOD);
        sod = new SODFile(new ByteArrayInputStream(encoded));
        ASN1TaggedObject wrapper = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(encoded));
        CMSSignedData signedData = new CMSSignedData(ContentInfo.getInstance(wrapper.getExplicitBaseObject()));
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            for (Object certificate : signedData.getCertificates().getMatches(signer.getSID())) {
                if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) certificate))) {
                    return;
                }
            }
        }
        throw new SignatureException("Document security object signature not valid");
    }

    /** Throws a SignatureException unless the file of the given data group hashes to the security object's value. */
    public void verify(PassportService service, short fid) throws Exception {
        byte[] hash = MessageDigest.getInstance(sod.getDigestAlgorithm()).digest(readFile(service, fid));
        if (!Arrays.equals(hash, sod.getDataGroupHashes().get(fid & 0xFF))) {
            throw new SignatureException("Data group " + (fid & 0xFF) + " does not match the document security object");
        }
    }

    private static byte[] readFile(PassportService service, short fid) throws Exception {
        CardFileInputStream in = service.getInputStream(fid);
        byte[] encoded = new byte[in.getLength()];
        new DataInputStream(in).readFully(encoded);
        return encoded;
    }
}
