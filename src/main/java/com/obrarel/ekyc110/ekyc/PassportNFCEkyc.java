/*
 * Runs a passport eKYC flow in three steps: camera OCR of the passport page, an NFC chip read, and
 * face liveness and matching. onCreate shows a terms dialog, or asks for camera permission first,
 * and then starts the OCR activity. The OCR result supplies the document number and dates that
 * form the chip access key, and it starts a scan timeout. Tag intents arrive through foreground
 * dispatch set up in onResume, and ReadTask reads the chip off the UI thread before
 * updatePassportNFCInfo sends the data to the eKYC service and opens the face activity. The shared
 * result field gathers each step's JSON in order; the face step merges it into one object,
 * optionally encrypts it, and returns it.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.StyleResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.EncryptionHelper;
import com.obrarel.ekyc110.helper.LanguageHelper;
import com.obrarel.ekyc110.nfc.DateUtil;
import com.obrarel.ekyc110.nfc.Image;
import com.obrarel.ekyc110.nfc.ImageUtil;
import com.obrarel.ekyc110.nfc.PassportNFCRecord;
import com.obrarel.ekyc110.nfc.PassportNFCResponse;
import com.obrarel.ekyc110.nfc.SecurityObjectVerifier;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.iso19794.FingerImageInfo;
import org.jmrtd.lds.iso19794.FingerInfo;

public class PassportNFCEkyc extends BaseActivity {
  /**
   * Request codes that tell the OCR and face results apart in onActivityResult, and the code that
   * onRequestPermissionsResult matches.
   */
  private static final int ACTIVITY_FACE_SCANNING = 2;
  private static final int ACTIVITY_OCR_CAPTURE_PASSPORT = 3;
  private static final int PERMISSION_TAG = 100;
  View passportNfcLayout;
  private VideoView videoView;
  private boolean activateActiveLiveness;
  private String cameraFacing;
  private boolean isExportFace;
  CountDownTimer timer;
  NfcAdapter adapter;
  /**
   * Document number and the two dates are filled only from a successful OCR result and together
   * make the BACKey; a tag tapped before they are set shows a snackbar and is ignored.
   */
  String passportNumber;
  String dateOfExpiry;
  String dateOfBirth;
  Button btNextButton;
  Context mContext;
  Activity mActivity;
  Dialog dialog;
  private final String[] PERMISSIONS = { Manifest.permission.CAMERA };
  /**
   * Accumulates the JSON text of each step: "{\"passport\": ...}" from OCR, then
   * "{\"passport_nfc\": ...}" after the chip read, then the raw face result, before the pieces are
   * merged into one object.
   */
  private String result;
  String TAG = PassportNFCEkyc.class.getName();
  /**
   * Scan timeout in seconds; startTimer multiplies it by 1000, so the default 15 gives a 15000 ms
   * countdown.
   */
  int timeoutPeriod = 15;
  /**
   * Set only after a chip read succeeds; the timer's onFinish checks it so no failure dialog
   * appears once a read has completed.
   */
  boolean isPassportDetected = false;
  private boolean ifEncryption = false;
  String selectedLanguage = "en";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // getStringExtra returns null when the extra is absent, so the "en" default is replaced by
    // null in that case.
    selectedLanguage = getIntent().getStringExtra("LANGUAGE_CODE");
    ObraRelApp.setLanguageCode(selectedLanguage);
    super.onCreate(savedInstanceState);
    setContentView(DrawableResources.passportNfcEkyc);

    mActivity = this;
    mContext = this;

    adapter = NfcAdapter.getDefaultAdapter(this);
    passportNfcLayout = findViewById(IdResources.passportNfcLayout);
    // Hands the layout to the inherited mView field.
    mView = passportNfcLayout;
    // The NFC prompt stays hidden until a usable OCR result arrives and onActivityResult makes it
    // visible.
    passportNfcLayout.setVisibility(View.GONE);

    isExportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
    activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
    cameraFacing = getIntent().getStringExtra("CAMERA_FACING");

    timeoutPeriod = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
    ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

    videoView = findViewById(IdResources.videoView);
    Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + StyleResources.passportNfcVideo);
    videoView.setVideoURI(video);
    // Restarting on completion loops the instruction video; onResume starts it and onPause pauses
    // it.
    videoView.setOnCompletionListener(mp -> videoView.start());

    this.dialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

    boolean hasAllPermissions = Assets.isAllPermissionGranted(mContext, PERMISSIONS);
    // A device without NFC also goes through the permission request; once camera permission is
    // granted OCR starts anyway, and onResume has already shown the "not supported" dialog.
    if (!hasAllPermissions || adapter == null) {
      ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
      return;
    }

    Dialog tncDialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    tncDialog.setContentView(DrawableResources.passportNfcDialog);
    Button btnNext = tncDialog.findViewById(IdResources.nextButton);
    // Back releases cancel the whole flow; returning false leaves the key event to the default
    // handling.
    tncDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            finishWithCancel();
          }
        }
        return false;
      }
    });
    tncDialog.show();
    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tncDialog.dismiss();
        // OCR runs only after the user accepts this dialog, or after permissions are granted in
        // onRequestPermissionsResult.
        performPassportOCRScanning();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancel timer to prevent memory leak
    cancelTimer();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Tag intents reach this method because foreground dispatch reuses this single-top activity
    // instead of starting a new one.
    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
      Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);

      if (tag == null) {
        return;
      }

      String[] techList = tag.getTechList();
      Class tagTech = IsoDep.class;

      // Only tags exposing IsoDep are handled; other tags are ignored silently.
      boolean supportPassport = Arrays.asList(techList).contains(tagTech.getName());

      if (supportPassport) {
        BACKey bacKey;
        Snackbar snackbar;
        if (passportNumber != null && !passportNumber.isEmpty() && dateOfExpiry != null && !dateOfExpiry.isEmpty() && dateOfBirth != null && !dateOfBirth.isEmpty()) {
          // BACKey takes the document number, birth date and expiry date in that order, all taken
          // from the OCR result.
          bacKey = new BACKey(passportNumber, dateOfBirth, dateOfExpiry);
        } else {
          snackbar = Snackbar.make(passportNfcLayout, StringResources.passportDetailsMissing, Snackbar.LENGTH_SHORT);
          snackbar.show();
          return;
        }

        IsoDep tech = IsoDep.get(tag);

        // Each tap starts a new ReadTask; its result comes back on the UI thread through
        // onPostExecute.
        ReadTask task = new ReadTask(tech, bacKey);
        task.execute();

        snackbar = Snackbar.make(passportNfcLayout, getString(StringResources.nfcReadStarted), Snackbar.LENGTH_SHORT);
        snackbar.show();
      }
    }
  }

  /**
   * Reads the chip in the background and reports failure by returning the exception instead of
   * throwing it, so onPostExecute can pick between success, a hard authentication failure and a
   * retry dialog.
   */
  private class ReadTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Filled step by step in doInBackground and handed to updatePassportNFCInfo after a clean
     * read.
     */
    PassportNFCRecord passportNFCRecord = new PassportNFCRecord();
    private IsoDep isoDep;
    private org.jmrtd.BACKeySpec bacKey;

    private ReadTask(IsoDep isoDep, org.jmrtd.BACKeySpec bacKey) {
      this.isoDep = isoDep;
      this.bacKey = bacKey;
    }

    @Override
    protected Exception doInBackground(Void... params) {
      try {
        // IsoDep timeout in milliseconds, giving each exchange with the chip up to 20 seconds.
        isoDep.setTimeout(20000);

        CardService cardService = CardService.getInstance(isoDep);
        cardService.open();

        PassportService passport = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false);
        passport.open();

        boolean isPACESucceeded =  false;
        // PACE is tried with every PACEInfo in the card access file; if the file is missing or any
        // step throws, isPACESucceeded stays as it was and BAC is used below.
        try {
          CardAccessFile cardAccessFile = new CardAccessFile(passport.getInputStream(PassportService.EF_CARD_ACCESS));
          for (Iterator<SecurityInfo> it = cardAccessFile.getSecurityInfos().iterator(); it.hasNext(); ) {
            SecurityInfo securityInfo = it.next();
            if (securityInfo instanceof PACEInfo) {
              passport.doPACE(bacKey, ((PACEInfo) securityInfo).getObjectIdentifier(), PACEInfo.toParameterSpec(((PACEInfo) securityInfo).getParameterId()), null);
              isPACESucceeded = true;
            }
          }
        }
        catch (Exception e) {
          // no usable card access file, BAC is tried below
        }

        // The applet is selected after PACE, with the flag telling the service whether a PACE
        // session is already in place.
        passport.sendSelectApplet(isPACESucceeded);

        // Without PACE, a plain read of EF_COM is tried first; only when that read throws is BAC
        // run with the same key.
        if(!isPACESucceeded) {
          try {
            CardFileInputStream comFile = passport.getInputStream(PassportService.EF_COM);
            comFile.read();
          }
          catch(Exception e) {
            passport.doBAC(bacKey);
          }
        }

        // Each data group below is passed to verify after it is parsed; a throw from verify counts
        // the same as a failed read of that group.
        SecurityObjectVerifier securityObject = new SecurityObjectVerifier(passport);

        // DG1 and DG2 are read outside any inner try, so a failure here ends the task and returns
        // the exception to onPostExecute.
        CardFileInputStream mrzFile = passport.getInputStream(PassportService.EF_DG1);
        MRZInfo mrzInfo = new DG1File(mrzFile).getMRZInfo();
        securityObject.verify(passport, PassportService.EF_DG1);
        // MRZ names use '<' as filler, so a secondary identifier such as "AB<CD" becomes "AB CD"
        // after the replace and trim.
        passportNFCRecord.setName(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
        passportNFCRecord.setSurname(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
        passportNFCRecord.setPersonalNumber(mrzInfo.getPersonalNumber());
        passportNFCRecord.setGender(mrzInfo.getGender().toString());
        // Dates are converted from MRZ form by DateUtil before they are stored in the record.
        passportNFCRecord.setBirthDate(DateUtil.convertFromMrzDate(mrzInfo.getDateOfBirth()));
        passportNFCRecord.setExpiryDate(DateUtil.convertFromMrzDate(mrzInfo.getDateOfExpiry()));
        passportNFCRecord.setSerialNumber(mrzInfo.getDocumentNumber());
        passportNFCRecord.setNationality(mrzInfo.getNationality());
        passportNFCRecord.setIssuerAuthority(mrzInfo.getIssuingState());

        CardFileInputStream dg2File = passport.getInputStream(PassportService.EF_DG2);
        DG2File faceInfo = new DG2File(dg2File);
        securityObject.verify(passport, PassportService.EF_DG2);
        List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
        // Face image entries from every FaceInfo are gathered into one list, but only the first
        // one is turned into the record's bitmap and Base64 text.
        for (FaceInfo faceInfoTmp : faceInfo.getFaceInfos()) {
          allFaceImageInfos.addAll(faceInfoTmp.getFaceImageInfos());
        }

        // With no face image the record's face fields stay unset, and updatePassportNFCInfo later
        // reads the Base64 face field.
        if (!allFaceImageInfos.isEmpty()) {
          FaceImageInfo faceImageInfo = allFaceImageInfos.get(0);
          Image image = ImageUtil.getImage(PassportNFCEkyc.this, faceImageInfo);
          passportNFCRecord.setFaceImage(image.getBitmapImage());
          passportNFCRecord.setFaceImageBase64(image.getBase64Image());
        }

        // DG3 and the groups after it are optional; each has its own catch, so a missing or
        // failing group leaves its fields unset and the read continues.
        try {
          CardFileInputStream dg3File  = passport.getInputStream(PassportService.EF_DG3);
          DG3File fingerprintInfo = new DG3File(dg3File);
          securityObject.verify(passport, PassportService.EF_DG3);
          List<FingerInfo> allFingerprintInfosTmp = fingerprintInfo.getFingerInfos();
          List<FingerImageInfo> allFingerprintImageInfos = new ArrayList<>();
          for (FingerInfo info: allFingerprintInfosTmp) {
            allFingerprintImageInfos.addAll(info.getFingerImageInfos());
          }

          List<Bitmap> fingerPrints = new ArrayList<>();
          if (!allFingerprintImageInfos.isEmpty()) {
            // Unlike the face, every fingerprint image is converted and kept, in the order the
            // chip lists them.
            for (FingerImageInfo info : allFingerprintImageInfos) {
              fingerPrints.add(ImageUtil.getImage(PassportNFCEkyc.this, info).getBitmapImage());
            }
            passportNFCRecord.setFingerprints(fingerPrints);
          }
        } catch (Exception e) {
          // optional data group, skipped when unreadable
        }

        try {
          CardFileInputStream dg5File = passport.getInputStream(PassportService.EF_DG5);
          DG5File displayedImage = new DG5File(dg5File);
          securityObject.verify(passport, PassportService.EF_DG5);
          List<DisplayedImageInfo> portraitInfos = displayedImage.getImages();
          // Only the first displayed portrait image is used.
          if (!portraitInfos.isEmpty()) {
            DisplayedImageInfo portraitInfo = portraitInfos.iterator().next();
            Image image = ImageUtil.getImage(PassportNFCEkyc.this, portraitInfo);
            passportNFCRecord.setPortraitImage(image.getBitmapImage());
            passportNFCRecord.setPortraitImageBase64(image.getBase64Image());
          }
        } catch (Exception e) {
          // optional data group, skipped when unreadable
        }

        // DG7
        try {
          CardFileInputStream dg7File = passport.getInputStream(PassportService.EF_DG7);
          DG7File signatureData = new DG7File(dg7File);
          securityObject.verify(passport, PassportService.EF_DG7);
          List<DisplayedImageInfo> signatureImageInfos = signatureData.getImages();
          if (!signatureImageInfos.isEmpty()) {
            // Only the first signature image is used, stored as both a bitmap and Base64 text.
            DisplayedImageInfo signatureImageInfo = signatureImageInfos.iterator().next();
            Image image = ImageUtil.getImage(PassportNFCEkyc.this, signatureImageInfo);
            passportNFCRecord.setSignatureImage(image.getBitmapImage());
            passportNFCRecord.setSignatureImageBase64(image.getBase64Image());
          }
        } catch (Exception e) {
          // optional data group, skipped when unreadable
        }

        // DG11
        try {
          CardFileInputStream dg11File = passport.getInputStream(PassportService.EF_DG11);
          DG11File dg11Info = new DG11File(dg11File);
          securityObject.verify(passport, PassportService.EF_DG11);
          // The holder fields are copied only when DG11 has content, judged by a length above
          // zero.
          if (dg11Info.getLength() > 0) {
            passportNFCRecord.setCustodyInformation(dg11Info.getCustodyInformation());
            passportNFCRecord.setNameOfHolder(dg11Info.getNameOfHolder());
            passportNFCRecord.setFullDateOfBirth(dg11Info.getFullDateOfBirth());
            passportNFCRecord.setOtherNames(dg11Info.getOtherNames());
            passportNFCRecord.setOtherValidTDNumbers(dg11Info.getOtherValidTDNumbers());
            passportNFCRecord.setPermanentAddress(dg11Info.getPermanentAddress());
            passportNFCRecord.setPersonalSummary(dg11Info.getPersonalSummary());
            passportNFCRecord.setPlaceOfBirth(dg11Info.getPlaceOfBirth());
            passportNFCRecord.setProfession(dg11Info.getProfession());
            passportNFCRecord.setProofOfCitizenship(dg11Info.getProofOfCitizenship());
            passportNFCRecord.setTag(dg11Info.getTag());
            passportNFCRecord.setTagPresenceList(dg11Info.getTagPresenceList());
            passportNFCRecord.setTelephone(dg11Info.getTelephone());
            passportNFCRecord.setTitle(dg11Info.getTitle());
          }

        } catch (Exception e) {
          // optional data group, skipped when unreadable
        }

        // DG15
        try {
          CardFileInputStream dg15File = passport.getInputStream(PassportService.EF_DG15);
          DG15File dg15Info = new DG15File(dg15File);
          securityObject.verify(passport, PassportService.EF_DG15);
          // The document public key from DG15 is stored as is, with no check done here.
          PublicKey docPublicKey = dg15Info.getPublicKey();

          passportNFCRecord.setDocPublicKey(docPublicKey);

        } catch (Exception e) {
          // optional data group, skipped when unreadable
        }
        // Null signals success to onPostExecute.
        return null;
      } catch (Exception e) {
        return e;
      } finally {
        // The finally block closes the IsoDep connection after success and after failure alike, so
        // each read releases the tag.
        try {
          isoDep.close();
        } catch (java.io.IOException e) {
          // the chip has already left the reader
        }
      }
    }

    @Override
    protected void onPostExecute(Exception exception) {
      // The timer is cancelled on both paths so its timeout dialog cannot appear over the result
      // or error handling.
      if (exception == null) {
        isPassportDetected = true;
        cancelTimer();
        updatePassportNFCInfo(passportNFCRecord);
      } else {
        cancelTimer();

        // failed to authenticate
        if (exception instanceof org.jmrtd.CardServiceProtocolException) {
          finishWithError("Fail to authenticate, please retry.");
        }

        else {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassportNFCEkyc.this);
          alertDialog.setTitle(getString(StringResources.scanFailedTitle));
          alertDialog.setMessage(getString(StringResources.scanFailedMessage));
          // Retry only restarts the timeout; the next read begins when the user taps the passport
          // again and a new tag intent arrives.
          alertDialog.setNegativeButton(getString(StringResources.retry), (dialog, defaultValue) -> {
            startTimer();
          });
          alertDialog.setCancelable(false);
          alertDialog.show();
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // With camera permission, OCR starts straight away and the terms dialog that onCreate skipped
    // is not shown.
    if (requestCode == PERMISSION_TAG) {
      try {
        boolean hasAllPermissions = Assets.isAllPermissionGranted(mContext, PERMISSIONS);
        if (hasAllPermissions) {
          performPassportOCRScanning();
        } else {
          finishWithError("Missing Camera Permissions");
        }
      } catch(Exception e) {
        e.printStackTrace();
        finishWithError("Failed getting permissions, please try again");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onResume checks NFC on every return, so after the user enables NFC in settings and comes
    // back, dispatch is set up on that pass.
    if (adapter != null) {
      if (adapter.isEnabled()) {
        Intent intent = new Intent(getApplicationContext(), getClass());
        // Single-top makes the pending intent reach onNewIntent of this instance rather than
        // stacking a new activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The pending intent is mutable so the system can add the tag extras to it when it fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The tech filter limits dispatch to tags that expose IsoDep.
        String[][] filter = new String[][] { new String[] { IsoDep.class.getName() } };
        adapter.enableForegroundDispatch(this, pendingIntent, null, filter);
        videoView.start();
      } else {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(StringResources.nfcTitle));
        alertDialog.setMessage(getString(StringResources.nfcDisabled));
        // Opening NFC settings does not finish the activity; the check runs again in onResume when
        // the user returns.
        alertDialog.setPositiveButton(getString(StringResources.nfcSettings), (dialog, defaultValue) -> {
          startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        });

        alertDialog.setNegativeButton(getString(StringResources.cancel), (dialog, defaultValue) -> finishWithError("NFC Turned Off"));

        alertDialog.show();
      }
    } else {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(getString(StringResources.nfcTitle));
      alertDialog.setMessage(getString(StringResources.nfcNotSupported));

      alertDialog.setNegativeButton(getString(StringResources.cancel), (dialog, defaultValue) -> finishWithError("This device does not have NFC support"));

      alertDialog.show();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (adapter != null) {
      // Foreground dispatch may only stay enabled while the activity is in the foreground, so it
      // is turned off in onPause to match onResume.
      adapter.disableForegroundDispatch(this);
    }

    videoView.pause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == ACTIVITY_OCR_CAPTURE_PASSPORT) {
      // A cancelled or failed OCR capture returns silently, so the activity stays open with the
      // NFC layout still hidden.
      if (resultCode != RESULT_OK) {
        return;
      }

      try {
        // The OCR activity passes its JSON back through ObraRelApp.getResult rather than the
        // result intent.
        String tmpResult = ObraRelApp.getResult();
        JsonObject resultObj = JsonParser.parseString(tmpResult).getAsJsonObject();
        if(!resultObj.get("status").getAsString().equals("error")) {
          // The raw OCR JSON is wrapped under a "passport" key to begin the combined result.
          result = String.format("{\"passport\": %s}", tmpResult).trim();
          // The dates come from the "originalString" members of birthDate and expiryDate, and the
          // number from passportNumber; a missing member throws and ends in the parsing error
          // below.
          dateOfBirth = resultObj.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
          dateOfExpiry = resultObj.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
          passportNumber = resultObj.get("data").getAsJsonObject().get("passportNumber").getAsString();

          passportNfcLayout.setVisibility(View.VISIBLE);

          // The timeout starts only once the key data exists, so the countdown measures the NFC
          // step alone.
          startTimer();
        } else {
          String code = fetchStringMember(resultObj,"code");
          String resultMessage = fetchStringMember(resultObj,"message");

          // An OCR error ends the flow with the message member, which fetchStringMember returns as
          // null when it is absent.
          finishWithError(resultMessage);
        }
      } catch (Exception e) {
        e.printStackTrace();
        finishWithError("Failed parsing result, please try again");
      }
    }

    else if (requestCode == ACTIVITY_FACE_SCANNING) {
      if (resultCode == RESULT_OK) {
        try {
          // Any exception in this branch, including one from a missing status member, ends in the
          // generic parsing error.
          String tmpResult = ObraRelApp.getResult();
          JsonObject resultObj = JsonParser.parseString(tmpResult).getAsJsonObject();

          JsonObject matchingResult = fetchJsonMember(resultObj,"matchingResult");
          JsonObject livenessResult = fetchJsonMember(resultObj,"livenessResult");

          String matchingStatus = fetchStringMember(matchingResult,"status");
          String livenessStatus = fetchStringMember(livenessResult,"status");

          if (!matchingStatus.equals("error") && !livenessStatus.equals("error")) {
            // Appending the face JSON gives three objects in a row, for example {"passport":
            // {..}}{"passport_nfc": {..}}{..}.
            result += tmpResult.trim();

            // remove the first "}" and second "{" so that result json is 1 combined object. (not 2 objects)
            result = result.replace("}{", ",");
            result = result.replace("} {", ",");

            try {
              // output json which is combined from all 3 activities
              JsonObject outputJsonObj = JsonParser.parseString(result).getAsJsonObject();

              JsonObject data = fetchJsonMember(matchingResult,"data");
              // The liveness and match flags are read from matchingResult.data, not from
              // livenessResult.
              outputJsonObj.addProperty("livenessDetected", data.get("livenessDetected").getAsBoolean());
              outputJsonObj.addProperty("faceIsMatch", data.get("faceIsMatch").getAsBoolean());

              // whether if passport is valid
              JsonObject passportJsonObj = fetchJsonMember(outputJsonObj,"passport");
              JsonObject passportDataJsonObj = fetchJsonMember(passportJsonObj,"data");
              // Passport validity is taken from the OCR check-digit result nested under
              // passport.data.
              outputJsonObj.addProperty("passportIsValid", passportDataJsonObj.get("validCheckDigits").getAsBoolean());

              // whether if ekyc success by checking if passport is valid, livenessDetected is true and faceIsMatch is true.
              outputJsonObj.addProperty("ekycSuccess", passportDataJsonObj.get("validCheckDigits").getAsBoolean() && data.get("faceIsMatch").getAsBoolean() && data.get("livenessDetected").getAsBoolean());
              boolean ekycSuccess = outputJsonObj.get("ekycSuccess").getAsBoolean();

              // a successful ekyc with acceptance status 2 is marked as pending
              outputJsonObj.addProperty("isPending", ekycSuccess ? data.get("ekycAcceptanceStatus").getAsInt() == 2 : false);

              // remove the ekycAcceptanceStatus values after checking
              JsonObject matchingResultData = fetchJsonMember(fetchJsonMember(outputJsonObj,"matchingResult"),"data");
              if (matchingResultData.has("ekycAcceptanceStatus")) {
                matchingResultData.remove("ekycAcceptanceStatus");
              }

              JsonObject livenessResultData = fetchJsonMember(fetchJsonMember(outputJsonObj,"livenessResult"),"data");
              if (livenessResultData.has("ekycAcceptanceStatus")) {
                livenessResultData.remove("ekycAcceptanceStatus");
              }

              String finalEkycResult;
              // Encryption needs both the request flag and keys held by ObraRelApp; otherwise the
              // plain object is returned with sessionId added.
              if (ifEncryption && ObraRelApp.hasKeys()) {
                String encryptedResult = EncryptionHelper.encryptString(outputJsonObj.toString(), ObraRelApp.getEncryptionKey(), ObraRelApp.getEncryptionIv(), ObraRelApp.getEncryptionPadding(), ObraRelApp.getEncryptionMode(), ObraRelApp.getEncryptionAlgorithm());

                JsonObject encryptedJsonObj = new JsonObject();
                // Only sessionId stays readable next to the encrypted payload, so the caller can
                // link the result to its session.
                encryptedJsonObj.addProperty("sessionId", fetchStringMember(matchingResult,"sessionId"));
                encryptedJsonObj.addProperty("encryptedResult", encryptedResult);
                finalEkycResult = encryptedJsonObj.toString();
              } else {
                outputJsonObj.addProperty("sessionId", fetchStringMember(matchingResult,"sessionId"));
                finalEkycResult = outputJsonObj.toString();
              }

              finishWithSuccess(finalEkycResult);
            } catch (Exception e) {
              e.printStackTrace();

              // fall back to the combined result as it is
              finishWithSuccess(result);
            }
          } else {
            String errorMessage = "";

            // matchingResult is checked before livenessResult, so when both report an error only
            // the matching message is returned.
            if (matchingStatus.equals("error")) {
              String code = fetchStringMember(matchingResult,"code");
              String message = fetchStringMember(matchingResult,"message");
              errorMessage = message;
            } else if (livenessStatus.equals("error")) {
              String code = fetchStringMember(livenessResult,"code");
              String message = fetchStringMember(livenessResult,"message");
              errorMessage = message;
            }

            finishWithError(errorMessage);
          }

        } catch (Exception e) {
          e.printStackTrace();
          finishWithError("Failed parsing result, please try again");
        }
      } else if (resultCode != RESULT_OK) {
        // A face step that fails without the "CANCELLED" status leaves this activity open with no
        // result.
        if (Objects.equals(intent != null ? intent.getStringExtra("STATUS") : null, "CANCELLED")) {
          finishWithCancel();
        }
      }
    }
  }

  void startTimer() {
    // Each call makes a new countdown that fires once after timeoutPeriod seconds; the per-second
    // ticks do nothing.
    timer = new CountDownTimer(1000L * timeoutPeriod, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      public void onFinish() {
        // The locale is set again before the dialog strings are loaded, so the dialog follows the
        // chosen language.
        LanguageHelper.applyLocaleFromObraRelApp(PassportNFCEkyc.this);
        // The failure dialog cannot be dismissed without Retry, which starts a new countdown of
        // the same length.
        if (!isPassportDetected) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassportNFCEkyc.this);
          alertDialog.setTitle(getString(StringResources.scanFailedTitle));
          alertDialog.setMessage(getString(StringResources.scanFailedMessage));
          alertDialog.setNegativeButton(getString(StringResources.retry), (dialog, defaultValue) -> {
            startTimer();
          });
          alertDialog.setCancelable(false);
          alertDialog.show();
        }
      }
    }.start();
  }

  void cancelTimer() {
    // Null before the first OCR result, when no timer has started.
    if (timer != null) timer.cancel();
  }

  /**
   * Chooses the face activity by service availability: Google Play services first, then Huawei
   * Mobile Services, and the Auto activity when neither is present.
   */
  private void PerformFaceScanning() {
    Intent in;
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      in = new Intent(this, FaceLivenessMatchingAuto.class);
    } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
      in = new Intent(this, FaceLivenessMatchingHMS.class);
    } else {
      in = new Intent(this, FaceLivenessMatchingAuto.class);
    }

    // The caller's face export, camera facing and active liveness options are passed on to the
    // face step only.
    in.putExtra("EXPORT_FACE", isExportFace);
    in.putExtra("CAMERA_FACING", cameraFacing);
    in.putExtra("ACTIVATE_ACTIVE_LIVENESS", activateActiveLiveness);
    startActivityForResult(in, ACTIVITY_FACE_SCANNING);
  }

  private void performPassportOCRScanning() {
    Intent in = new Intent(this, PassportOcr.class);
    // OCR always runs with face export off and the document type fixed to passport.
    in.putExtra("EXPORT_FACE", false);
    in.putExtra("ID_TYPE", "passport");
    startActivityForResult(in, ACTIVITY_OCR_CAPTURE_PASSPORT);
  }

  /**
   * Returns null when the root is null, the key is missing or the member is not a JSON object, so
   * chained calls pass null along instead of throwing at this step.
   */
  private JsonObject fetchJsonMember(JsonObject rootJson, String input) {
    if (rootJson == null) return null;
    if (!rootJson.has(input)) return null;

    try {
      return rootJson.get(input).getAsJsonObject();
    } catch (Exception ignored) {}

    return null;
  }

  /**
   * Returns null when the root is null, the key is missing or the member cannot be read as a
   * string, for example when it is an object.
   */
  private String fetchStringMember(JsonObject rootJson, String input) {
    if (rootJson == null) return null;
    if (!rootJson.has(input)) return null;

    try {
      return rootJson.get(input).getAsString();
    } catch (Exception ignored) {}

    return null;
  }

  private void setPassportNFCResult(String tmpResult) {
    String passportNFCResult = String.format("{\"passport_nfc\": %s}", tmpResult);
    // The NFC JSON is appended after the OCR JSON, so this must run after the OCR result has set
    // result and before the face result is merged.
    result += passportNFCResult.trim();
  }

  public void updatePassportNFCInfo(PassportNFCRecord passportNFCRecord) {
    // The service must be initialized before any chip data is sent; otherwise the flow ends with
    // an error.
    if (!Assets.ekycService.isInitialized()) {
      String fail = getResources().getString(StringResources.serviceNotReady);
      finishWithError(fail);
      return;
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onCompleted(Object responseInfo) {
        String tmpResult = (String) responseInfo;
        JsonObject resultObj = JsonParser.parseString(tmpResult).getAsJsonObject();

        String status = fetchStringMember(resultObj,"status");
        String responseMessage = fetchStringMember(resultObj,"response_message");

        // An error status ends the flow; the NFC result is recorded and the face step started only
        // when response_message is "success", and any other response leaves the activity waiting.
        if (status != null && status.equals("error")) {
          finishWithError(responseMessage);
        } else if (responseMessage != null && responseMessage.equals("success")) {
          Gson gson = new Gson();
          PassportNFCResponse passportNFCResponse = new PassportNFCResponse();
          passportNFCResponse.setStatus("success");
          passportNFCResponse.setCode("SUCCESS");
          passportNFCResponse.setSubcode("0");
          passportNFCResponse.setPassportNFCRecord(passportNFCRecord);

          // Gson serialises the whole record, including image fields, into the "passport_nfc" part
          // of the result.
          setPassportNFCResult(gson.toJson(passportNFCResponse));

          // go to face scanning activity
          PerformFaceScanning();
        }
      }

      @Override
      public void onError(Exception e) {
        finishWithError(e.getMessage());
      }
    };

    // Line breaks are removed from the Base64 face image before it is sent, so "AAAA\nBBBB" is
    // sent as "AAAABBBB".
    final String withoutWhiteSpaceFaceImageBase64 = passportNFCRecord.getFaceImageBase64().replace("\n", "");

    try {
      // The response comes back through responseListener; an exception thrown while building or
      // starting the call ends the flow with its message.
      Assets.ekycService.updatePassportInfo(
        passportNFCRecord.getSurname(), passportNFCRecord.getGender(), passportNFCRecord.getSerialNumber(),
        passportNFCRecord.getPersonalNumber(), passportNFCRecord.getIssuerAuthority(), passportNFCRecord.getNationality(),
        passportNFCRecord.getBirthDate(), passportNFCRecord.getExpiryDate(), withoutWhiteSpaceFaceImageBase64
      ).setCallback(responseListener).execute();
    } catch (Exception e) {
      finishWithError(e.getMessage());
    }
  }

}
