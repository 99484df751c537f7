/*
 * Handles a signing or authentication request that another app sends by intent. onCreate checks
 * the caller's certificate, the registration state and the action, verifies the CMS-signed "data"
 * payload against a bundled CA, and matches its five fields against the calling package, the
 * stored name and a value derived from the caller. Proxy hash requests are signed at once; other
 * actions show a password screen, which a biometric prompt can fill by decrypting a stored
 * password, and execute then runs file signing, hash signing or auth submission. Fields filled in
 * onCreate are read by every signing method, so those methods depend on onCreate having passed all
 * its checks.
 */
package my.bririlia.signetclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import my.bririlia.digitalid.BaseActivity;
import my.bririlia.signet.SignetClient;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ExecutionRequest extends BaseActivity {

  /**
   * Registers the SpongyCastle provider once, when the class loads, so JCE lookups in this process
   * can find it.
   */
  static
{
    Security.addProvider(new BouncyCastleProvider());
}

  /**
   * These start as empty strings. onCreate overwrites the token fields from the verified payload,
   * filePath and fileName only for EXECUTE_DIGSIGN, and hashText only for the two hash actions.
   */
  private String tokenHeader = "", appKey = "", appId = "", signerSubject = "", certHash = "", filePath = "", fileName = "", hashText = "";
  /**
   * Set only by verifyHash, and accepted only at exactly 32 bytes; it stays null for non-hash
   * actions.
   */
  private byte[] hashBytes;
  /**
   * uri is the document that SignTask reads and signedUri is where it writes the token; both are
   * set only for EXECUTE_DIGSIGN.
   */
  private Uri uri, signedUri;
  private ImageView iconView;
  private FrameLayout iconContainer;
  private EditText passwordField;
  private Button submitButton, renewButton;
  private TextInputLayout passwordLayout;
  private TextView messageView;
  /**
   * prefs supplies "clientCert", "proxyCert", "name" and "renewal"; securePrefs holds enc_iv,
   * enc_pass and lockout_time.
   */
  private SharedPreferences prefs, securePrefs;
  private boolean passwordVisible = false;
  /**
   * Kept so that execute can read the action after onCreate has returned.
   */
  private Intent intent;


  /**
   * Loads the "MyDIDKey" AES key from the Android keystore, plus the Base64 IV and encrypted
   * password from "secure_prefs", then shows a strong-biometric prompt. On success the password is
   * decrypted with AES/CBC/PKCS7Padding, placed in the field, and execute(null) runs as if submit
   * were pressed. Keystore and cipher setup errors are thrown to setupBiometric.
   */
  private void authenticateBiometric(Activity activity, Context appContext)

      throws IOException, 
      InvalidAlgorithmParameterException, 
      InvalidKeyException, 
      KeyStoreException, 
      NoSuchAlgorithmException, 
      UnrecoverableKeyException, 
      CertificateException, 
      NoSuchPaddingException
{
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded before its entries can be read.
    keyStore.load(null);
    SecretKey secretKey = (SecretKey)keyStore.getKey("MyDIDKey", null);
    byte[] ivBytes = Base64.decode(appContext.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        .getString("enc_iv", ""), Base64.DEFAULT);
    byte[] encryptedPasswordBytes = Base64.decode(appContext.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        .getString("enc_pass", ""), Base64.DEFAULT);
    IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
    
    // The callbacks run on the main executor, so they can update views directly.
    BiometricPrompt biometricPrompt = new BiometricPrompt(this, 
        ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback()
        
        {

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString)

              
        {

            super.onAuthenticationError(errorCode, errString);
            String resultMessage;
            switch (errorCode)
            

            { 
            // A lockout records the current time under "lockout_time" in securePrefs, next to the
            // error message.
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                resultMessage = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";
                long lockoutStartTime = System.currentTimeMillis();
                securePrefs.edit().putLong("lockout_time", lockoutStartTime).apply();
                break;
              // A cancel or the "Batal" button leaves the message empty, so nothing is shown and
              // the password can still be typed.
              case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
              case BiometricPrompt.ERROR_USER_CANCELED:
                resultMessage = "";
                break;
              // Any other error shows its numeric code inside the message.
              default:
                resultMessage = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
            }
            if (!resultMessage.isEmpty())
                showMessage(resultMessage, false);
        }

          // Single failed attempts are ignored; the prompt stays open until success or an error
          // such as lockout.
          @Override
          public void onAuthenticationFailed()

        {
        }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)

        {
            String failureMessage = "Ralat biometrik. Sila cuba lagi.";
            try
            {
                
                Cipher cipher;
                // On API 30 and above, the cipher was initialised before the prompt and bound
                // through the CryptoObject, so the authenticated cipher is taken from the result.
                // Below API 30, a new cipher is initialised here with the same key and IV.
                boolean deviceIsAndroid11OrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                if (deviceIsAndroid11OrHigher)
                {
                    cipher = result.getCryptoObject().getCipher();
                } else
                {
                    
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
                }
                byte[] decryptedPasswordBytes = cipher.doFinal(encryptedPasswordBytes);
                String decryptedPassword = new String(decryptedPasswordBytes, StandardCharsets.UTF_8);
                passwordField.setText(decryptedPassword);
                // Passing null skips hiding the keyboard. For file signing the work continues in
                // SignTask, so the success message appears before signing ends.
                ExecutionRequest.this.execute(null);
                showMessage("Pengesahan biometrik berjaya", true);
                return;
            }
            catch (BadPaddingException | IllegalBlockSizeException exception)
            {
                
                // The stored ciphertext does not decrypt with this key, so enc_pass and enc_iv are
                // removed. setupBiometric then returns early on later starts because enc_iv is
                // missing. No message is shown here.
                securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();
            
            }
            catch (UserNotAuthenticatedException e)
            {
              // Below API 30, the generic failure text is swapped for one about Android 10 and
              // earlier devices.
              if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) failureMessage = "Biometrik tidak dapat diaktifkan untuk peranti Android 10 ke bawah.";
              showMessage(failureMessage, false);
              e.printStackTrace();
            }
            catch (Exception e)
                
            {
              showMessage(failureMessage, false);
              e.printStackTrace();

             }
        
          }
        });
    
    // Only BIOMETRIC_STRONG is allowed, which a CryptoObject prompt requires. Without device
    // credentials a negative button text must be set.
    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Pengesahan untuk akses kata laluan")
        .setDescription("Sila imbas cap jari anda untuk mengakses kata laluan").setNegativeButtonText("Batal").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build();
    
    // On API 30 and above, the decrypt cipher is created now and wrapped in the CryptoObject, so
    // the prompt unlocks it for onAuthenticationSucceeded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    } 
    else 
    {
        biometricPrompt.authenticate(promptInfo);
    }
}

  /**
   * Picks the transformation and end icon from the current flag before flipping it. Example: when
   * the flag is false the text becomes plain and the hidden icon is shown. The cursor is then
   * moved back to the end of the text.
   */
  private void togglePasswordVisibility(View view)
  {
    passwordField.setTransformationMethod(
        this.passwordVisible ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
    passwordLayout.setEndIconDrawable(this.passwordVisible ? IconIds.visibleIcon : IconIds.hiddenIcon);
    passwordVisible = !passwordVisible;
    this.passwordField.setSelection(passwordField.getText().length());
  }

  /**
   * Wraps the CMS bytes into a signature token with appKey and appId, then encodes it with "1" and
   * signType. The callers pass "9" for hash and proxy signing and "5" for auth. The result is
   * RESULT_OK with the token in "data"; any exception returns code 427 instead.
   */
  protected void returnSignature(byte[] rawSignature, String signType)
  {
    try
    {
      String signatureToken = CertUtils.buildSignatureToken(rawSignature, this.appKey, this.appId);
      String tokenResponse = TokenUtils.encodeToken(this, "1", signType, this.appId, signatureToken);
      Intent returnIntent = new Intent();
      this.setResult(RESULT_OK, returnIntent);
      returnIntent.putExtra("data", tokenResponse);
      this.finish();
    }
    catch (Exception e)
    {
      finishWithResult(Integer.toString(427));
    }
  }

  /**
   * Finds the index of certType in the type-name array and takes the resource at the same index of
   * the icon array.
   */
  private void showIconFor(String certType)
  {
    TypedArray iconList = this.getResources().obtainTypedArray(IconLists.certIcons);
    String[] iconNames = this.getResources().getStringArray(IconLists.certTypes);
    // the icon array is parallel to the certificate type names
    int iconResId = -1;
    int iconIndex = 0;

    for (String type : iconNames)
    {
      if (certType.equals(type))
      {
        iconResId = iconList.getResourceId(iconIndex, -1);
        break;
      }
      iconIndex++;
    }
    // Covers both an unmatched type (still -1) and a missing resource (the -1 default); in those
    // cases the icon views are not made visible.
    if (iconResId > 0)
    {
      this.iconContainer.setVisibility(View.VISIBLE);
      this.iconView.setVisibility(View.VISIBLE);
      this.iconView.setImageResource(iconResId);
    }
    // A TypedArray must be recycled after use, whichever branch was taken.
    iconList.recycle();
  }

  /**
   * Called by the TextWatcher after each edit, including setText from the biometric path. Submit
   * is enabled only while the field holds text.
   */
  public void updateSubmitState()
  {
    boolean isEmpty = "".equals(this.passwordField.getText().toString());
    this.submitButton.setEnabled(!isEmpty);
  }

  /**
   * Runs from the submit button and from biometric success (with a null view). EXECUTE_DIGSIGN
   * starts SignTask, EXECUTE_DIGSIGN_HASH signs synchronously and maps a RuntimeException to 410,
   * and AUTH or SUBMITCERT submit. EXECUTE_PROXYSIGN_HASH has no branch because onCreate signs it
   * directly.
   */
  public void execute(View view)
  {
    if (view != null)
    {
      ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    String action = intent.getAction();
    if ("signetclient.intent.action.EXECUTE_DIGSIGN".equals(action))
    {
      new SignTask(this).execute();
    }
    else if ("signetclient.intent.action.EXECUTE_DIGSIGN_HASH".equals(action))
    {
      try { signHashRequest(); } catch (RuntimeException e) { finishWithResult(Integer.toString(410)); }
    }
    else if ("signetclient.intent.action.EXECUTE_AUTH".equals(action)
        || "signetclient.intent.action.EXECUTE_SUBMITCERT".equals(action))
    {
      this.submitAuthRequest();
    }
  }

  /**
   * Token-decodes hashText, then Base64-decodes it, and accepts only a 32-byte result. Null, the
   * literal "null" or an empty string return false, and onCreate answers 401. A decoding exception
   * finishes with 407 here and returns false.
   */
  private boolean verifyHash()
  {
    try
    {
      if (hashText != null && !hashText.contentEquals("null") && !hashText.isEmpty())
      {
        hashText = TokenUtils.decode(hashText);
        hashBytes = Base64.decode(hashText, Base64.NO_WRAP);
        return hashBytes.length == 32;
      }
    }
    catch (Exception e)
    {
      finishWithResult(Integer.toString(407));
    }
    return false;
  }

  /**
   * Signs in two stages. First the 32-byte hash is signed with the typed password. Then a
   * five-part dot string is built from the header, certHash, appId, the Base64url signer subject
   * and the Base64url inner signature, and that string is CMS-signed with the client certificate.
   * The result is returned as type "9".
   */
  private void signHashRequest()
  {
    String nonce = TokenUtils.getNonce(this);
    byte[] signedBytes = SignetClient.signDataAsn1(this, this.hashBytes,
        this.passwordField.getText().toString(), true, nonce, false);
    // Base64url text never contains '.', so the dots stay unambiguous separators. Example: with
    // header "h", hash "c" and id "a", the string starts "h.c.a." followed by the two encoded
    // parts.
    String dataToSign = (this.tokenHeader + "." + this.certHash + "." + this.appId + "." +
        Base64.encodeToString(this.signerSubject.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." +
        Base64.encodeToString(signedBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    String clientCert = this.prefs.getString("clientCert", "");
    // The stored certificate body is split into 64-character lines and wrapped in BEGIN/END
    // CERTIFICATE markers to form PEM text.
    byte[] detachedCms = SignetClient.signCMS(this, dataToSign.getBytes(), this.passwordField.getText().toString(),
        "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitLines(clientCert, 64) +
            "-----END CERTIFICATE-----",
        null, nonce, false);
    returnSignature(detachedCms, "9");
  }

  /**
   * Has the same layout as signHashRequest but passes no password and sets the last flag to true.
   * The proxy certificate goes where the other methods put the client certificate, and the client
   * certificate goes in the next argument, which they leave null. It runs from onCreate with no
   * screen shown.
   */
  private void signProxyRequest()
  {
    String nonce = TokenUtils.getNonce(this);
    byte[] signedBytes = SignetClient.signDataAsn1(this, this.hashBytes,
        null, true, nonce, true);
    String dataToSign = (this.tokenHeader + "." + this.certHash + "." + this.appId + "." +
        Base64.encodeToString(this.signerSubject.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." +
        Base64.encodeToString(signedBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    String clientCert = this.prefs.getString("clientCert", "");
    String proxyCert = this.prefs.getString("proxyCert", "");
    byte[] detachedCms = SignetClient.signCMS(this, dataToSign.getBytes(), null,
        "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitLines(proxyCert, 64) +
            "-----END CERTIFICATE-----",
        "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitLines(clientCert, 64) +
            "-----END CERTIFICATE-----",
        nonce, true);
    returnSignature(detachedCms, "9");
  }

  private void submitAuthRequest()
  {
    // The fifth part is the Base64url of the fixed text "1000" rather than an inner signature, so
    // only the outer CMS uses the password.
    String dataToSign = (this.tokenHeader + "." + this.certHash + "." + this.appId + "." +
        Base64.encodeToString(this.signerSubject.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + Base64.encodeToString("1000".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    String clientCert = this.prefs.getString("clientCert", "");
    String nonce = TokenUtils.getNonce(this);
    byte[] detachedCms = SignetClient.signCMS(this, dataToSign.getBytes(), this.passwordField.getText().toString(),
        "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitLines(clientCert, 64) +
            "-----END CERTIFICATE-----",
        null, nonce, false);
    this.returnSignature(detachedCms, "5");
  }

  /**
   * Continues only when strong biometrics are available and securePrefs holds a non-empty enc_iv.
   * It then opens the prompt right away if the key is usable. Failures only show a message, so
   * typing the password still works.
   */
  private void setupBiometric() {
    int canAuthenticate = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    if (canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS) {
      return;
    }

    try {
      // Mode 0 is MODE_PRIVATE, and this is the same file that securePrefs reads.
      String encIv = getApplicationContext()
          .getSharedPreferences("secure_prefs", 0)
          .getString("enc_iv", "");

      if (encIv.equals("")) {
        return;
      }

      if (hasBiometricKey()) {
        try {
          authenticateBiometric(this, getApplicationContext());
        } catch (Exception e) {
          showMessage("Pengaktifan biometrik gagal. Sila cuba lagi.", false);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      showMessage("Penjanaan kekunci biometric gagal. Sila cuba lagi.", false);
    }
  }

  /**
   * Returns true only when "MyDIDKey" exists and loads. On API 30 and above, a trial encrypt init
   * also runs, and it throws KeyPermanentlyInvalidatedException when the keystore has invalidated
   * the key. Any other exception returns false silently.
   */
  private boolean hasBiometricKey() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      if (keyStore.containsAlias("MyDIDKey")) {
        try {
          SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);
          if (key != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.ENCRYPT_MODE, key);
          if (key != null) {
            return true;
          }
        } catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {
          // An unusable key is deleted together with its ciphertext, so a password that can no
          // longer be decrypted is not offered again.
          keyStore.deleteEntry("MyDIDKey");
          securePrefs.edit()
              .remove("enc_pass")
              .remove("enc_iv")
              .apply();
        }
      }
    } catch (Exception e) {}

    return false;
  }

  private void showMessage(String message, boolean success) {
    // messageView is null before setContentView, for example on the proxy path, so messages are
    // dropped there.
    if (this.messageView != null) {
      this.messageView.setVisibility(View.VISIBLE);
      this.messageView.setText(message);
      int colorResId = success ? ColorIds.colorSuccess : ColorIds.colorError;
      this.messageView.setTextColor(getResources().getColor(colorResId));
    }
  }

  /**
   * Sends RESULT_CANCELED with the numeric code string in "data". finish does not stop the calling
   * method, so every caller in onCreate returns right after this.
   */
  private void finishWithResult(String errorVal) {
    Intent resultIntent = new Intent();
    setResult(RESULT_CANCELED, resultIntent);
    resultIntent.putExtra("data", errorVal);
    finish();
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    SignetClient.writePackagePath(this, this);
    getFilesDir();
    String callingPackage = getCallingPackage();
    this.intent = this.getIntent();
    String action = intent.getAction();
    String callerCert = this.intent.getStringExtra("appcert");
    String base64Payload = this.intent.getStringExtra("data");
    CMS_Output verificationResult;
    String requestorName, responseData;
    // Only a recognised action clears this flag; any other action gets 402.
    boolean securityError = true;
    CallerVerifier verifier = new CallerVerifier(this);
    // The caller certificate is checked against the bundled app_trustedca.pem; this app's own
    // package is let through even when that check fails.
    boolean certificateVerified = verifier.verify(callerCert, callingPackage, "app_trustedca.pem");
    if (!certificateVerified && !"my.bririlia.signetclient".equals(callingPackage))
    {
      finishWithResult(Integer.toString(403));
      return;
    }
    if (SignetClient.getStatus() != SignetClient.STATUS_REGISTERED)
    {
      finishWithResult(Integer.toString(425));
      return;
    }
    this.prefs = this.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
    this.securePrefs = this.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
    if ("signetclient.intent.action.EXECUTE_DIGSIGN".equals(action))
    {
      this.filePath = this.intent.getStringExtra("filepath");
      this.fileName = this.intent.getStringExtra("filename");
      String uriString = this.intent.getStringExtra("uri");
      String signedUriString = this.intent.getStringExtra("signedUri");
      this.uri = Uri.parse(uriString);
      this.signedUri = Uri.parse(signedUriString);
      securityError = false;
    }
    else if (!"signetclient.intent.action.EXECUTE_DIGSIGN_HASH".equals(action)
        && !"signetclient.intent.action.EXECUTE_PROXYSIGN_HASH".equals(action))
    {
      if ("signetclient.intent.action.EXECUTE_SUBMITCERT".equals(action)
          || "signetclient.intent.action.EXECUTE_AUTH".equals(action))
      {
        securityError = false;
      }
    }
    else
    {
      securityError = false;
      this.hashText = this.intent.getStringExtra("hash");
      if (!this.verifyHash())
      {
        responseData = Integer.toString(401);
        finishWithResult(responseData);
        return;
      }
    }

    if (securityError)
    {
      responseData = Integer.toString(402);
      finishWithResult(responseData);
      return;
    }

    // Whitespace such as inserted line breaks is stripped first, because the payload is decoded as
    // unwrapped Base64url. A decoding error is not caught here.
    byte[] decodedBytes = Base64.decode(base64Payload.replaceAll("\\s+", ""), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    byte[] trustedCa = CertUtils.readAsset(this, "signetclient_trustedca.pem");
    verificationResult = SignetClient.verifyCMS(this, decodedBytes, trustedCa);
    // Empty signed data means verification failed, and its status code is returned as the result.
    if (verificationResult.signedData == null || verificationResult.signedData.length == 0)
    {
      responseData = Integer.toString(verificationResult.status);
      finishWithResult(responseData);
      return;
    }

    String tokenPayload = new String(verificationResult.signedData);
    // The subject of the payload's signer certificate is later embedded, Base64url-encoded, in
    // every signed string.
    this.signerSubject = CertUtils.getSubject(new String(verificationResult.signerCert));

    // the payload is five dot-separated parts
    String[] tokenParts = tokenPayload.split("\\.");
    if (tokenParts.length != 5)
    {
      responseData = Integer.toString(401);
      finishWithResult(responseData);
      return;
    }
    // The field order is header, app id, certificate hash, requestor name and the Base64url
    // calling package.
    this.tokenHeader = tokenParts[0];
    this.appId = tokenParts[1];
    String appCertHash = tokenParts[2];
    requestorName = tokenParts[3];
    String requestorPkg = tokenParts[4];

    // Both values are derived from the calling package; certHash must equal the payload's third
    // field after trimming, otherwise the result is 406.
    this.appKey = SignetCrypto.takeRscPrimeValue(this, callingPackage);
    this.certHash = SignetCrypto.takeRscValue(this, callingPackage);

    // The fourth field must equal the stored "name", and the fifth must equal the calling
    // package's name in unpadded Base64url; a mismatch returns 428.
    if (!requestorName.equals(this.prefs.getString("name", "")) || !requestorPkg.equals(Base64.encodeToString(callingPackage.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)))
    {
      String errorResponse = Integer.toString(428);
      finishWithResult(errorResponse);
      return;
    }

    if (!appCertHash.trim().equals(this.certHash.trim()))
    {
      responseData = Integer.toString(406);
      finishWithResult(responseData);
      return;
    }
    // Proxy signing needs no password, so it returns a result without loading any layout.
    if ("signetclient.intent.action.EXECUTE_PROXYSIGN_HASH".equals(action))
    {
      signProxyRequest();
    }
    else
    {
      setContentView(LayoutIds.executionRequest);
      String certType = CertUtils.getCertType(this.prefs.getString("clientCert", ""));
      iconView = this.findViewById(ViewIds.iconView);
      iconContainer = findViewById(ViewIds.iconContainer);
      showIconFor(certType);

      submitButton = this.findViewById(ViewIds.submitButton);
      // Stays disabled until the TextWatcher sees text in the field.
      submitButton.setEnabled(false);
      passwordField = this.findViewById(ViewIds.passwordField);
      passwordLayout = this.findViewById(ViewIds.passwordLayout);
      renewButton = findViewById(ViewIds.renewButton);
      messageView = findViewById(ViewIds.messageView);

      if (this.prefs.contains("renewal"))
      {
        this.renewButton.setVisibility(View.GONE);
      }

      passwordLayout.setEndIconOnClickListener((view) -> togglePasswordVisibility(view));
      passwordField.addTextChangedListener(new TextWatcher()
      {
        public void afterTextChanged(Editable s)
        {
          updateSubmitState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
      });

      if (this.prefs.contains("renewal"))
      {
        this.renewButton.setVisibility(View.GONE);
      }
      // Runs last because the prompt callbacks write to passwordField and messageView, which must
      // already be found.
      setupBiometric();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent ev)
  {
    // Back returns code 419 rather than a bare finish, so the caller always receives a result;
    // cancel sends the same code.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      finishWithResult(Integer.toString(419));
      return true;
    }
    return super.onKeyDown(keyCode, ev);
  }

  public void cancel(View view)
  {
    finishWithResult(Integer.toString(419));
  }

  /**
   * Reads the password on the UI thread and then, in the background, reads the whole document,
   * CMS-signs it and places the Base64url CMS as the fifth dot part. That string is signed again,
   * encoded as a type "7" token and written to signedUri. Errors finish with 421 or 427.
   */
  private class SignTask extends AsyncTask<String, Void, String>
  {
    private final Context context;
    private ProgressBar progressBar;
    private String password;

    private SignTask(Context c)
    {
      this.context = c;
    }

    protected void onPreExecute()
    {
      this.progressBar = findViewById(ViewIds.progressBar);
      this.progressBar.setVisibility(View.VISIBLE);
      // The password is captured here because views must not be touched from doInBackground.
      password = passwordField.getText().toString();
    }

    protected String doInBackground(String... params)
    {
      boolean dataStreamError = false;
      String encodedCmsData = "";

      ByteArrayOutputStream buffer = null;
      byte[] rawCmsData = null;

      // The stream is closed by try-with-resources. Data is copied in chunks of up to 1024 bytes;
      // for example, a 2500-byte file might arrive as 1024, 1024 and 452 bytes before read returns
      // -1. The whole file is kept in memory.
      try (InputStream tempInputStream = getContentResolver().openInputStream(uri))
      {
        buffer = new ByteArrayOutputStream();
        byte[] fileByteArray = new byte[1024];
        int checkLength;
        while ((checkLength = tempInputStream.read(fileByteArray)) != -1)
        {
          buffer.write(fileByteArray, 0, checkLength);
        }
        fileByteArray = buffer.toByteArray();
        rawCmsData = signCms(fileByteArray, password);
        encodedCmsData = Base64.encodeToString(rawCmsData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      }
      catch (IOException e)
      {
        dataStreamError = true;
      }
      String fileResult = null;
      
      if (!dataStreamError)
      {
        // Uses the same five-part layout as the hash path, with the document's CMS as the fifth
        // part.
        String dataToSign = (tokenHeader + "." + certHash + "." + appId + "." +
          Base64.encodeToString(signerSubject.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + encodedCmsData);
        try
        {
          String signature = CertUtils.buildSignatureToken(signCms(dataToSign.getBytes("UTF-8"), password), appKey, appId);
          String returnToken = TokenUtils.encodeToken(context, "1", "7", appId, signature);
          writeToUri(returnToken);
        }
        catch (Exception e)
        {
          // Any failure in signing, encoding or writing that escapes writeToUri finishes with 427.
          finishWithResult(Integer.toString(427));
        }
      }
      else finishWithResult(Integer.toString(421));

      return fileResult;
    }

    /**
     * Opens signedUri in "rw" mode through the content resolver and writes the token bytes; both
     * the descriptor and the stream are closed automatically.
     */
    private void writeToUri(String dataToStore)

    {
      try (ParcelFileDescriptor pfd = getContentResolver().
        openFileDescriptor(signedUri, "rw")) 
      {
        try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
          fileOutputStream.write(dataToStore.getBytes(), 0, dataToStore.length());
        }
      } 
      catch (IOException ioException) 
      {
        finishWithResult(Integer.toString(421));
    }

}

    /**
     * Signs with the PEM-wrapped client certificate and a nonce fetched on each call, so the
     * document CMS and the outer CMS each request their own nonce.
     */
    private byte[] signCms(byte[] data, String password)

    {
        String clientCert = prefs.getString("clientCert", "");
        String nonce = TokenUtils.getNonce(getApplicationContext());
        return SignetClient.signCMS(context, data,
            password, "-----BEGIN CERTIFICATE-----\n" + CertUtils.splitLines(clientCert, 64) + "-----END CERTIFICATE-----",
            null, nonce, false);
    }

@Override
    protected void onPostExecute(String result)
    {
      // When doInBackground has already finished with an error code, this skips overwriting that
      // result with RESULT_OK.
      if (!isFinishing()) onResultReady(result);
    }

    /**
     * Returns the path built from filePath and fileName; for example, "/docs" and "a.pdf" give
     * "/docs/a.pdf". The result argument is not read.
     */
    protected void onResultReady(String result)
    {
      progressBar.setVisibility(View.INVISIBLE);
      Intent returnIntent = new Intent();
      setResult(RESULT_OK, returnIntent);
      returnIntent.putExtra("data", filePath + "/" + fileName);
      finish();
    }

}
}
