package com.obrarel.e_verification_sdk.helper;

import com.obrarel.ekyc110.helper.EncryptionHelper;

/**
 * Encrypts a result with the session keys; the same cipher as the eKYC SDK's EncryptionHelper.
 */
public class CryptoHelper {

    public static String encrypt(String plain, String key, String iv, String padding, String algorithm, String mode) throws Exception {
        return EncryptionHelper.encryptString(plain, key, iv, padding, mode, algorithm);
    }
}
