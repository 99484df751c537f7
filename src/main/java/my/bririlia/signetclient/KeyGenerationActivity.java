/*
 * Handles a registration request sent by another app. onCreate checks the intent action, the
 * caller's certificate, and a CMS-signed payload, which must have five dot-separated fields
 * matching the stored profile and the calling package. It then either submits at once (renewal
 * with a stored password) or shows a password form. submitRegistration builds a CSR through
 * SignetClient, signs a dot-joined text with the password, encrypts it for the caller and keeps
 * the encoded token in returnVal. A follow-up dialog can store the password encrypted under an
 * Android Keystore AES key gated by strong biometrics, and finishWithSuccess hands returnVal back.
 * Light and rotation readings gathered between onResume and onPause feed the seed hash used for
 * the CSR.
 */
package my.bririlia.signetclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import my.bririlia.digitalid.BaseActivity;
import my.bririlia.signet.SignetClient;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Generates the user's key and certificate request for a calling app and
 * optionally stores the password behind biometric authentication.
 */
public class KeyGenerationActivity extends BaseActivity implements SensorEventListener {

	/**
	 * signetPrefs holds the profile values read here ("name", "ic", "password", "renewal");
	 * securePrefs holds the encrypted password, its IV and the lockout time. Both are opened in
	 * onCreate, so nothing that uses them may run earlier.
	 */
	private SharedPreferences signetPrefs, securePrefs;

	static { 
		// Runs once when the class is initialized, adding the Bouncy Castle provider so its
		// algorithms can be found by JCA lookups in this process.
		Security.addProvider(new BouncyCastleProvider());
	}

	private TextView statusView;
	private TextView errorView;
	private EditText passwordInput;
	private EditText confirmInput;
	private TextInputLayout passwordLayout;
	private TextInputLayout confirmLayout;
	private Button submitButton;

	/**
	 * Set in onCreate from the verified CMS message; together with requestID, callingAppCertHash
	 * and signetCert it forms the text signed in submitRegistration.
	 */
	private String version = "";
	/**
	 * Per-caller value from SignetCrypto, later passed to CertUtils.encrypt together with
	 * requestID.
	 */
	private String appPrimeValue = "";
	private String callingAppCertHash = "";
	private String requestID = "";
	private String signetCert = "";
	/**
	 * URL-safe, unpadded Base64 strings taken from signetPrefs; submitRegistration decodes them
	 * before generating the CSR.
	 */
	private String storedName = "";
	private String storedIc = "";

	// Store SensLevel
	private float lightLevel;
	/**
	 * Rotation vector components written by onSensorChanged; they stay 0 until the first event
	 * arrives, and the seed hash then still varies through the current time.
	 */
	private float xAxis;
	private float yAxis;
	private float zAxis;

	/**
	 * Token built by submitRegistration; finishWithSuccess returns it, so it is empty if that
	 * method has not yet succeeded.
	 */
	private String returnVal = "";
	/**
	 * Filled by submitRegistration from the form or from signetPrefs, then reused when the
	 * biometric setup encrypts it.
	 */
	private String password = "";

	/**
	 * Tracks whether each field currently shows plain text; each toggle method flips only its own
	 * flag.
	 */
	private boolean isPasswordVisible = false;
	private boolean isConfirmVisible = false;

	private SensorManager sensorManager;
	private Sensor lightSensor;
	private Sensor rotSensor;

	/**
	 * Becomes true once the Keystore key is known to exist; while false, promptBiometricEncrypt
	 * sends control back to validateBio so the key is checked or created first.
	 */
	private boolean keyGenerated = false;
	/**
	 * Keeps at most one of this activity's custom dialogs open; each dialog clears it from its
	 * button or cancel handler.
	 */
	private boolean isShowing = false;

	/**
	 * Chooses a biometric path. Only when strong biometrics can authenticate does it go on: a
	 * stored IV plus a usable key goes straight to the prompt, otherwise generateKeyAndEncrypt
	 * creates the key first. Without usable biometrics, a recent lockout shows the lockout dialog
	 * and anything else shows the enrollment dialog.
	 */
	private void validateBio() {
		BiometricManager biometricManager = BiometricManager.from(this);
		if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
			try {
				// Local copy of the same "secure_prefs" file as the field, read here by its own
				// lookup.
				SharedPreferences securePrefs = getApplicationContext().getSharedPreferences("secure_prefs", 0);
				String encIV = securePrefs.getString("enc_iv", "");

				// A non-empty enc_iv means an earlier save completed; hasValidKey must also
				// confirm the key, or the stored data cannot be decrypted.
				if (!encIV.equals("") && hasValidKey()) {
					keyGenerated = true;
					promptBiometricEncrypt(this, password);
				} else {
					generateKeyAndEncrypt();
				}
			} catch (Exception e) {
				e.printStackTrace();

				showMessage("Penjanaan kekunci gagal. Sila cuba lagi.", false);
			}
		} else {
			// lockout_time is 0 when none was recorded. Example: lockout at t and now t+45000
			// gives 45000 < 60000, so the lockout dialog; at t+61000 the enrollment dialog is
			// shown.
			long lockoutTime = securePrefs.getLong("lockout_time", 0);
			long currentTime = System.currentTimeMillis();
			if (lockoutTime > 0 && currentTime - lockoutTime < 60000) {
				showLockoutDialog();
			} else {
				showEnrollDialog();
			}
		}
	}

	/**
	 * Encrypts passwordString with the Keystore key "MyDIDKey" after a strong-biometric prompt and
	 * stores the ciphertext and IV. On API 30+ the cipher is initialized first and bound to the
	 * prompt through a CryptoObject. Below that, the prompt runs without one and the cipher is
	 * initialized after success inside the key's 30-second validity window.
	 */
	private void promptBiometricEncrypt(Context context, final String passwordString) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
		if (!keyGenerated) {
			validateBio();
			return;
		}

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		// Android Keystore keys carry no password, hence null.
		final SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);

		final Cipher cipher;
		BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
				new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, final CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						String errMessage = "";

						// Recording the lockout time lets validateBio show the lockout dialog
						// instead of enrollment for the next minute.
						if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
							long currentTime = System.currentTimeMillis();
							securePrefs.edit().putLong("lockout_time", currentTime).apply();

							errMessage = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
						} else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
							// Cancelled by the user, nothing to show
						} else {
							errMessage = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
						}

						if(!errMessage.isEmpty()) {
							showMessage(errMessage, false);
						}
					}

					// A single non-matching attempt leaves the prompt open for another try, so
					// nothing is done here.
					@Override
					public void onAuthenticationFailed() {
					}

					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
						try {
							Cipher cipher;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// Only the cipher returned by this result is authorized for the
								// auth-per-use key created on API 30+.
								cipher = result.getCryptoObject().getCipher();
							} else {
								// Generate a new IV
								cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
										KeyProperties.BLOCK_MODE_CBC + "/" +
										KeyProperties.ENCRYPTION_PADDING_PKCS7);
								// Initializing in ENCRYPT_MODE without parameters lets the
								// provider pick a fresh random IV, read back on the next line.
								cipher.init(Cipher.ENCRYPT_MODE, secretKey);
							}
							// CBC decryption needs this IV, so it is stored next to the
							// ciphertext.
							byte[] iv = cipher.getIV();
							byte[] encryptedData = cipher.doFinal(passwordString.getBytes(StandardCharsets.UTF_8));

							// Store the encrypted password and the IV in SharedPreferences
							SharedPreferences securePrefs = context.getSharedPreferences("secure_prefs", 0);
							// Both values use Base64.DEFAULT, so any reader must decode them with
							// compatible flags.
							securePrefs.edit()
									.putString("enc_pass", Base64.encodeToString(encryptedData, Base64.DEFAULT))
									.putString("enc_iv", Base64.encodeToString(iv, Base64.DEFAULT))
									.apply();

							// The dialog that follows ends the activity with success from its OK
							// button or on cancel.
							showMessage("Tetapan biometrik berjaya diaktifkan", true);

							String errMessage = "Tetapan biometrik berjaya diaktifkan.";
							showErrorDialog(errMessage);
						} catch (Exception e) {
							String errMessage = getString(R.string.sa11);
							showMessage("Ralat biometrik. Sila cuba lagi.", false);
						}
					}
		});

		// The allowed authenticator matches the canAuthenticate check in validateBio; without
		// device credential, BiometricPrompt requires the negative button text.
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle("Simpan Kata Laluan")
				.setDescription("Sila imbas cap jari anda")
				.setNegativeButtonText("Batal")
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
				.build();

		// The transformation must match the CBC block mode and PKCS7 padding set on the key, or
		// init fails.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
					KeyProperties.BLOCK_MODE_CBC + "/" +
					KeyProperties.ENCRYPTION_PADDING_PKCS7);

			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
		} else {
			biometricPrompt.authenticate(promptInfo);
		}
	}

	/**
	 * Makes sure the AES key "MyDIDKey" exists in the Android Keystore for encryption and
	 * decryption, requiring user authentication. On API 30+ an existing key is kept; below that it
	 * is always deleted and regenerated. It then marks the key as present and starts the prompt.
	 */
	private void generateKeyAndEncrypt() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		boolean keyExists = keyStore.containsAlias("MyDIDKey");
		boolean recreateKey = false;
		if (!keyExists) {
			recreateKey = true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			keyStore.deleteEntry("MyDIDKey");
			recreateKey = true;
		}

		if (recreateKey) {
			KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder(
					"MyDIDKey",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setUserAuthenticationRequired(true);

			// Validity 0 means every cipher use needs its own authentication, which is why
			// promptBiometricEncrypt binds a CryptoObject on API 30+. The 30 seconds below that
			// lets the cipher be initialized right after a prompt that has no crypto object.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				keyGenParameterSpecBuilder.setUserAuthenticationValidityDurationSeconds(0);
			} else {
				keyGenParameterSpecBuilder.setUserAuthenticationValidityDurationSeconds(30);
			}

			KeyGenParameterSpec keyGenParameterSpec = keyGenParameterSpecBuilder.build();
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(keyGenParameterSpec);

			keyGenerator.generateKey();
		}

		// Set before prompting so promptBiometricEncrypt does not route back to validateBio.
		keyGenerated = true;

		try {
			promptBiometricEncrypt(this, password);
		} catch (Exception e) {
			String errMessage = getString(R.string.sa11);
			showMessage("Simpan kata laluan gagal. Sila cuba lagi.", false);
		}
	}

	/**
	 * Builds a seed hash from the sensor readings and the current time.
	 */
	private String buildSeedHash() {

		// Example: with all readings 0 and millis 1000 the input is "0.00.00.00.01000". Its
		// 32-byte SHA-256 digest becomes 44 Base64 characters with no line breaks.
		String milisec = Long.toString(System.currentTimeMillis());
		String convStr = Float.toString(lightLevel) + Float.toString(xAxis) + Float.toString(yAxis) + Float.toString(zAxis) + milisec;
		String returnString = "";

		try {
			MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			// Float.toString and Long.toString produce only ASCII, so the default charset does not
			// change the bytes.
			md.update(convStr.getBytes());
			byte[] r = md.digest();
			returnString = Base64.encodeToString(r, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			String errMessage = getString(R.string.sa11);
			// If SHA-256 is unavailable, the bare millisecond string is used as the seed instead.
			return milisec;
		}

		return returnString;
	}

	/**
	 * Returns true only if the alias exists and the key loads, and on API 30+ only if a cipher can
	 * also be initialized with it. An unrecoverable or permanently invalidated key is deleted
	 * along with the stored ciphertext and IV. Any other exception just returns false.
	 */
	private boolean hasValidKey() {
		try {
			final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (keyStore.containsAlias("MyDIDKey")) {
				try {
					SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);
					// On API 30+ this trial init is what surfaces
					// KeyPermanentlyInvalidatedException; the cipher itself is discarded.
					if (secretKey != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.ENCRYPT_MODE, secretKey);
					if (secretKey != null) {
						return true;
					}
				} catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {
					// Key cannot be recovered, remove it
					keyStore.deleteEntry("MyDIDKey");
					// Data encrypted under the deleted key can no longer be decrypted, so it is
					// removed with the key.
					securePrefs.edit()
							.remove("enc_pass")
							.remove("enc_iv")
							.apply();
				}
			}
		} catch (Exception e) {
			// An error occurred
		}
		return false;
	}

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity is started; it launches biometric enrollment.
	 */
	private final ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> handleActivityResult(result));

	/**
	 * Switches the password field between masked and plain text. The icon shows the new state: eye
	 * when visible, blind_eye when hidden. The cursor is then placed after the last character.
	 */
	private void togglePasswordVisibility(View view) {
		if (isPasswordVisible) {
			// If password is visible, hide it
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.blind_eye);
		} else {
			// If password is not visible, show it
			passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			passwordLayout.setEndIconDrawable(R.drawable.eye);
		}

		// Reverse the state
		isPasswordVisible = !isPasswordVisible;

		// Move the cursor to the end of the text
		passwordInput.setSelection(passwordInput.getText().length());
	}

	/**
	 * Same toggle for the confirmation field, using its own isConfirmVisible flag.
	 */
	private void toggleConfirmVisibility(View view) {
		if (isConfirmVisible) {
			// If password is visible, hide it
			confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			confirmLayout.setEndIconDrawable(R.drawable.blind_eye);
		} else {
			// If password is not visible, show it
			confirmInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			confirmLayout.setEndIconDrawable(R.drawable.eye);
		}

		// Reverse the state
		isConfirmVisible = !isConfirmVisible;

		// Move the cursor to the end of the text
		confirmInput.setSelection(confirmInput.getText().length());
	}

	/**
	 * Ends the activity with RESULT_CANCELED, putting the given code string in the "data" extra.
	 */
	private void finishWithError(String error) {

		Intent result = new Intent();
		setResult(RESULT_CANCELED, result);
		result.putExtra("data", error);

		finish();
	}

	/**
	 * Ends with RESULT_OK and returnVal in "data"; it is reached from the success dialog's skip
	 * button or from the dialog shown after the password is stored.
	 */
	private void finishWithSuccess() {

		Intent result = new Intent();
		setResult(RESULT_OK, result);
		result.putExtra("data", returnVal);

		finish();
	}

	/**
	 * Non-cancelable choice shown after the token is ready. Both buttons clear any stored password
	 * data. Enable then starts biometric setup through validateBio, while skip returns the token
	 * at once.
	 */
	private void showSuccessDialog() {
		if (!isShowing) {
			isShowing = true;

			View dialogView = getLayoutInflater().inflate(R.layout.dialog_success_regcomp, null);

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogView);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

			Button enableButton = dialogView.findViewById(R.id.btn_confirm);
			Button skipButton = dialogView.findViewById(R.id.btn_canc_eml);

			enableButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isShowing = false;

					dialog.dismiss();
					// With enc_iv removed, validateBio takes the generateKeyAndEncrypt path, which
					// keeps an existing key on API 30+ and recreates it below that.
					securePrefs.edit()
							.remove("enc_pass")
							.remove("enc_iv")
							.apply();

					validateBio();
				}
			});

			skipButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isShowing = false;

					dialog.dismiss();
					securePrefs.edit()
							.remove("enc_pass")
							.remove("enc_iv")
							.apply();

					finishWithSuccess();
				}
			});
		}
	}

	/**
	 * Only informs the user; dismissing it leaves the activity open.
	 */
	private void showLockoutDialog() {
		if (!isShowing) {
			isShowing = true;

			View dialogView = getLayoutInflater().inflate(R.layout.dialog_biometriclockout, null);

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogView);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

			Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

			confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isShowing = false;

					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Its button opens the system enrollment screen limited to strong biometrics.
	 * handleActivityResult ignores the outcome, so nothing restarts automatically on return.
	 */
	private void showEnrollDialog() {
		if (!isShowing) {
			isShowing = true;

			View dialogView = getLayoutInflater().inflate(R.layout.dialog_biometricenroll, null);

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogView);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

			Button confirmButton = dialogView.findViewById(R.id.btn_confirm);

			confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isShowing = false;

					dialog.dismiss();

					Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
					enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG);
					intentLauncher.launch(enrollIntent);
				}
			});
		}
	}

	/**
	 * Shows errMessage; here it follows a successful biometric save. It is cancelable unless a
	 * renewal is pending, and both cancel and OK finish with success.
	 */
	private void showErrorDialog(String errMessage) {
		if (!isShowing) {
			isShowing = true;

			View dialogView = getLayoutInflater().inflate(R.layout.dialog_error, null);

			TextView textView = dialogView.findViewById(R.id.dialog_message);
			textView.setText(errMessage);

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(dialogView);
			if(signetPrefs.contains("renewal")) {
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
			dialog.setOnCancelListener(d -> {
				isShowing = false;
				finishWithSuccess();
			});

			dialog.show();

			Button okButton = dialogView.findViewById(R.id.btn_ok);

			okButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isShowing = false;

					dialog.dismiss();

					finishWithSuccess();
				}
			});
		}
	}

	/**
	 * Does nothing while errorView is null, which holds on the renewal path where setContentView
	 * never runs. ok selects green text, otherwise red.
	 */
	private void showMessage(String text, boolean ok) {
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(text);

			int resId;
			if (ok) {
				resId = R.color.primary_green;
			} else {
				resId = R.color.red_error_dark;
			}
			errorView.setTextColor(getResources().getColor(resId));
		}
	}

	/**
	 * Runs in a fixed order: nonce, seed, password, CSR, text to sign, signature, encryption,
	 * token, dialog. Each failure finishes with its own code: 409 for the CSR, 410 from
	 * signPayload, 427 for encryption or encoding.
	 */
	public void submitRegistration() {
		String encryptedStr;

		String deviceId = TokenUtils.getNonce(this);

		String seedHash = buildSeedHash();

		if (passwordInput != null) {
			// The form path; the renewal path has no form and uses the saved password instead.
			password = passwordInput.getText().toString();
		} else {
			password = signetPrefs.getString("password", "");
		}

		// Generate the certificate signing request
		String finalCsr;
		try {
			// Name and IC are stored as URL-safe, unpadded Base64 and decoded back to text for the
			// CSR.
			byte[] nameBytes = Base64.decode(storedName, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] icBytes = Base64.decode(storedIc, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

			final String unnamedCSR = SignetClient.genCSR(KeyGenerationActivity.this, new String(nameBytes), new String(icBytes), password, seedHash, deviceId);
			finalCsr = CertUtils.formatCsr(unnamedCSR);
		} catch (Exception e) {

			String errMessage = getString(R.string.sa11);
			String errDetail = getString(R.string.sa10) + " " + 409;
			finishWithError(Integer.toString(409));
			return;
		}

		// Five dot-joined fields: version, caller cert hash, request ID, URL-safe Base64 of the
		// signer certificate, and the formatted CSR.
		String textToSign = version + "." + callingAppCertHash + "." + requestID + "." + Base64.encodeToString(signetCert.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + finalCsr;
		String signature = signPayload(textToSign, password, deviceId);
		// signPayload has already finished the activity with code 410 when it returns null, so
		// only an early return is needed.
		if (signature == null) {
			return;
		}
		// Outgoing value: URL-safe Base64 of the signed text, a dot, then the signature.
		String cmsLurusValue = Base64.encodeToString(textToSign.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + signature;

		try {

			encryptedStr = CertUtils.encrypt(cmsLurusValue.getBytes(), appPrimeValue, requestID);

			String messageType = "1";
			String appVersion = "1";
			returnVal = TokenUtils.encodeToken(this, appVersion, messageType, requestID, encryptedStr);

			// The token is only held in returnVal; the caller receives it after the user chooses
			// in this dialog.
			showSuccessDialog();

		} catch (Exception e) {

			String errMessage = getString(R.string.sa11);
			String errDetail = getString(R.string.sa10) + " " + 427;
			finishWithError(Integer.toString(427));
		}
	}

	/**
	 * Signs the SHA-256 digest of the given text with the user's key.
	 */
	protected String signPayload(String text, String password, String deviceId) {
		try {
			// The signature covers the 32-byte SHA-256 digest of the text, not the text itself;
			// SignetClient.signDataAsn1 receives the digest with the password and device id.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digestBytes = text.getBytes();
			md.update(digestBytes);
			byte[] hash = md.digest();
			byte[] signedData = SignetClient.signDataAsn1(this, hash, password, true, deviceId, false);
			return Base64.encodeToString(signedData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (Exception e) {
			// On failure the activity finishes with code 410 and null is returned, which the
			// caller checks.
			String errMessage = getString(R.string.sa11);
			String errDetail = getString(R.string.sa10) + " " + 410;
			finishWithError(Integer.toString(410));
		}

		return null;
	}

	/**
	 * Back ends the request with code 419, the same result as the cancel button, instead of the
	 * default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String errMessage = getString(R.string.sa10) + " " + 419;
			finishWithError(Integer.toString(419));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Light events update lightLevel, and rotation vector events update the three axis values. Any
	 * other sensor type finishes with code 418, though onResume registers only these two.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor; // which sensor?
		// Handle Light Sensor updates
		if (sensor.getType() == Sensor.TYPE_LIGHT) {
			lightLevel = event.values[0];
		} else if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			// Handle Rotation Vector Sensor updates
			xAxis = event.values[0];
			yAxis = event.values[1];
			zAxis = event.values[2];
		} else {
			String errMessage = getString(R.string.sa10) + " " + 418;
			finishWithError(Integer.toString(418));
		} // else

	} // onSensorChanged

	@Override
	public void onAccuracyChanged(Sensor sensor, int acc) {
		// Nothing to see here. Move along!
	}

	/**
	 * Validates the request step by step. Each failed check finishes with its own code and
	 * returns, so later steps never run on a finishing activity. A valid request either submits at
	 * once (renewal with a saved password) or builds the password form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		signetPrefs = getSharedPreferences("SignetClient_Pref", 0);
		securePrefs = getSharedPreferences("secure_prefs", 0);

		// Get an instance of Sensor Manager
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Setup Light Sensor
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		rotSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		SignetClient.writePackagePath(this, this);

		getFilesDir();

		// Only the registration action is accepted
		Intent mainIntent = getIntent();
		// The action must match exactly; any other value ends with 402.
		if (!"signetclient.intent.action.EXECUTE_REG".equals(mainIntent.getAction())) {
			String errMessage = getString(R.string.sa10) + " " + 402;
			finishWithError(Integer.toString(402));
			return;
		}

		// Get Caller package name
		String callingPkg = getCallingPackage();

		// getCallingPackage is non-null only when the activity was started for a result; it is
		// used both in the caller check and to look up per-caller values.
		String payload = mainIntent.getStringExtra("data");

		String calleeCertificate = mainIntent.getStringExtra("appcert");

		CallerVerifier callerVerifier = new CallerVerifier(this);

		// A failed certificate check is tolerated only when the caller is this app's own package;
		// otherwise the result is 403.
		if (!callerVerifier.verify(calleeCertificate, callingPkg, "app_trustedca.pem")) {
			if(!"my.bririlia.signetclient".equals(callingPkg)) {
				String errMessage = getString(R.string.sa10) + " " + 403;
				finishWithError(Integer.toString(403));
				return;
			}
		}

		// Whitespace is stripped before URL-safe decoding, then the CMS is verified against the
		// bundled trust-anchor asset.
		CMS_Output cmsData = SignetClient.verifyCMS(this, Base64.decode(payload.replaceAll("\\s+", ""), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), CertUtils.readAsset(this, "signetclient_trustedca.pem"));

		// Empty signed data means verification failed, and the status from CMS_Output is returned
		// as the error code.
		if (cmsData.signedData == null || cmsData.signedData.length == 0) {
			String errMessage = getString(R.string.sa10) + " " + cmsData.status;
			finishWithError(Integer.toString(cmsData.status));
			return;
		}

		String messageFromCMS = new String(cmsData.signedData);

		String wrapSignet = new String(cmsData.signerCert);
		wrapSignet = CertUtils.wrapCert(wrapSignet);

		// The wrapped signer certificate later goes, Base64-encoded, into the text signed in
		// submitRegistration.
		signetCert = wrapSignet;

		// Expected format: version.requestID.appCertHash.name.encodedPackage
		String[] cmsParts = messageFromCMS.split("\\.");
		// split drops trailing empty strings, so "a.b.c.d." yields four parts and is rejected with
		// 401 like any count other than five.
		if (cmsParts.length != 5) {
			String errMessage = getString(R.string.sa10) + " " + 401;
			finishWithError(Integer.toString(401));
			return;
		}
		version = cmsParts[0];
		requestID = cmsParts[1];
		String appCertHash = cmsParts[2];
		String requestorName = cmsParts[3];
		String requestorPkg = cmsParts[4];

		// These per-caller values are used later: the prime value keys the reply encryption, and
		// the hash is compared below and signed.
		appPrimeValue = SignetCrypto.takeRscPrimeValue(this, callingPkg);
		callingAppCertHash = SignetCrypto.takeRscValue(this, callingPkg);

		// Compare the requestor's name and package with the stored profile
		storedName = signetPrefs.getString("name", "");
		storedIc = signetPrefs.getString("ic", "");

		String encodedPkgStr = Base64.encodeToString(callingPkg.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

		// The name is compared as stored; the package must equal the URL-safe, unpadded Base64 of
		// the calling package. Either mismatch ends with 428.
		if (!requestorName.equals(storedName) || !requestorPkg.equals(encodedPkgStr)) {
			finishWithError(Integer.toString(428));
			return;
		}

		// Compared after trimming both sides, so surrounding whitespace does not cause a 406.
		if (!appCertHash.trim().equals(callingAppCertHash.trim())) {
			String errMessage = getString(R.string.sa10) + " " + 406;
			finishWithError(Integer.toString(406));
			return;
		}

		// A renewal with a saved password skips the UI entirely; the view fields stay null, which
		// showMessage tolerates.
		if (signetPrefs.contains("renewal") && signetPrefs.contains("password")) {
			submitRegistration();

			return;
		}

		// Setup UI
		setContentView(R.layout.activity_keygenerate);

		passwordInput = findViewById(R.id.et_pass);
		confirmInput = findViewById(R.id.et_confirm);
		statusView = findViewById(R.id.status_text);
		submitButton = findViewById(R.id.btn_pass_sub);
		// Stays disabled until validatePasswords accepts the input.
		submitButton.setEnabled(false);
		passwordLayout = findViewById(R.id.passwordLayout);
		confirmLayout = findViewById(R.id.confirmLayout);
		errorView = findViewById(R.id.errorView);

		passwordLayout.setEndIconOnClickListener(this::togglePasswordVisibility);
		confirmLayout.setEndIconOnClickListener(this::toggleConfirmVisibility);

		// Every edit in either field re-runs validatePasswords, so the button state always follows
		// the current text.
		passwordInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validatePasswords();
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		confirmInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validatePasswords();
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// onTextChanged runs before afterTextChanged, so this neutral hint is shown only
				// until validatePasswords replaces it.
				statusView.setTextColor(getResources().getColor(android.R.color.black));
				statusView.setText(R.string.kga15);
			}
		});

	}

	/**
	 * Triggered when user click on submit button.
	 */
	public void triggerSubmit(View view) {
		// view may be null; the keyboard is hidden only when a view is given.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		submitRegistration();
	}

	/**
	 * Triggered when user click on cancel button.
	 */
	public void cancel(View view) {
		// Same code as the back key, so the caller sees one result for any user cancel.
		finishWithError(Integer.toString(419));
	}


	/**
	 * Enables submit only for a password of at least 8 characters with an identical, non-empty
	 * confirmation. Example: "abcdefgh"/"abcdefgh" enables it, "abcdefg" shows kga10, and
	 * "abcdefgh"/"abcdefgi" shows kga11.
	 */
	public void validatePasswords() {

		if(passwordInput.getText().length() >= 8) {
			// In this branch the password is non-empty, so only an empty confirmation field
			// reaches this case.
			if ("".equals(passwordInput.getText().toString()) || "".equals(confirmInput.getText().toString())) {
				submitButton.setEnabled(false);
				statusView.setTextColor(getResources().getColor(android.R.color.white));
				statusView.setText("");
			} else if (passwordInput.getText().toString().equals(confirmInput.getText().toString())) {

				submitButton
						.setEnabled(true);
				statusView.setText("");
			} else {

				submitButton.setEnabled(false);
				statusView.setTextColor(getResources().getColor(R.color.red_error));
				statusView.setText(R.string.kga11);
			}
		} else {
			submitButton.setEnabled(false);
			statusView.setTextColor(getResources().getColor(R.color.red_error));
			statusView.setText(R.string.kga10);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops sensor updates while in the background; onResume registers them again.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Receives the enrollment screen's result and ignores it.
	 */
	private static void handleActivityResult(ActivityResult result) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both sensors report at normal rate while resumed, keeping the seed inputs current for
		// submitRegistration.
		sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, rotSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
}
