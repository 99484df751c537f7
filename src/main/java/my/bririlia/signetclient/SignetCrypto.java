package my.bririlia.signetclient;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Hex;

/**
 * Methods for relating crypto operations to Signet's process
 */
public abstract class SignetCrypto {
    // expected NIST p256v1 curve parameters
    protected static BigInteger fieldPrime = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
    protected static BigInteger curveA = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16);
    protected static BigInteger curveB = new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
    /**
     * BigInteger.toByteArray() on this value gives 33 bytes with a leading 0x03 byte. That is the
     * compressed point layout that decodePoint expects, so dropping the leading 03 would break the
     * decoding.
     */
    protected static BigInteger encodedGenerator = new BigInteger("036B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);

    /**
     * Compute elliptic curve scalar multiplication of a hexadecimal string of curve point x||y by
     * a secret key scalar
     * @param secretKey secret scalar, hexadecimal string, e.g. fde4......
     * @param pointValue hexadecimal string of concatenated "x||y" coordinate point
     * @return hexadecimal string, "x||y" coordinate of resulting point of scalar multiplication
     */
    protected static String multiplyPoint(String secretKey, String pointValue) {
        // The input must be exactly 128 hex characters: 64 for x followed by 64 for y, which is 32
        // bytes each. Any other length yields an empty string rather than an exception.
        if(pointValue.length() != 128)
            return "";

        // Both halves are parsed as unsigned base-16 values. A non-hex character throws
        // NumberFormatException, which is not caught here.
        BigInteger xCoord =
                new BigInteger(pointValue.substring(0, 64), 16);
        BigInteger yCoord =
                new BigInteger(pointValue.substring(64, pointValue.length()), 16);

        ECPoint point = new ECCurve.Fp(fieldPrime, curveA, curveB).createPoint(xCoord, yCoord);
        // A secretKey that is not valid hex throws NumberFormatException.
        ECPoint scalarMultResult = point.normalize().multiply(new BigInteger(secretKey, 16));

        // BigInteger.toString(16) drops leading zeros. padAndConcat restores the fixed
        // 64-character width for each coordinate.
        String xCoordResult = scalarMultResult.normalize().getAffineXCoord().toBigInteger().toString(16);
        String yCoordResult = scalarMultResult.normalize().getAffineYCoord().toBigInteger().toString(16);

        return padAndConcat(xCoordResult, yCoordResult);
    }

    /**
     * Compute SHA256 hash of a hexadecimal string input
     * @param input hexadecimal string
     * @return byte array of length 32
     */
    protected static byte[] sha256Bytes(String input) {
        byte[] output = null;

        try {
            MessageDigest sha256Digester = MessageDigest.getInstance("SHA-256");
            // Hex.decode needs an even number of characters. For example, "abc" becomes "0abc",
            // which decodes to the bytes 0x0a 0xbc, so the numeric value is kept.
            if(input.length() % 2 == 1) // 0 pad the Hex string if necessary
                input = '0' + input;
            sha256Digester.update(Hex.decode(input));

            // The digest is always 32 bytes. The method returns null only if SHA-256 is not
            // available.
            output = sha256Digester.digest();
        } catch (NoSuchAlgorithmException err) {
        }

        return output;
    }

    /**
     * Draws 32 bytes from a SecureRandom source, stores the first 16 bytes of the result as
     * the next internal random input and returns the last 16 bytes
     * @param context
     * @return hexadecimal string of 16 bytes (32 hexadecimal characters)
     */
    public static String rotateInternalRandom(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);

        // 32 bytes become 64 hex characters. These are split into two independent 32-character
        // halves, so the stored half never reveals the returned half.
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        String randomHex = Hex.toHexString(randomBytes);

        String nextRandomInput = randomHex.substring(0, 32);
        String rotatedRandom = randomHex.substring(32, 64);

        // stores the next random input into shared preferences
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        // The first half is kept for the next call, and each call overwrites the previous value.
        // apply() writes asynchronously, so a reader in the same process sees the new value at
        // once, but the disk copy may lag.
        sharedPrefEditor.putString("internal_random_input", nextRandomInput);
        sharedPrefEditor.apply();

        return rotatedRandom;
    }

    /**
     * Returns a hexadecimal string of a SHA256-HMACed current UNIX time
     * @param input HMAC key
     * @return hexadecimal HMAC, or an empty string on failure
     */
    protected static String hmacTimestampHex(String input) {
        // The timestamp is the epoch time in milliseconds written as hex, not seconds. An
        // odd-length result is zero-padded so that Hex.decode accepts it.
        String currentMillis = Long.toHexString(System.currentTimeMillis());

        if (currentMillis.length() % 2 == 1) // pad w/ 0 if necessary
            currentMillis = '0' + currentMillis;

        byte[] timestampHex = Hex.decode(currentMillis);
        String hmacHex = "";

        try {
            // The key bytes come from input.getBytes() using the platform default charset, so
            // every party must use the same encoding for the HMAC to match.
            SecretKeySpec secretKeySpec = new SecretKeySpec(input.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");

            mac.init(secretKeySpec);

            // HmacSHA256 yields 32 bytes, which is 64 hex characters. If the algorithm or key
            // fails, the method returns an empty string.
            hmacHex = Hex.toHexString(mac.doFinal(timestampHex));
        } catch (NoSuchAlgorithmException err) {

        } catch (InvalidKeyException err) {

        }

        return hmacHex;
    }

    /**
     * Left-pads each of the two strings with zeros to at least 64 characters. Then joins the two
     * strings sequentially from the argument order.
     * @param xCoordResult first string, e.g. X coordinate of point, left half of concatenated string
     * @param yCoordResult second string, e.g. Y coordinate of point, right half of concatenated string
     * @return concatenation of the two strings in sequential order
     */
    private static String padAndConcat(String xCoordResult, String yCoordResult) {
        // Strings that are already 64 characters or longer are left untouched and never truncated.
        // For example, "abc" becomes 61 zeros followed by "abc".
        while (xCoordResult.length() < 64)
            xCoordResult = '0' + xCoordResult;
        while (yCoordResult.length() < 64)
            yCoordResult = '0' + yCoordResult;

        return xCoordResult + yCoordResult;
    }

    /**
     * Multiplies the curve's base point by the hexadecimal key scalar
     * @param prvKey hexadecimal scalar
     * @return base point multiplication product point on NIST P-256 curve of key scalar
     */
    protected static String multiplyBasePoint(String prvKey) {
        // The curve parameters are rebuilt on every call.
        ECPoint result = new ECCurve.Fp(fieldPrime, curveA, curveB)
                .decodePoint(encodedGenerator
                        .toByteArray())
                .multiply(new BigInteger(prvKey, 16));

        String xCoordResult = result.normalize().getAffineXCoord().toBigInteger().toString(16);
        String yCoordResult = result.normalize().getAffineYCoord().toBigInteger().toString(16);

        return padAndConcat(xCoordResult, yCoordResult);
    }

    /**
     * Remove and return the RSC value associated with the specified key
     * @param context
     * @param keyName key of the entry
     * @return RSC value, or an empty string if none is stored
     */
    protected static String takeRscValue(Context context, String keyName) {
        SharedPreferences sharedPref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        Set<String> defaultSet = new HashSet<>();
        // Entries are stored as "key:value" strings in a single string set.
        Set<String> stringSet = sharedPref.getStringSet("set_rsc", defaultSet);
        String matchedValue = "";

        if (stringSet.isEmpty())
            return matchedValue;

        // The set is copied before any change, because the set returned by getStringSet must not
        // be modified in place.
        String[] stringArray = stringSet.toArray(new String[stringSet.size()]);
        List<String> stringList = new LinkedList<>(Arrays.asList(stringArray));

        if (!stringSet.isEmpty()) {
            for (int index = 0; index < stringList.size(); index++) {
                String[] key_val = stringList.get(index).split(":");

                // Entries that do not split into exactly two parts, such as ones with an extra
                // ':', are never matched. This means keys and values must not contain ':'.
                if (key_val.length == 2 && key_val[0].equals(keyName)) {
                    matchedValue = key_val[1];
                    stringList.remove(index);
                }
            }
        }

        // The set is written back even when nothing matched, so the stored contents are unchanged
        // in that case.
        stringSet = new HashSet<>(stringList);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putStringSet("set_rsc", stringSet);
        sharedPrefEditor.apply();

        return matchedValue;
    }

    /**
     * Remove and return the RSC' value associated with the specified key
     * @param context
     * @param keyName key of the entry
     * @return RSC' value, or an empty string if none is stored
     */
    protected static String takeRscPrimeValue(Context context, String keyName) {
        SharedPreferences sharedPref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        Set<String> defaultSet = new HashSet<>();
        // This uses the same "key:value" layout and copy-before-edit rule as takeRscValue, but on
        // the separate "set_rsc_prime" set.
        Set<String> stringSet = sharedPref.getStringSet("set_rsc_prime", defaultSet);
        String matchedValue = "";

        if (stringSet.isEmpty())
            return matchedValue;

        String[] stringArray = stringSet.toArray(new String[stringSet.size()]);
        List<String> stringList = new LinkedList<>(Arrays.asList(stringArray));

        if (!stringSet.isEmpty()) {
            for (int index = 0; index < stringList.size(); index++) {
                String[] key_val = stringList.get(index).split(":");

                if (key_val.length == 2 && key_val[0].equals(keyName)) {
                    matchedValue = key_val[1];
                    stringList.remove(index);
                }
            }
        }

        stringSet = new HashSet<>(stringList);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putStringSet("set_rsc_prime", stringSet);
        sharedPrefEditor.apply();

        return matchedValue;
    }

    /**
     * Store in shared preferences the specified key-value pair of (key, RSC value)
     * @param context
     * @param keyName key of the entry
     * @param value RSC value
     */
    protected static void putRscValue(Context context, String keyName, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        Set<String> defaultSet = new HashSet<>();
        Set<String> stringSet = sharedPref.getStringSet("set_rsc", defaultSet);
        String[] stringArray = stringSet.toArray(new String[stringSet.size()]);
        List<String> stringList = new LinkedList<>(Arrays.asList(stringArray));

        // When the set is empty, the loop is skipped and the new pair is added in the else branch.
        if (!stringSet.isEmpty()) {
            for (int index = 0; index < stringList.size(); index++) {
                String[] key_val = stringList.get(index).split(":");

                // If an existing key matches, its value is replaced in place and the loop stops.
                // Otherwise the new pair is appended only once the last entry has been checked.
                if (key_val[0].equals(keyName)) {
                    key_val[1] = value;
                    stringList.set(index, key_val[0] + ':' + key_val[1]);
                    break;
                } else if (index == stringList.size() - 1) {
                    stringList.add(keyName + ':' + value);
                }
            }
        } else {
            stringList.add(keyName + ':' + value);
        }

        // Building a HashSet collapses identical strings, so the order of entries is not kept.
        stringSet = new HashSet<>(stringList);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putStringSet("set_rsc", stringSet);
        sharedPrefEditor.apply();
    }

    /**
     * Store in shared preferences the specified key-value pair of (key, RSC' value)
     * @param context
     * @param keyName key of the entry
     * @param value RSC' value
     */
    protected static void putRscPrimeValue(Context context, String keyName, String value) {
        // This mirrors putRscValue on the "set_rsc_prime" set, following the same ':' rule and the
        // same write-back through apply().
        SharedPreferences sharedPref = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        Set<String> defaultSet = new HashSet<>();
        Set<String> stringSet = sharedPref.getStringSet("set_rsc_prime", defaultSet);
        String[] stringArray = stringSet.toArray(new String[stringSet.size()]);
        List<String> stringList = new LinkedList<>(Arrays.asList(stringArray));

        if (!stringSet.isEmpty()) {
            for (int index = 0; index < stringList.size(); index++) {
                String[] key_val = stringList.get(index).split(":");

                if (key_val[0].equals(keyName)) {
                    key_val[1] = value;
                    stringList.set(index, key_val[0] + ':' + key_val[1]);
                    break;
                } else if (index == stringList.size() - 1) {
                    stringList.add(keyName + ':' + value);
                }
            }
        } else {
            stringList.add(keyName + ':' + value);
        }

        stringSet = new HashSet<>(stringList);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putStringSet("set_rsc_prime", stringSet);
        sharedPrefEditor.apply();
    }

}
