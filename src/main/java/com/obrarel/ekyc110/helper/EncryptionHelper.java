package com.obrarel.ekyc110.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a flow's result with the keys of the encrypted session (ObraRelApp.getEncryption*).
 * The key and iv arrive Base64-encoded; the result is the Base64 of the cipher text.
 */
public class EncryptionHelper {

    public static String encryptString(String plainText, String key, String iv, String padding, String mode,
                                       String algorithm) throws Exception {
        // PKCS#7 padding of a 16-byte block cipher is what the JCE calls PKCS5Padding.
        String jcePadding = "PKCS7Padding".equalsIgnoreCase(padding) ? "PKCS5Padding" : padding;
        Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + jcePadding);
        SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), algorithm);
        if ("ECB".equalsIgnoreCase(mode)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        } else if ("GCM".equalsIgnoreCase(mode)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        }
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
