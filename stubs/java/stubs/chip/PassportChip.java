/*
 * A stand-in for an ICAO 9303 ePassport chip (not a real chip or a real card operating system): it answers the APDUs
 * that a reader sends through IsoDep.transceive. It holds EF.CardAccess in the master file and EF.COM, EF.SOD, DG1,
 * DG2 (face image), DG11 and DG15 in the LDS1 application, built with jmrtd's LDS classes from the MRZ data and
 * portrait it is given. The application's files are readable only through secure messaging after Basic Access
 * Control (3DES) or PACE (ECDH generic mapping, AES-128) keyed with the MRZ, done here on the card side: a reader
 * that derives its keys from another document number, birth date or expiry date fails the authentication.
 */
package stubs.chip;

import android.nfc.Tag;
import android.os.Bundle;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each command APDU given to transceive. A command whose class byte marks secure messaging
 * is unwrapped through the current channel, and process then dispatches on the instruction byte.
 * BAC (GET CHALLENGE, then EXTERNAL AUTHENTICATE) or PACE (MSE SET AT, then four GENERAL
 * AUTHENTICATE steps) sets up that channel. Only then do SELECT and READ BINARY reach the
 * application's files, and this session state lasts until reset.
 */
public class PassportChip {

    /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 */
    static final String PACE_OID = "0.4.0.127.0.7.2.2.4.2.2";
    /** standardized domain parameters 12: NIST P-256 */
    static final int PACE_PARAMETER_ID = 12;

    private static final byte[] LDS1_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final short EF_CARD_ACCESS = 0x011C;

    private static PassportChip onReader;

    private final SecureRandom random = new SecureRandom();
    private final String documentNumber;
    private final String dateOfBirth;
    private final String dateOfExpiry;
    private final boolean paceSupported;

    private final Map<Short, byte[]> masterFiles = new HashMap<>();
    private final Map<Short, byte[]> applicationFiles = new LinkedHashMap<>();

    // session state, cleared when the chip leaves the field
    private boolean applicationSelected;
    private byte[] selectedFile;
    private byte[] challenge;
    private SecureChannel channel;
    private PaceSession pace;

    /**
     * A chip holding the given holder data and portrait (JPEG bytes of width x height).
     *
     * @param documentNumber up to 9 characters
     * @param dateOfBirth    yyMMdd
     * @param dateOfExpiry   yyMMdd
     * @param gender         "M", "F" or anything else for unspecified
     * @param withPace       whether EF.CardAccess announces PACE (and the chip runs it)
     */
    public PassportChip(String issuingState, String documentNumber, String surname, String givenNames,
                        String nationality, String dateOfBirth, String gender, String dateOfExpiry,
                        String personalNumber, byte[] portraitJpeg, int portraitWidth, int portraitHeight,
                        boolean withPace) throws Exception {
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        this.paceSupported = withPace;

        Gender sex = "M".equals(gender) ? Gender.MALE : "F".equals(gender) ? Gender.FEMALE : Gender.UNSPECIFIED;
        MRZInfo mrzInfo = new MRZInfo("P<", issuingState, surname, givenNames, documentNumber, nationality,
                dateOfBirth, sex, dateOfExpiry, personalNumber);
        DG1File dg1 = new DG1File(mrzInfo);

        FaceImageInfo faceImageInfo = new FaceImageInfo(sex, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED,
                new int[]{0, 0, 0}, new int[]{0, 0, 0}, FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM,
                0, 0, new FaceImageInfo.FeaturePoint[0], portraitWidth, portraitHeight,
                new ByteArrayInputStream(portraitJpeg), portraitJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        DG2File dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImageInfo))));

        DG11File dg11 = new DG11File(surname + "<<" + givenNames.replace(' ', '<'), null, personalNumber,
                fullDate(dateOfBirth), null, null, null, null, null, null, null, null, null);

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // The private key of this pair is dropped, and INTERNAL AUTHENTICATE falls to 6D00 in
        // process, so unlike a real chip carrying DG15, this one cannot do Active Authentication.
        DG15File dg15 = new DG15File(rsa.generateKeyPair().getPublic());

        COMFile com = new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG,
                LDSFile.EF_DG11_TAG, LDSFile.EF_DG15_TAG});

        Map<Integer, byte[]> hashes = new HashMap<>();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        hashes.put(1, sha256.digest(dg1.getEncoded()));
        hashes.put(2, sha256.digest(dg2.getEncoded()));
        hashes.put(11, sha256.digest(dg11.getEncoded()));
        hashes.put(15, sha256.digest(dg15.getEncoded()));
        KeyPair signer = rsa.generateKeyPair();
        SODFile sod = new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(),
                documentSigner(issuingState, signer));

        applicationFiles.put((short) 0x011E, com.getEncoded());
        applicationFiles.put((short) 0x011D, sod.getEncoded());
        applicationFiles.put((short) 0x0101, dg1.getEncoded());
        applicationFiles.put((short) 0x0102, dg2.getEncoded());
        applicationFiles.put((short) 0x010B, dg11.getEncoded());
        applicationFiles.put((short) 0x010F, dg15.getEncoded());
        if (withPace) {
            masterFiles.put(EF_CARD_ACCESS, new CardAccessFile(Collections.<SecurityInfo>singletonList(
                    new PACEInfo(PACE_OID, 2, PACE_PARAMETER_ID))).getEncoded());
        }
    }

    /** Lays the chip on the phone's reader; returns the tag the system dispatches for it (ISO-DEP only). */
    public static Tag placeOnReader(PassportChip chip) {
        chip.reset();
        onReader = chip;
        return Tag.createMockTag(new byte[]{0x08, 0x12, 0x34, 0x56}, new int[]{3}, new Bundle[]{new Bundle()}, 1L);
    }

    /** The chip lying on the reader, or null. */
    public static PassportChip onReader() {
        return onReader;
    }

    /** The chip enters the field: every session state is lost. */
    public synchronized void reset() {
        applicationSelected = false;
        selectedFile = null;
        challenge = null;
        channel = null;
        pace = null;
    }

    /** One command APDU in, one response APDU (data and status word) out. */
    public synchronized byte[] transceive(byte[] command) {
        try {
            Apdu apdu = Apdu.parse(command);
            if ((apdu.cla & 0x0C) == 0x0C) {
                if (channel == null) {
                    return sw(0x6988);
                }
                Apdu plain = channel.unwrap(apdu);
                if (plain == null) {
                    channel = null;
                    return sw(0x6988);
                }
                return channel.wrap(process(plain, true));
            }
            if (channel != null && apdu.ins != (byte) 0x86 && apdu.ins != 0x22) {
                // a plain command ends secure messaging
                channel = null;
            }
            return process(apdu, false);
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(Apdu apdu, boolean secured) throws Exception {
        switch (apdu.ins & 0xFF) {
            case 0xA4:
                return select(apdu, secured);
            case 0xB0:
                return readBinary(apdu, secured);
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, sw(0x9000));
            case 0x82:
                return externalAuthenticate(apdu);
            case 0x22:
                return manageSecurityEnvironment(apdu);
            case 0x86:
                return generalAuthenticate(apdu);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(Apdu apdu, boolean secured) {
        if (apdu.p1 == 0x04) {
            if (Arrays.equals(apdu.data, LDS1_AID)) {
                applicationSelected = true;
                selectedFile = null;
                return sw(0x9000);
            }
            return sw(0x6A82);
        }
        if (apdu.p1 == 0x00 || apdu.p1 == 0x02) {
            if (apdu.data == null || apdu.data.length != 2) {
                if (apdu.p1 == 0x00 && (apdu.data == null || apdu.data.length == 0 || Arrays.equals(apdu.data, new byte[]{0x3F, 0x00}))) {
                    applicationSelected = false;
                    selectedFile = null;
                    return sw(0x9000);
                }
                return sw(0x6A86);
            }
            short fid = (short) (((apdu.data[0] & 0xFF) << 8) | (apdu.data[1] & 0xFF));
            byte[] file = applicationSelected ? applicationFiles.get(fid) : masterFiles.get(fid);
            if (file == null) {
                return sw(0x6A82);
            }
            if (applicationSelected && !secured) {
                return sw(0x6982);
            }
            selectedFile = file;
            return sw(0x9000);
        }
        return sw(0x6A86);
    }

    private byte[] readBinary(Apdu apdu, boolean secured) {
        // Reading by short file identifier (P1 bit 8, per ISO 7816-4) is refused here, and odd-INS
        // READ BINARY falls to 6D00 in process, so a reader must SELECT the file first.
        if ((apdu.p1 & 0x80) != 0) {
            return sw(0x6A81);
        }
        if (selectedFile == null) {
            return sw(0x6986);
        }
        if (applicationSelected && !secured) {
            return sw(0x6982);
        }
        int offset = ((apdu.p1 & 0x7F) << 8) | (apdu.p2 & 0xFF);
        if (offset >= selectedFile.length) {
            return sw(0x6B00);
        }
        int length = Math.min(apdu.le, selectedFile.length - offset);
        return concat(Arrays.copyOfRange(selectedFile, offset, offset + length), sw(0x9000));
    }

    // ---- Basic Access Control (ICAO 9303-11, 4.3) ----

    private byte[] externalAuthenticate(Apdu apdu) throws Exception {
        byte[] rndIc = challenge;
        challenge = null;
        if (rndIc == null || apdu.data == null || apdu.data.length != 40) {
            return sw(0x6985);
        }
        byte[] seed = keySeed(true);
        byte[] kEnc = kdf(seed, 1, 16, "SHA-1");
        byte[] kMac = kdf(seed, 2, 16, "SHA-1");
        byte[] eIfd = Arrays.copyOf(apdu.data, 32);
        byte[] mIfd = Arrays.copyOfRange(apdu.data, 32, 40);
        if (!MessageDigest.isEqual(mIfd, SecureChannel.retailMac(kMac, pad(eIfd, 8)))) {
            return sw(0x6300);
        }
        byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, eIfd);
        byte[] rndIfd = Arrays.copyOf(s, 8);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIc)) {
            return sw(0x6300);
        }
        byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] eIc = des3(Cipher.ENCRYPT_MODE, kEnc, concat(rndIc, rndIfd, kIc));
        byte[] mIc = SecureChannel.retailMac(kMac, pad(eIc, 8));

        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (kIfd[i] ^ kIc[i]);
        }
        byte[] ssc = concat(Arrays.copyOfRange(rndIc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8));
        channel = SecureChannel.des3(kdf(sessionSeed, 1, 16, "SHA-1"), kdf(sessionSeed, 2, 16, "SHA-1"), ssc);
        return concat(eIc, mIc, sw(0x9000));
    }

    // ---- PACE (ICAO 9303-11, 4.4), generic mapping on NIST P-256, AES-128 ----

    private byte[] manageSecurityEnvironment(Apdu apdu) throws Exception {
        if (!paceSupported || (apdu.p1 & 0xFF) != 0xC1 || (apdu.p2 & 0xFF) != 0xA4) {
            return sw(0x6A80);
        }
        Map<Integer, byte[]> objects = Tlv.parse(apdu.data);
        byte[] oid = objects.get(0x80);
        byte[] reference = objects.get(0x83);
        // Only the MRZ password (reference 01) and the one OID announced in EF.CardAccess are
        // accepted, whereas ICAO 9303 also defines PACE keyed with the CAN, which this chip
        // refuses with 6A80.
        if (oid == null || !PACE_OID.equals(Tlv.oidToString(oid)) || reference == null || reference[0] != 0x01) {
            return sw(0x6A80);
        }
        channel = null;
        pace = new PaceSession(oid, kdf(keySeed(false), 3, 16, "SHA-1"), random);
        return sw(0x9000);
    }

    private byte[] generalAuthenticate(Apdu apdu) throws Exception {
        if (pace == null) {
            return sw(0x6985);
        }
        Map<Integer, byte[]> objects = Tlv.parse(Tlv.parse(apdu.data).get(0x7C));
        PaceSession session = pace;
        byte[] answer;
        switch (session.step) {
            case 0:
                answer = Tlv.encode(0x80, session.encryptedNonce());
                break;
            case 1:
                answer = Tlv.encode(0x82, session.map(objects.get(0x81)));
                break;
            case 2:
                answer = Tlv.encode(0x84, session.agree(objects.get(0x83)));
                break;
            case 3:
                byte[] token = session.authenticate(objects.get(0x85));
                pace = null;
                if (token == null) {
                    return sw(0x6300);
                }
                channel = SecureChannel.aes(session.kEnc, session.kMac);
                return concat(Tlv.encode(0x7C, Tlv.encode(0x86, token)), sw(0x9000));
            default:
                return sw(0x6985);
        }
        session.step++;
        return concat(Tlv.encode(0x7C, answer), sw(0x9000));
    }

    // ---- helpers ----

    /** SHA-1 of the MRZ information: its first 16 bytes seed BAC, all 20 seed PACE. */
    private byte[] keySeed(boolean truncate) throws Exception {
        String docNumber = documentNumber;
        while (docNumber.length() < 9) {
            docNumber += "<";
        }
        String mrzInformation = docNumber + MRZInfo.checkDigit(docNumber)
                + dateOfBirth + MRZInfo.checkDigit(dateOfBirth)
                + dateOfExpiry + MRZInfo.checkDigit(dateOfExpiry);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(mrzInformation.getBytes(StandardCharsets.UTF_8));
        return truncate ? Arrays.copyOf(hash, 16) : hash;
    }

    static byte[] kdf(byte[] secret, int counter, int length, String digest) throws Exception {
        byte[] hash = MessageDigest.getInstance(digest).digest(concat(secret, new byte[]{0, 0, 0, (byte) counter}));
        return Arrays.copyOf(hash, length);
    }

    private static byte[] des3(int mode, byte[] key16, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key16, Arrays.copyOf(key16, 8)), "DESede"),
                new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    static byte[] pad(byte[] data, int blockSize) {
        int length = (data.length / blockSize + 1) * blockSize;
        byte[] padded = Arrays.copyOf(data, length);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        return i >= 0 && data[i] == (byte) 0x80 ? Arrays.copyOf(data, i) : null;
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String fullDate(String yyMMdd) {
        int year = Integer.parseInt(yyMMdd.substring(0, 2));
        return (year > 30 ? "19" : "20") + yyMMdd;
    }

    private static X509Certificate documentSigner(String country, KeyPair keyPair) throws Exception {
        // The document signer certificate is self-signed with a fresh key, where a real passport's
        // is issued by its country signing CA, so the SOD verifies only against this certificate
        // and not through a chain.
        X500Name name = new X500Name("C=" + country + ",CN=Test Document Signer");
        Date from = new Date(System.currentTimeMillis() - 86_400_000L);
        Date to = new Date(System.currentTimeMillis() + 3_650L * 86_400_000L);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, from, to,
                name, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /** A command APDU (short form). */
    static final class Apdu {
        byte cla;
        byte ins;
        byte p1;
        byte p2;
        byte[] data;
        int le;

        /**
         * Only short-form APDUs are parsed; extended-length commands, which ISO 7816-4 allows, are
         * not understood.
         */
        static Apdu parse(byte[] bytes) {
            Apdu apdu = new Apdu();
            apdu.cla = bytes[0];
            apdu.ins = bytes[1];
            apdu.p1 = bytes[2];
            apdu.p2 = bytes[3];
            if (bytes.length == 5) {
                apdu.le = bytes[4] == 0 ? 256 : bytes[4] & 0xFF;
            } else if (bytes.length > 5) {
                int lc = bytes[4] & 0xFF;
                apdu.data = Arrays.copyOfRange(bytes, 5, 5 + lc);
                if (bytes.length > 5 + lc) {
                    apdu.le = bytes[5 + lc] == 0 ? 256 : bytes[5 + lc] & 0xFF;
                }
            }
            return apdu;
        }
    }
}
