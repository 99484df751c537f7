/*
 * Part of the passport chip stand-in (not a real chip): the card side of PACE with generic mapping on NIST P-256 and
 * AES-128 (ICAO 9303-11, 4.4): encrypted nonce, mapping, key agreement and mutual authentication tokens.
 */
package stubs.chip;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs the chip's half of PACE in the order generalAuthenticate drives through step:
 * encryptedNonce, map, agree, then authenticate. Each call relies on state the one before left
 * behind, and kEnc and kMac then key the secure channel.
 */
final class PaceSession {
    private final X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
    private final byte[] oid;
    private final byte[] kPi;
    private final SecureRandom random;

    int step;
    private byte[] nonce;
    private ECPoint mappedGenerator;
    private byte[] readerEphemeral;
    private byte[] chipEphemeral;
    byte[] kEnc;
    byte[] kMac;

    PaceSession(byte[] oid, byte[] kPi, SecureRandom random) {
        this.oid = oid;
        this.kPi = kPi;
        this.random = random;
    }

    byte[] encryptedNonce() throws Exception {
        nonce = new byte[16];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kPi, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(nonce);
    }

    byte[] map(byte[] readerMappingKey) {
        BigInteger secret = randomScalar();
        ECPoint shared = curve.getCurve().decodePoint(readerMappingKey).multiply(secret);
        mappedGenerator = curve.getG().multiply(new BigInteger(1, nonce)).add(shared).normalize();
        return curve.getG().multiply(secret).normalize().getEncoded(false);
    }

    byte[] agree(byte[] readerEphemeralKey) throws Exception {
        BigInteger secret = randomScalar();
        readerEphemeral = readerEphemeralKey;
        chipEphemeral = mappedGenerator.multiply(secret).normalize().getEncoded(false);
        ECPoint shared = curve.getCurve().decodePoint(readerEphemeralKey).multiply(secret).normalize();
        byte[] x = shared.getAffineXCoord().getEncoded();
        kEnc = PassportChip.kdf(x, 1, 16, "SHA-1");
        kMac = PassportChip.kdf(x, 2, 16, "SHA-1");
        return chipEphemeral;
    }

    /** The chip's token when the reader's token is right, else null. */
    byte[] authenticate(byte[] readerToken) {
        byte[] expected = SecureChannel.cmac(kMac, publicKeyObject(chipEphemeral));
        if (readerToken == null || !MessageDigest.isEqual(expected, readerToken)) {
            return null;
        }
        return SecureChannel.cmac(kMac, publicKeyObject(readerEphemeral));
    }

    private byte[] publicKeyObject(byte[] point) {
        return Tlv.encode(0x7F49, PassportChip.concat(Tlv.encode(0x06, oid), Tlv.encode(0x86, point)));
    }

    private BigInteger randomScalar() {
        BigInteger n = curve.getN();
        BigInteger k;
        do {
            k = new BigInteger(n.bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(n) >= 0);
        return k;
    }
}
