/*
 * Stores the user's sign-in password encrypted under an AES key in the AndroidKeyStore that only
 * strong biometrics can unlock, and can remove that stored copy again. The submit button calls
 * execute, which calls verifyAndSave. verifyAndSave checks the typed password against the stored
 * client certificate, then calls enableBiometric or disableBiometric depending on
 * hasSavedPassword. If the key is not ready yet, the requested action is parked in pendingAction,
 * and checkBiometricState and createBiometricKey create the key and resume it. The ciphertext and
 * IV live as Base64 under "enc_pass" and "enc_iv" in "secure_prefs", next to a "lockout_time"
 * stamp. On API 30 and up the cipher travels through a BiometricPrompt.CryptoObject; below that it
 * is built after the prompt succeeds.
 */
package my.bririlia.digitalid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.AppResourceIds;
import my.bririlia.signetclient.ColorIds;
import my.bririlia.signetclient.DrawableIds;
import my.bririlia.signetclient.LayoutIds;
import my.bririlia.signetclient.ViewIds;

/**
 * Every BiometricPrompt callback runs on the main executor, so the flags and views below are only
 * touched from the UI thread.
 */
public class SavePasswordActivity extends BaseActivity {
    /**
     * Lets only one of the lockout, enroll and info dialogs be open at a time. The dialog buttons,
     * the info dialog's cancel listener, openDrawer and closeDrawer set it back to false.
     */
    private Boolean dialogShowing = false;
    /**
     * keyReady becomes true once checkBiometricState or createBiometricKey finds the keystore key
     * usable. lockedOut follows a biometric lockout and keeps the submit button disabled through
     * showStatus and validatePassword until a prompt succeeds.
     */
    private boolean keyReady, lockedOut, passwordVisible = false;
    private Handler mainHandler;
    /**
     * pendingAction is "save", "biometric" or "". It names the action createBiometricKey resumes
     * once the key exists.
     */
    private String pendingAction = "", sessionId, decryptedPassword = "";
    /**
     * Decides which way verifyAndSave toggles: true means a ciphertext is stored, so the next
     * verified submit disables biometrics instead of enabling them.
     */
    private boolean hasSavedPassword = false;
    /**
     * signetPrefs holds the enrolled identity (Base64 "name", "ic", "uuid" and "clientCert").
     * securePrefs holds the encrypted password, its IV and the lockout time.
     */
    private SharedPreferences signetPrefs, securePrefs;
    private ActivityHelper helper;
    private TextView messageView, validationText;
    private DrawerLayout drawerLayout;
    private EditText passwordField;
    private TextInputLayout passwordLayout;
    private Button submitButton;
    /**
     * Each toast is kept in a field so onDestroy can cancel any that is still on screen.
     */
    private Toast disableErrorToast, resetToast, executeErrorToast, pendingToast, keyGenErrorToast, saveErrorToast,
            biometricSetupToast, enableSuccessToast, enableErrorToast;

    /**
     * Registered as a field initialiser because result launchers have to be registered before the
     * activity reaches the started state. The result goes to onEnrollResult.
     */
    private final ActivityResultLauncher<Intent> enrollLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEnrollResult(result));

    /**
     * Shows a biometric prompt and, on success, decrypts the stored password into the password
     * field. If the key is not ready, it records "biometric" and defers to checkBiometricState,
     * whose key creation calls back into this method.
     */
    private void authenticateBiometric(Activity activity, Context applicationContext) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        if (!keyReady) {
            pendingAction = "biometric";
            // Passing true lets a device without usable biometrics show the lockout or enroll
            // dialog rather than fail silently.
            checkBiometricState(true);
        } else {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Retrieve the secret key using the key alias
            SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);

            // Both values were written by enableBiometric with Base64.DEFAULT, and they are
            // decoded the same way below. The IV must be the one produced when this ciphertext was
            // encrypted, or CBC decryption gives the wrong bytes.
            String enc_iv = securePrefs.getString("enc_iv", "");
            String enc_pass = securePrefs.getString("enc_pass", "");

            // Retrieve the encrypted data and IV
            byte[] encryptedPassword = Base64.decode(enc_pass, Base64.DEFAULT);
            byte[] iv = Base64.decode(enc_iv, Base64.DEFAULT);

            //Creates an instance of IvParameterSpec using the user's IV
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            // The callback reads secretKey, ivParameterSpec and encryptedPassword captured here,
            // so the prefs are read once per prompt, not again on success.
            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(applicationContext),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            String errorMessage = "";
                            // A user cancel or the "Batal" button leaves errorMessage empty, so
                            // the status line is not changed.
                            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                errorMessage = "";
                            } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                // Too many failed attempts
                                long lockoutTime = System.currentTimeMillis();
                                // The timestamp is saved so a later checkBiometricState(true) can
                                // show the lockout dialog for the next 60 seconds when biometrics
                                // are unavailable.
                                securePrefs.edit()
                                        .putLong("lockout_time", lockoutTime)
                                        .apply();
                                // Setting lockedOut makes showStatus below keep the button
                                // disabled, and validatePassword cannot re-enable it either.
                                lockedOut = true;

                                // Disable the button
                                submitButton.setEnabled(false);

                                errorMessage = "Pengesahan biometrik tidak dapat diteruskan. " +
                                        "(Terlalu banyak percubaan biometrik gagal. " +
                                        "Cuba lagi kemudian.)";
                            }
                            else {
                                errorMessage = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                            }

                            // Only non-empty messages reach showStatus, so a plain cancel does not
                            // re-enable the button through it.
                            if(!errorMessage.isEmpty()) {
                                showStatus(errorMessage, false);
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            try {
                                Cipher cipher;
                                // On API 30 and up the cipher was initialised before the prompt
                                // and authorised by it through the CryptoObject. Below that, the
                                // key grants a 30-second window after authentication, so a cipher
                                // initialised here can still use it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    cipher = result.getCryptoObject().getCipher();
                                } else {
                                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                                }

                                //Decrypt the password with the user's original IV
                                byte[] password = cipher.doFinal(encryptedPassword);
                                // The plaintext is put in the field and kept in the
                                // decryptedPassword member; the local variable shadows that
                                // member, hence the qualified assignment below.
                                String decryptedPassword = new String(password, StandardCharsets.UTF_8);
                                passwordField.setText(decryptedPassword);
                                SavePasswordActivity.this.decryptedPassword = decryptedPassword;
                                enableSuccessToast = Toast.makeText(getApplicationContext(), "Biometrik berjaya diakses", Toast.LENGTH_SHORT);
                                enableSuccessToast.show();
                                lockedOut = false;

                            } catch (UserNotAuthenticatedException userNotAuthenticatedException) {
                                // The key refused use because the user was not authenticated for
                                // it. The message differs only by API level.
                                String errorMessage;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // API level is 30 or higher
                                    errorMessage = "Ralat biometrik. Sila cuba lagi.";
                                } else {
                                    // API level is lower than 30
                                    errorMessage = "Biometrik tidak dapat diaktifkan untuk peranti Android 10 ke bawah.";
                                }
                                showStatus(errorMessage, false);
                                userNotAuthenticatedException.printStackTrace();
                            } catch (BadPaddingException | IllegalBlockSizeException e) {
                                //Remove the previously saved password
                                SharedPreferences.Editor editor = securePrefs.edit();
                                // A padding or block-size failure means the stored ciphertext
                                // cannot be decrypted with the current key. The pair is dropped,
                                // and the button returns to the enable label so the user can save
                                // again.
                                editor.remove("enc_pass");
                                editor.remove("enc_iv");
                                editor.apply();
                                hasSavedPassword = false;
                                submitButton.setText(AppResourceIds.ENABLE_BIOMETRIC_LABEL);
                            } catch (Exception e) {
                                // Any other failure, such as a null CryptoObject or a cipher
                                // error, shows a toast and leaves the stored data alone.
                                enableErrorToast = Toast.makeText(getApplicationContext(), "Ralat Biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
                                enableErrorToast.show();
                                e.printStackTrace();
                            }
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Kebenaran untuk akses kata laluan")
                            .setDescription("Sila imbas cap jari anda")
                            .setNegativeButtonText("Batal")
                            .build();

            // On API 30 and up the decrypt cipher is initialised with the stored IV before the
            // prompt. The key's zero-second validity means it can only be used through this
            // CryptoObject.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            } else {
                biometricPrompt.authenticate(promptInfo);
            }
        }
    }

    /**
     * Decides whether the keystore key can be used. init is true when a user action triggered the
     * check, and only then are dialogs shown when biometrics are unavailable.
     */
    private void checkBiometricState(boolean init) {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Only BIOMETRIC_STRONG counts, matching the authenticators allowed when the password is
        // saved.
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            try {
                String enc_iv = securePrefs.getString("enc_iv", "");
                String enc_pass = securePrefs.getString("enc_pass", "");
                boolean hasKey = hasValidKey();

                // The key counts as ready only if an IV is stored and the key passes hasValidKey.
                // For example, on first use enc_iv is "", so createBiometricKey runs even if a key
                // alias already exists.
                if(!enc_iv.equals("") && hasKey) {
                    keyReady = true;
                } else {
                    createBiometricKey();
                }
            } catch (Exception e) {
                // Any keystore or key-generation failure leaves keyReady false, so the next submit
                // tries again.
                e.printStackTrace();
                keyGenErrorToast = Toast.makeText(SavePasswordActivity.this, "Penjanaan kekunci biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
                keyGenErrorToast.show();
            }
        } else {
            if(init) {
                //Check if too many failed biometric attempts
                long lockoutTime = securePrefs.getLong("lockout_time", 0);
                long currentTime = System.currentTimeMillis();

                //lockoutTime is 60 seconds
                boolean lockoutExpired = ((currentTime - lockoutTime) >= 60000);

                if (lockoutTime > 0 && !lockoutExpired) {
                    showLockoutDialog();
                } else {
                    // Any other reason biometrics are unavailable, such as no enrolled
                    // fingerprint, leads to the enroll dialog, which opens the system enrollment
                    // screen.
                    showEnrollDialog();
                }
            }
        }
    }

    /**
     * Only passes through to the superclass; enrollment results come back through enrollLauncher
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the typed password against the enrolled certificate before any biometric change is
     * allowed, so enabling and disabling both need the correct password. If the key is not ready,
     * it records "save" and lets createBiometricKey resume this call.
     */
    private void verifyAndSave(Context context, String password) {
        if (!keyReady) {
            pendingAction = "save";
            checkBiometricState(true);
        } else {
            String storedName = signetPrefs.getString("name", "");
            String storedIc = signetPrefs.getString("ic", "");
            String storedUuid = signetPrefs.getString("uuid", "");
            // The name and IC are stored as URL-safe Base64 without padding or line wraps. They
            // are turned back into text with the platform's default charset.
            String name = new String(Base64.decode(storedName, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            String ic = new String(Base64.decode(storedIc, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            //Get public key
            String clientCertString = signetPrefs.getString("clientCert", "");
            // The certificate body is re-wrapped into 64-character lines, each ending in "\n", so
            // the END marker follows directly on its own line and forms a PEM block.
            String finalCert = formatCertificate(clientCertString, 64);
            String fullVerificationCert = "-----BEGIN CERTIFICATE-----\n" + finalCert + "-----END CERTIFICATE-----";

            // Verify password
            int matched = SignetClient.matchCertificate(this, fullVerificationCert, name, ic, password, storedUuid, false);
            // Only a return value of 1 is treated as a match; every other value falls through to
            // the wrong-password error.
            if (matched == 1) {
                try {
                    // A stored password means this verified submit removes it; otherwise the
                    // current field text is encrypted and saved.
                    if (hasSavedPassword) {
                        disableBiometric(this);
                    } else {
                        enableBiometric(this, passwordField.getText().toString());
                    }
                } catch (Exception e) {
                    biometricSetupToast = Toast.makeText(SavePasswordActivity.this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
                    biometricSetupToast.show();
                }
            } else {
                // The error stays until the user types, when onTextChanged clears it. The cursor
                // is moved to the end so typing continues after the existing text.
                passwordLayout.setError("Kata laluan salah");
                passwordField.requestFocus();
                passwordField.setSelection(passwordField.getText().length());
            }
        }
    }

    //Creates the AES key in the Android keystore if needed, then resumes the pending action
    private void createBiometricKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // Initialize KeyStore
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
        keyStore.load(null);

        Boolean keyGenerationAction = false;

        // A missing alias always leads to generation. Below API 30 an existing key is also deleted
        // and replaced, so any ciphertext saved under the old key can no longer be decrypted with
        // the new one.
        if (!keyStore.containsAlias("MyDIDKey")) {
            keyGenerationAction = true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            keyStore.deleteEntry("MyDIDKey");
            keyGenerationAction = true;
        }

        if (keyGenerationAction) {
            // The key does AES/CBC/PKCS7 encryption and decryption, and it can only be used after
            // user authentication.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("MyDIDKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true);

            //0 requires authentication for every use of the key
            builder.setUserAuthenticationValidityDurationSeconds(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0 : 30);

            // A validity of 0 on API 30 and up ties each use to a CryptoObject prompt. The 30
            // seconds below that give the cipher built after a successful prompt a window to run.
            KeyGenParameterSpec keyGenParams = builder.build();
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParams);
            keyGenerator.generateKey();
        }

        // Set even when an existing key was kept, so the resumed call below takes its key-ready
        // branch instead of coming back here.
        keyReady = true;
        // Resumes the action recorded before the key existed; both targets are found through their
        // own pendingAction assignments.
        if (pendingAction.equals("save")) {
            try {
                verifyAndSave(SavePasswordActivity.this, passwordField.getText().toString());
            } catch (Exception e) {
                saveErrorToast = Toast.makeText(SavePasswordActivity.this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
                saveErrorToast.show();
            }
        } else if (pendingAction.equals("biometric")) {
            try {
                authenticateBiometric(this, getApplicationContext());
            } catch (Exception e) {
                biometricSetupToast = Toast.makeText(SavePasswordActivity.this, "Penjanaan biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
                biometricSetupToast.show();
            }
        }
        // Cleared after the resumed action so a later key creation does not replay it.
        pendingAction = "";
    }

    /**
     * Reports whether the "MyDIDKey" alias exists and yields a usable key. An unrecoverable or
     * permanently invalidated key is deleted here, along with the ciphertext stored under it.
     */
    private boolean hasValidKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("MyDIDKey")) {
                try {
                    SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);
                    // On API 30 and up, a trial encrypt init makes an invalidated key throw here
                    // rather than later during a prompt.
                    if (secretKey != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.ENCRYPT_MODE, secretKey);
                    return secretKey != null;
                } catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {
                    //Key is invalid, remove it and clear the saved password
                    keyStore.deleteEntry("MyDIDKey");
                    // Without the key the stored ciphertext can never be decrypted, so it is
                    // removed and the button goes back to the enable label.
                    SharedPreferences.Editor editor = securePrefs.edit();
                    editor.remove("enc_pass");
                    editor.remove("enc_iv");
                    editor.apply();
                    hasSavedPassword = false;
                    submitButton.setText(AppResourceIds.ENABLE_BIOMETRIC_LABEL);
                }
            }
        } catch (Exception e) {
            // Any other keystore failure counts as no valid key, which sends checkBiometricState
            // to createBiometricKey.
            return false;
        }
        return false;
    }

    /**
     * Switches the password field between masked and plain text and swaps the end icon to match.
     * passwordVisible records which state is current.
     */
    private void togglePasswordVisibility(View view) {
        if (passwordVisible) {
            //Hide password
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(DrawableIds.ic_visibility);
        } else {
            //Show password
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(DrawableIds.ic_visibility_off);
        }

        //Toggle the password visibility state.
        passwordVisible = !passwordVisible;
        //Move the cursor to the end of the text.
        passwordField.setSelection(passwordField.getText().length());
    }

    /**
     * Shows a biometric prompt and, on success, encrypts the given password with the keystore key.
     * It then stores the ciphertext and IV as Base64 in securePrefs and flips the UI to the
     * disable state.
     */
    private void enableBiometric(Context applicationContext, String password) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);

        BiometricPrompt biometricPrompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        String errorMessage = "";
                        // Unlike the decrypt prompt, a cancel here, including a system cancel,
                        // shows the enable-failed message so the user knows nothing was saved.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED) {
                            errorMessage = getString(AppResourceIds.ENABLE_FAILED_MESSAGE);
                        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            // Too many failed attempts
                            long lockoutTime = System.currentTimeMillis();
                            securePrefs.edit()
                                    .putLong("lockout_time", lockoutTime)
                                    .apply();
                            lockedOut = true;

                            // Disable the button
                            submitButton.setEnabled(false);

                            errorMessage = "Pengesahan biometrik tidak dapat diteruskan. " +
                                    "(Terlalu banyak percubaan biometrik gagal. " +
                                    "Cuba lagi kemudian.)";
                        }
                        else {
                            errorMessage = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                        }

                        showStatus(errorMessage, false);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        try {
                            Cipher cipher;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                cipher = result.getCryptoObject().getCipher();
                            } else {
                                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                // Below API 30 the encrypt cipher is built only now, inside the
                                // key's 30-second authentication window. The keystore picks a
                                // fresh IV for each encrypt init.
                                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                            }

                            // The IV has to be read from the same cipher that encrypts, because
                            // decryption in authenticateBiometric needs exactly this IV.
                            byte[] iv = cipher.getIV();
                            byte[] encryptedPassword = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
                            SharedPreferences.Editor editor = securePrefs.edit();
                            // Base64.DEFAULT here matches the decoding in authenticateBiometric
                            // and disableBiometric.
                            editor.putString("enc_pass", Base64.encodeToString(encryptedPassword, Base64.DEFAULT));
                            editor.putString("enc_iv", Base64.encodeToString(iv, Base64.DEFAULT));
                            editor.apply();
                            // Clearing the field also runs validatePassword through the text
                            // watcher. The explicit disable makes sure the button stays off until
                            // the info dialog closes the activity.
                            passwordField.setText("");
                            submitButton.setEnabled(false);
                            hasSavedPassword = true;
                            lockedOut = false;
                            submitButton.setText(AppResourceIds.DISABLE_BIOMETRIC_LABEL);
                            // The OK button of this dialog finishes the activity.
                            showInfoDialog("Tetapan biometrik berjaya diaktifkan");
                        } catch (Exception e) {
                            showStatus(getString(AppResourceIds.ENABLE_FAILED_MESSAGE), false);
                        }
                    }
                });

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Simpan Kata Laluan")
                        .setDescription("Sila imbas cap jari anda")
                        .setNegativeButtonText("Batal")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build();

        // On API 30 and up the encrypt cipher is initialised before the prompt and only becomes
        // usable through this CryptoObject's authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } else {
            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; only its dismiss button closes it and resets
     * dialogShowing. Nothing else happens when it closes.
     */
    private void showLockoutDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            View popup = getLayoutInflater().inflate(LayoutIds.LAYOUT_LOCKOUT, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(popup);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Button dismissButton = popup.findViewById(ViewIds.DISMISS_BUTTON);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; its button closes it and opens the system biometric
     * enrollment screen, limited to strong authenticators.
     */
    private void showEnrollDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            View popup = getLayoutInflater().inflate(LayoutIds.LAYOUT_ENROLL, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(popup);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Button dismissButton = popup.findViewById(ViewIds.DISMISS_BUTTON);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                    Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    enrollLauncher.launch(enrollIntent);
                }
            });
        }
    }

    /**
     * Shows a result message whose OK button closes the dialog and finishes the activity.
     */
    private void showInfoDialog(String infoMessage) {
        if (!dialogShowing) {
            dialogShowing = true;
            View popup = getLayoutInflater().inflate(LayoutIds.LAYOUT_INFO, null);
            TextView messageText = popup.findViewById(ViewIds.INFO_MESSAGE);
            messageText.setText(infoMessage);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(popup);

            // When a "renewal" entry exists, the dialog can only be left through OK, which
            // finishes the activity. Otherwise back or an outside tap cancels it, and the listener
            // below only resets dialogShowing.
            if(signetPrefs.contains("renewal")) {
                //Renewal
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.setOnCancelListener(d -> dialogShowing = false);

            dialog.show();

            Button okButton = popup.findViewById(ViewIds.OK_BUTTON);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Shows a message in the status line in the success or error colour. The submit button is
     * re-enabled here unless lockedOut is set.
     */
    private void showStatus(String message, boolean success) {
        if (lockedOut) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        int color = success ? ColorIds.COLOR_STATUS_SUCCESS : ColorIds.COLOR_STATUS_ERROR;
        messageView.setTextColor(getResources().getColor(color));
    }

    /**
     * Derives hasSavedPassword and the button label again from the stored "enc_pass" each time the
     * activity comes back to the foreground, so verifyAndSave toggles in the direction the prefs
     * show.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(securePrefs.getString("enc_pass", "") == "") {
            hasSavedPassword = false;
            submitButton.setText(AppResourceIds.ENABLE_BIOMETRIC_LABEL);
        } else {
            hasSavedPassword = true;
            submitButton.setText(AppResourceIds.DISABLE_BIOMETRIC_LABEL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The views must be looked up before the listeners below are attached and before
        // checkBiometricState runs, because both use them.
        setContentView(LayoutIds.LAYOUT_SAVE_PASSWORD);
        int scrimColor = getColor(ColorIds.COLOR_SCRIM);
        drawerLayout = findViewById(ViewIds.DRAWER_LAYOUT);
        drawerLayout.setScrimColor(scrimColor);
        helper = new ActivityHelper(this);
        mainHandler = new Handler(Looper.getMainLooper());
        signetPrefs = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        securePrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE);
        sessionId = UUID.randomUUID().toString();
        messageView = findViewById(ViewIds.MESSAGE_VIEW);
        passwordField = findViewById(ViewIds.PASSWORD_FIELD);
        validationText = findViewById(ViewIds.VALIDATION_TEXT);
        submitButton = findViewById(ViewIds.SUBMIT_BUTTON);
        // Starts disabled; validatePassword turns it on once at least 8 characters are typed.
        submitButton.setEnabled(false);

        passwordLayout = findViewById(ViewIds.PASSWORD_LAYOUT);
        passwordLayout.setEndIconOnClickListener(this::togglePasswordVisibility);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Removes the "Kata laluan salah" error as soon as the user edits the text.
                passwordLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validatePassword();
            }
        });

        // A check with init false may create the key but never shows dialogs. pendingAction is
        // still "" here, so no action is resumed.
        checkBiometricState(false);

        // Sets the button label and hasSavedPassword from the stored ciphertext before the first
        // user action.
        if(securePrefs.getString("enc_pass", "") == "") {
            hasSavedPassword = false;
            submitButton.setText(AppResourceIds.ENABLE_BIOMETRIC_LABEL);
        } else {
            hasSavedPassword = true;
            submitButton.setText(AppResourceIds.DISABLE_BIOMETRIC_LABEL);
        }
    }

    /**
     * Cancels every toast this activity created so none stays on screen after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (disableErrorToast != null) {
            disableErrorToast.cancel();
        }
        if (resetToast != null) {
            resetToast.cancel();
        }
        if (executeErrorToast != null) {
            executeErrorToast.cancel();
        }
        if (pendingToast != null) {
            pendingToast.cancel();
        }
        if (keyGenErrorToast != null) {
            keyGenErrorToast.cancel();
        }
        if (saveErrorToast != null) {
            saveErrorToast.cancel();
        }
        if (biometricSetupToast != null) {
            biometricSetupToast.cancel();
        }
        if (enableSuccessToast != null) {
            enableSuccessToast.cancel();
        }
        if (enableErrorToast != null) {
            enableErrorToast.cancel();
        }
        super.onDestroy();
    }

    /**
     * The enrollment result is not used. The next submit finds keyReady false and calls
     * checkBiometricState(true), which sees the new enrollment itself.
     */
    private static void onEnrollResult(ActivityResult activityResult) {
    }

    /**
     * Trims the input and cuts it into lineLength-sized chunks, each followed by "\n". For
     * example, 150 characters with lineLength 64 give lines of 64, 64 and 22 characters. An empty
     * string gives "".
     */
    private String formatCertificate(String rawCertificate, int lineLength) {
        String trimmedCert = rawCertificate.trim();
        StringBuilder formattedCert = new StringBuilder();
        for (int i = 0; i < trimmedCert.length(); i += lineLength) {
            formattedCert.append(trimmedCert, i, Math.min(trimmedCert.length(), i + lineLength));
            formattedCert.append("\n");
        }
        return formattedCert.toString();
    }

    // Method to disable biometric authentication
    public void disableBiometric(Context context) {
        // Asks for a biometric prompt and, on success, removes the stored ciphertext and IV; the
        // keystore key itself is kept. Any set-up failure is reported as a toast.
        try {
            // Get the AndroidKeyStore instance
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);

            // Retrieve the IV from secure prefs
            String iv = securePrefs.getString("enc_iv", "");

            // Decode IV from Base64
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(context),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            String errorMessage = "";
                            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                // A user cancel shows the disable-failed message, and the stored
                                // password stays in place.
                                errorMessage = getString(AppResourceIds.DISABLE_FAILED_MESSAGE);
                            } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                                // Too many failed attempts
                                long lockoutTime = System.currentTimeMillis();
                                securePrefs.edit()
                                        .putLong("lockout_time", lockoutTime)
                                        .apply();
                                // The button is not disabled directly here; showStatus below
                                // disables it because lockedOut is now true.
                                lockedOut = true;

                                errorMessage = "Pengesahan biometrik tidak dapat diteruskan. " +
                                        "(Terlalu banyak percubaan biometrik gagal. " +
                                        "Cuba lagi kemudian.)";
                            } else {
                                errorMessage = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                            }
                            showStatus(errorMessage, false);
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            // Remove saved credentials from SharedPreferences
                            SharedPreferences.Editor editor = securePrefs.edit();
                            // Success alone is enough to remove the data; no cipher from the
                            // result is used.
                            editor.remove("enc_pass");
                            editor.remove("enc_iv");
                            editor.apply();

                            // Clears the field and disables the button, so a new password must be
                            // typed before biometrics can be enabled again.
                            passwordField.setText("");
                            submitButton.setEnabled(false);
                            hasSavedPassword = false;
                            lockedOut = false;
                            submitButton.setText(AppResourceIds.ENABLE_BIOMETRIC_LABEL);
                            showInfoDialog("Tetapan biometrik berjaya dinyahaktifkan");
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Kebenaran untuk nyahaktifkan biometrik")
                            .setDescription("Sila imbas cap jari anda")
                            .setNegativeButtonText("Batal")
                            .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // On API 30 and up an encrypt cipher is attached only so the prompt is bound to
                // the keystore key; its output is never used.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            } else {
                biometricPrompt.authenticate(promptInfo);
            }
        } catch (Exception e) {
            // Any keystore, key or cipher failure before the prompt opens ends here.
            disableErrorToast = Toast.makeText(getApplicationContext(), "Ralat biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
            disableErrorToast.show();
        }
    }

    /**
     * Click handler for the submit button. It hides the soft keyboard when a view is passed, then
     * runs verifyAndSave with the current field text.
     */
    public void execute(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try {
            verifyAndSave(SavePasswordActivity.this, passwordField.getText().toString());
        } catch (Exception e) {
            executeErrorToast = Toast.makeText(SavePasswordActivity.this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
            executeErrorToast.show();
        }
    }

    /**
     * Closes the screen without changing any stored data.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * Resets dialogShowing along with closing the drawer; the drawer is closed only if it is open.
     */
    public void closeDrawer(View view) {
        dialogShowing = false;
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Removes the stored ciphertext and IV and confirms with a toast; the keystore key and the
     * lockout time are left alone.
     */
    public void devReset(View view) {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.remove("enc_pass");
        editor.remove("enc_iv");
        editor.apply();
        resetToast = Toast.makeText(SavePasswordActivity.this, "Kata laluan berjaya dibuang", Toast.LENGTH_SHORT);
        resetToast.show();
    }

    /**
     * Resets dialogShowing and opens the drawer from the start edge.
     */
    public void openDrawer(View view) {
        dialogShowing = false;
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Runs after every edit of the password field. Fewer than 8 characters disables submit and
     * shows the too-short text. For example, 7 characters disable the button, and the 8th enables
     * it unless lockedOut is set.
     */
    public void validatePassword() {
        if(passwordField.getText().length() < 8) {
            submitButton.setEnabled(false);
            validationText.setTextColor(getResources().getColor(ColorIds.colorError));
            validationText.setText(AppResourceIds.PASSWORD_TOO_SHORT);
        } else {
            if ("".equals(passwordField.getText().toString())) {
                submitButton.setEnabled(false);
                validationText.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                // The button is enabled only while no lockout is recorded, so a lockout outlasts
                // any typing until a later prompt succeeds.
                submitButton.setEnabled(!lockedOut);
            }
            validationText.setText("");
        }
    }
}
