/*
 * Drives a passport check in two stages: a camera OCR pass that yields the document number, birth
 * date and expiry date, then an NFC read of the passport chip that uses those three values as its
 * access key. onCreate either asks for camera permission or shows an intro dialog, and both paths
 * start the OCR activity. onActivityResult stores the three values, reveals the tap-your-passport
 * layout and starts a countdown. While the activity is resumed, foreground dispatch routes IsoDep
 * tags to onNewIntent, which runs ReadTask off the main thread to authenticate and read the data
 * groups into a PassportNFCRecord. On success the record is sent to the eKYC service from a worker
 * thread, and the activity finishes with the response JSON, encrypted when requested.
 */
package com.obrarel.ekyc110.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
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

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.EncryptionHelper;
import com.obrarel.ekyc110.helper.LanguageHelper;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sf.scuba.smartcards.CardFileInputStream;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.PassportService;

public class PassportNFC extends BaseActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts on results
     * carrying this value.
     */
    private static final int PERMISSION_TAG = 100;

    /**
     * Request code for the OCR activity; onActivityResult ignores results with any other code.
     */
    private static final int ACTIVITY_OCR_CAPTURE_PASSPORT = 3;

    String TAG = PassportNFC.class.getName();

    /**
     * permission to open camera
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
    };

    /**
     * Null when the device has no NFC hardware. onPause and onResume check for that case, and
     * onResume then offers only a cancel that ends the activity.
     */
    NfcAdapter adapter;

    /**
     * Document number, birth date and expiry date taken from the OCR result. onNewIntent builds
     * the BAC key from them and refuses to read the chip while any of them is null or empty.
     */
    String passportNumber;
    String dateOfBirth;
    String dateOfExpiry;

    Context mContext;
    Activity mActivity;

    View passportNfcLayout;

    VideoView videoView;

    Button btNextButton;

    Dialog dialog;

    /**
     * Seconds the user gets to present the passport before the not-detected dialog appears. The
     * TIMEOUT_PERIOD extra replaces the default of 15, so a value of 30 gives a 30000 ms
     * countdown.
     */
    int timeoutPeriod = 15;
    CountDownTimer timer;
    /**
     * Set only after a successful chip read and never cleared, so from then on an expiring timer
     * shows no dialog.
     */
    boolean isPassportDetected = false;

    /**
     * When true and ObraRelApp holds encryption keys, the final result is returned encrypted
     * instead of as plain JSON.
     */
    boolean ifEncryption = false;

    String selectedLanguage = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        mContext = this;

        timeoutPeriod = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        // getStringExtra returns null when LANGUAGE_CODE is absent, so the en default is then
        // replaced by null before it is stored in ObraRelApp.
        selectedLanguage = getIntent().getStringExtra("LANGUAGE_CODE");
        ObraRelApp.setLanguageCode(selectedLanguage);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_nfc);

        adapter = NfcAdapter.getDefaultAdapter(this);

        passportNfcLayout = findViewById(R.id.passport_nfc_layout);
        mView = passportNfcLayout;

        // The tap-the-passport layout stays hidden until onActivityResult has a usable OCR result,
        // so the prompt only shows once the access key values are known.
        passportNfcLayout.setVisibility(View.GONE);

        videoView = findViewById(R.id.video_view);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.passport_nfc_video);
        videoView.setVideoURI(uri);

        // Restarts the instruction video each time it ends so it loops while the user waits;
        // onResume starts it and onPause pauses it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });

        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // Without camera permission, the system prompt is shown, and onRequestPermissionsResult
        // goes straight to OCR once it is granted. The intro dialog below is shown only when the
        // permission is already held.
        if(!Assets.isAllPermissionGranted(mContext, PERMISSIONS))
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }
        else
        {
            /**
             * show the dialog that starts passport scanning
             */
            final Dialog dialog = new Dialog(PassportNFC.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_passport_nfc);

            Button nextButton = dialog.findViewById(R.id.bt_next_button);

            // Back on the intro dialog cancels the whole activity. The key is handled on ACTION_UP
            // so one press calls finishWithCancel once, and returning false leaves the event
            // unconsumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
                    {
                        finishWithCancel();
                    }
                    return false;
                }
            });

            dialog.show();

            // Next closes the intro dialog and moves on to camera OCR of the passport data page.
            nextButton.setOnClickListener(view -> {
                dialog.dismiss();

                performPassportOCRScanning();
            });
        }
    }

    private void performPassportOCRScanning() {
        // Asks the OCR activity for a passport without face export. Its result is read back
        // through ObraRelApp in onActivityResult, not from the returned intent.
        Intent intent = new Intent(PassportNFC.this, PassportOcr.class);
        intent.putExtra("EXPORT_FACE", false);
        intent.putExtra("ID_TYPE", "passport");
        startActivityForResult(intent, ACTIVITY_OCR_CAPTURE_PASSPORT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its onFinish cannot build a dialog for an activity that is gone.
        cancelTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ACTIVITY_OCR_CAPTURE_PASSPORT) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    // The OCR activity leaves its JSON in ObraRelApp. A missing or malformed
                    // result, or a missing field, throws and ends in the generic parse error in
                    // the catch below.
                    String jsonResult = ObraRelApp.getResult();

                    JsonObject jsonObject = JsonParser.parseString(jsonResult).getAsJsonObject();
                    String status = jsonObject.get("status").getAsString();

                    // For example, {"status":"error","message":"..."} finishes with that message.
                    // A success result must hold data.birthDate.originalString,
                    // data.expiryDate.originalString and data.passportNumber.
                    if(status.equals("error")) {
                        String code = fetchStringMember(jsonObject, "code");
                        String message = fetchStringMember(jsonObject, "message");

                        finishWithError(message);
                    } else {
                        jsonResult = String.format("{\"passport\": %s}", jsonResult);
                        // These strings go unchanged into the BACKey in onNewIntent, whose string
                        // constructor takes the dates in the six-digit yyMMdd form used on the
                        // MRZ.
                        dateOfBirth = jsonObject.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
                        dateOfExpiry = jsonObject.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
                        passportNumber = jsonObject.get("data").getAsJsonObject().get("passportNumber").getAsString();

                        passportNfcLayout.setVisibility(View.VISIBLE);

                        // The countdown starts only now, so the timeout measures how long the user
                        // takes to present the chip after OCR.
                        startTimer();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();

                    finishWithError("Failed parsing result, please try again");
                }
            }
        }
    }

    void startTimer() {
        // Counts down timeoutPeriod seconds with one-second ticks that do nothing; only onFinish
        // matters. Each call replaces the timer field, so cancelTimer stops the most recent
        // countdown.
        timer = new CountDownTimer(timeoutPeriod * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                LanguageHelper.applyLocaleFromObraRelApp(PassportNFC.this);

                // Reaching the end with no successful read shows a non-cancelable dialog whose
                // only button, Retry, starts a fresh countdown. The dialog does not pause the
                // activity, so foreground dispatch stays on and a tap still starts a read while it
                // is up.
                if(!isPassportDetected) {
                    /**
                     * show alert dialog to inform no passport is detected
                     */
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);
                    builder.setTitle(getString(R.string.passport_alert_title));
                    builder.setMessage(getString(R.string.passport_not_detected));
                    builder.setNegativeButton(getString(R.string.retry), (dialogInterface, i) -> {
                        startTimer();
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        };

        timer.start();
    }

    void cancelTimer() {
        // Null before the first countdown starts, for example when the activity is destroyed
        // during OCR.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Reads the chip on a background thread and hands onPostExecute, on the main thread, either
     * null (success, record filled) or the failure. The record is written in doInBackground and
     * read only after it returns.
     */
    private class ReadTask extends AsyncTask<Void, Void, Exception> {

        PassportNFCRecord passportNFCRecord = new PassportNFCRecord();

        private IsoDep isoDep;

        private BACKeySpec bacKey;

        private ReadTask(IsoDep isoDep, BACKeySpec bacKey) {
            this.isoDep = isoDep;

            this.bacKey = bacKey;
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                // Each command sent to the chip may take up to 20000 ms before it fails, since
                // authentication and image groups take many exchanges.
                isoDep.setTimeout(20000);

                net.sf.scuba.smartcards.CardService cardService =  net.sf.scuba.smartcards.CardService.getInstance(isoDep);
                cardService.open();

                // Wraps the card channel with the normal transceive length, and 224 is passed as
                // the block size for file reads.
                PassportService service = new PassportService(cardService,
                                                                        PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                                                                        224,
                                                                        false,
                                                                        false);
                service.open();

                // PACE is tried first from the EF.CardAccess file. A chip without that file, or a
                // failed PACE, throws into the empty catch and leaves the flag false, so the code
                // falls back to BAC below.
                boolean isPACESucceeded = false;

                try {
                    org.jmrtd.lds.CardAccessFile cardAccessFile = new org.jmrtd.lds.CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS));

                    Collection<SecurityInfo> securityInfoCollection = cardAccessFile.getSecurityInfos();

                    for (SecurityInfo securityInfo : securityInfoCollection) {
                        // doPACE runs for every PACEInfo listed, and the flag becomes true once
                        // any one of them returns without throwing.
                        if (securityInfo instanceof PACEInfo) {
                            PACEInfo paceInfo = (PACEInfo) securityInfo;

                            service.doPACE(bacKey,
                                    paceInfo.getObjectIdentifier(),
                                    PACEInfo.toParameterSpec(paceInfo.getParameterId()),
                                    null);
                            isPACESucceeded = true;
                        }
                    }
                } catch (Exception e) {
                    // continue without PACE
                }

                /**
                 * without PACE, do BAC when the file cannot be read
                 */
                service.sendSelectApplet(isPACESucceeded);
                // A failed EF.COM read leads to BAC, and a BAC failure, for example from dates
                // misread by OCR, escapes to the outer catch and reaches onPostExecute as the
                // returned exception.
                if(!isPACESucceeded) {
                    try {
                        CardFileInputStream comFile = service.getInputStream(PassportService.EF_COM);
                        comFile.read();
                    } catch (Exception e) {
                        service.doBAC(bacKey);
                    }
                }

                // One verifier is shared by every data group below, and its verify call follows
                // each parse. An exception there aborts the whole read for DG1 or DG2, but for the
                // later groups it only drops that group.
                SecurityObjectVerifier securityObject = new SecurityObjectVerifier(service);

                CardFileInputStream dg1File = service.getInputStream(PassportService.EF_DG1);

                // DG1 holds the MRZ and is required: any failure here ends the read with the
                // exception.
                org.jmrtd.lds.icao.DG1File mrzData = new org.jmrtd.lds.icao.DG1File(dg1File);
                securityObject.verify(service, PassportService.EF_DG1);
                org.jmrtd.lds.icao.MRZInfo mrzInfo = mrzData.getMRZInfo();
                // MRZ names pad with '<', so a secondary identifier of ANNA<MARIA<<< becomes ANNA
                // MARIA after replace and trim.
                passportNFCRecord.setName(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
                passportNFCRecord.setSurname(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
                passportNFCRecord.setPersonalNumber(mrzInfo.getPersonalNumber());
                passportNFCRecord.setGender(mrzInfo.getGender().toString());
                passportNFCRecord.setBirthDate(DateUtil.convertFromMrzDate(mrzInfo.getDateOfBirth()));
                passportNFCRecord.setExpiryDate(DateUtil.convertFromMrzDate(mrzInfo.getDateOfExpiry()));
                passportNFCRecord.setSerialNumber(mrzInfo.getDocumentNumber());
                passportNFCRecord.setNationality(mrzInfo.getNationality());
                passportNFCRecord.setIssuerAuthority(mrzInfo.getIssuingState());

                CardFileInputStream dg2File = service.getInputStream(PassportService.EF_DG2);

                org.jmrtd.lds.icao.DG2File faceFile = new org.jmrtd.lds.icao.DG2File(dg2File);
                securityObject.verify(service, PassportService.EF_DG2);
                List<org.jmrtd.lds.iso19794.FaceImageInfo> faceImageInfoList = new ArrayList<>();

                // Face images from every FaceInfo are flattened into one list and only the first
                // is kept. With none, the face fields of the record stay unset.
                List<FaceInfo> faceInfos = faceFile.getFaceInfos();
                for (FaceInfo faceInfo : faceInfos) {
                    faceImageInfoList.addAll(faceInfo.getFaceImageInfos());
                }

                if (!faceImageInfoList.isEmpty()) {
                    org.jmrtd.lds.iso19794.FaceImageInfo faceImageInfo = faceImageInfoList.get(0);
                    Image faceImage = ImageUtil.getImage(PassportNFC.this, faceImageInfo);
                    passportNFCRecord.setFaceImage(faceImage.getBitmapImage());
                    passportNFCRecord.setFaceImageBase64(faceImage.getBase64Image());
                }

                // Each optional data group below has its own catch, so a group the chip lacks or
                // refuses to return is skipped without failing the read.
                try {
                    CardFileInputStream dg3File = service.getInputStream(PassportService.EF_DG3);
                    org.jmrtd.lds.icao.DG3File fingerData = new org.jmrtd.lds.icao.DG3File(dg3File);
                    securityObject.verify(service, PassportService.EF_DG3);

                    List<org.jmrtd.lds.iso19794.FingerInfo> allFingerInfos = fingerData.getFingerInfos();
                    List<org.jmrtd.lds.iso19794.FingerImageInfo> allFingerImageInfos = new ArrayList<>();

                    for (org.jmrtd.lds.iso19794.FingerInfo fingerInfo : allFingerInfos) {
                        allFingerImageInfos.addAll(fingerInfo.getFingerImageInfos());
                    }

                    List<Bitmap> fingers = new ArrayList<>();
                    // Unlike the face, every finger image is decoded, in list order. The list is
                    // set on the record only when at least one image exists.
                    if (!allFingerImageInfos.isEmpty()) {
                        for (org.jmrtd.lds.iso19794.FingerImageInfo fingerImageInfo : allFingerImageInfos) {
                            Image fingerImage = ImageUtil.getImage(PassportNFC.this, fingerImageInfo);
                            fingers.add(fingerImage.getBitmapImage());
                        }

                        passportNFCRecord.setFingerprints(fingers);
                    }
                } catch (Exception ex) {
                    // continue without this data group
                }

                try {
                    CardFileInputStream dg5File = service.getInputStream(PassportService.EF_DG5);
                    org.jmrtd.lds.icao.DG5File displayedImage = new org.jmrtd.lds.icao.DG5File(dg5File);
                    securityObject.verify(service, PassportService.EF_DG5);
                    List<org.jmrtd.lds.DisplayedImageInfo> displayedImageInfos = displayedImage.getImages();

                    // Only the first displayed portrait is decoded and kept, both as a bitmap and
                    // as Base64.
                    if (!displayedImageInfos.isEmpty()) {
                        org.jmrtd.lds.DisplayedImageInfo displayedImageInfo = displayedImageInfos.iterator().next();
                        Image displayedImageToDisplay = ImageUtil.getImage(PassportNFC.this, displayedImageInfo);
                        passportNFCRecord.setPortraitImage(displayedImageToDisplay.getBitmapImage());
                        passportNFCRecord.setPortraitImageBase64(displayedImageToDisplay.getBase64Image());
                    }
                } catch (Exception ex) {
                    // continue without this data group
                }

                try {
                    CardFileInputStream dg7File = service.getInputStream(PassportService.EF_DG7);
                    org.jmrtd.lds.icao.DG7File signatureData = new org.jmrtd.lds.icao.DG7File(dg7File);
                    securityObject.verify(service, PassportService.EF_DG7);
                    List<org.jmrtd.lds.DisplayedImageInfo> signatureImageInfos = signatureData.getImages();

                    // Same pattern as DG5: the first displayed signature image, if any, is decoded
                    // and kept.
                    if (!signatureImageInfos.isEmpty()) {
                        org.jmrtd.lds.DisplayedImageInfo signatureImageInfo = signatureImageInfos.iterator().next();
                        Image signatureImage = ImageUtil.getImage(PassportNFC.this, signatureImageInfo);
                        passportNFCRecord.setSignatureImage(signatureImage.getBitmapImage());
                        passportNFCRecord.setSignatureImageBase64(signatureImage.getBase64Image());
                    }
                } catch (Exception ex) {
                    // continue without this data group
                }

                try {
                    CardFileInputStream dg11File = service.getInputStream(PassportService.EF_DG11);
                    org.jmrtd.lds.icao.DG11File additionalInfo = new org.jmrtd.lds.icao.DG11File(dg11File);
                    securityObject.verify(service, PassportService.EF_DG11);

                    // Copies the additional personal details only when DG11 reports a non-zero
                    // length.
                    if (additionalInfo.getLength() > 0) {
                        passportNFCRecord.setCustodyInformation(additionalInfo.getCustodyInformation());
                        passportNFCRecord.setNameOfHolder(additionalInfo.getNameOfHolder());
                        passportNFCRecord.setFullDateOfBirth(additionalInfo.getFullDateOfBirth());
                        passportNFCRecord.setOtherNames(additionalInfo.getOtherNames());
                        passportNFCRecord.setOtherValidTDNumbers(additionalInfo.getOtherValidTDNumbers());
                        passportNFCRecord.setPermanentAddress(additionalInfo.getPermanentAddress());
                        passportNFCRecord.setPersonalSummary(additionalInfo.getPersonalSummary());
                        passportNFCRecord.setPlaceOfBirth(additionalInfo.getPlaceOfBirth());
                        passportNFCRecord.setProfession(additionalInfo.getProfession());
                        passportNFCRecord.setProofOfCitizenship(additionalInfo.getProofOfCitizenship());
                        passportNFCRecord.setTag(additionalInfo.getTag());
                        passportNFCRecord.setTagPresenceList(additionalInfo.getTagPresenceList());
                        passportNFCRecord.setTelephone(additionalInfo.getTelephone());
                        passportNFCRecord.setTitle(additionalInfo.getTitle());
                    }
                } catch (Exception ex) {
                    // continue without this data group
                }

                try {
                    CardFileInputStream dg15File = service.getInputStream(PassportService.EF_DG15);
                    org.jmrtd.lds.icao.DG15File activeAuthPublicKeyFile = new org.jmrtd.lds.icao.DG15File(dg15File);
                    securityObject.verify(service, PassportService.EF_DG15);
                    // The public key from DG15 is only stored on the record as read.
                    PublicKey activeAuthPublicKey = activeAuthPublicKeyFile.getPublicKey();

                    passportNFCRecord.setDocPublicKey(activeAuthPublicKey);
                } catch (Exception ex) {
                    // continue without this data group
                }

                // Null tells onPostExecute the read succeeded. Failures are returned rather than
                // thrown so they are handled on the main thread.
                return null;
            } catch (Exception e) {
                return e;
            } finally {
                // The channel is closed on every path, success or failure, and an IOException here
                // is ignored.
                try {
                    isoDep.close();
                } catch (java.io.IOException e) {
                    // the chip has already left the reader
                }
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Both outcomes cancel the countdown first, so the timer's not-detected dialog cannot
            // appear over the result.
            if (result == null) {
                isPassportDetected = true;

                cancelTimer();

                // Success goes straight to the upload, which ends the activity from its callbacks.
                updatePassportNFCInfo(passportNFCRecord);
            } else {
                cancelTimer();

                // Only an org.jmrtd.CardServiceProtocolException ends the activity with an
                // authentication error. Every other exception shows the retry dialog, whose button
                // restarts the countdown.
                if(result instanceof org.jmrtd.CardServiceProtocolException) {
                    finishWithError("Fail to authenticate, please retry.");
                } else {
                    /**
                     * show alert dialog to inform no passport is detected
                     */
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);
                    builder.setTitle(getString(R.string.passport_alert_title));
                    builder.setMessage(getString(R.string.passport_not_detected));
                    builder.setNegativeButton(getString(R.string.retry), (dialogInterface, i) -> {
                        startTimer();
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Foreground dispatch from onResume delivers tags here, because its pending intent targets
        // this activity with SINGLE_TOP.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);

            if (tag == null) {
                return;
            }

            List<String> techList = Arrays.asList(tag.getTechList());

            // Only tags offering IsoDep carry the ISO 14443-4 channel the passport protocols use;
            // other tags are ignored with no message.
            if (techList.contains("android.nfc.tech.IsoDep"))
            {
                Snackbar snackbar;

                // All three OCR values must be non-empty, so a tap before OCR has finished only
                // shows the details-missing message.
                if(passportNumber != null && !passportNumber.isEmpty() && dateOfExpiry != null && !dateOfExpiry.isEmpty() && dateOfBirth != null && !dateOfBirth.isEmpty()) {
                    BACKey bacKey = new BACKey(passportNumber, dateOfBirth, dateOfExpiry);

                    // Each qualifying tap starts a new ReadTask on the tag's IsoDep channel.
                    new ReadTask(IsoDep.get(tag), bacKey).execute();

                    snackbar = Snackbar.make(passportNfcLayout, getString(R.string.reading_passport), Snackbar.LENGTH_SHORT);
                }
                else
                {
                    snackbar = Snackbar.make(passportNfcLayout, R.string.passport_details_missing, Snackbar.LENGTH_SHORT);
                }

                snackbar.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(adapter != null)
        {
            // Foreground dispatch is turned off as the activity leaves the foreground, and
            // onResume turns it on again.
            adapter.disableForegroundDispatch(this);
        }

        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null)
        {
            // With NFC switched off, the user can open the NFC settings or cancel. Returning from
            // settings runs onResume again, which checks the adapter once more.
            if(!adapter.isEnabled())
            {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
                alertBox.setTitle(getString(R.string.nfc_title));
                alertBox.setMessage(getString(R.string.nfc_disabled_message));
                alertBox.setPositiveButton(getString(R.string.nfc_settings), (dialog, which) -> {
                    Intent nfcIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(nfcIntent);
                });
                alertBox.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    finishWithError(getString(R.string.nfc_disabled_error));
                });
                alertBox.show();
            }
            else
            {
                // The pending intent points back at this same activity with SINGLE_TOP, so a
                // detected tag reaches onNewIntent of this instance instead of starting a new one.
                // It is mutable because the system adds the tag extras to it.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                // Only tags that offer IsoDep are dispatched to this activity.
                String[][] techList = new String[][] {new String[] { "android.nfc.tech.IsoDep" }};

                adapter.enableForegroundDispatch(this, pendingIntent, null, techList);

                videoView.start();
            }

        }
        else
        {
            // A null adapter means no NFC hardware, and the only choice is to finish with an
            // error.
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
            alertBox.setTitle(getString(R.string.nfc_title));
            alertBox.setMessage(getString(R.string.nfc_not_available));
            alertBox.setNegativeButton(getString(R.string.cancel), (dialog, which) -> finishWithError(getString(R.string.nfc_not_available)));
            alertBox.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code is ignored here.
        if(requestCode == PERMISSION_TAG)
        {
            try
            {
                // If the permission is granted, OCR starts straight away. If it is denied, the
                // activity ends, because the passport data page cannot be captured without the
                // camera.
                if(Assets.isAllPermissionGranted(mContext, PERMISSIONS))
                {
                    performPassportOCRScanning();                }
                else
                {
                    /**
                     * camera permission is rejected, end the activity
                     */
                    finishWithError("Missing Camera Permissions");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                finishWithError("Failed getting permissions, please try again");
            }
        }
    }

    /**
     * Returns the member as a string, or null when the object is null, the key is absent, or the
     * value cannot be read as a string. For example, {"code": 5} gives "5", while a nested object
     * or a JSON null gives null.
     */
    private String fetchStringMember(JsonObject jObject, String key)
    {
        String value = null;

        if(jObject == null)
        {
            value = null;
        }
        else if(!jObject.has(key))
        {
            value = null;
        }
        else
        {
            try
            {
                value = jObject.get(key).getAsString();
            }
            catch (Exception ex)
            {
                value = null;
            }
        }

        return value;
    }

    /**
     * Same null-returning lookup as fetchStringMember, but for a nested JSON object; a primitive
     * value gives null instead of throwing.
     */
    private JsonObject fetchJsonMember(JsonObject jObject, String key)
    {
        JsonObject subObject = null;

        if(jObject == null)
        {
            subObject = null;
        }
        else if(!jObject.has(key))
        {
            subObject = null;
        }
        else
        {
            try
            {
                subObject = jObject.get(key).getAsJsonObject();
            }
            catch (Exception ex)
            {
                subObject = null;
            }
        }

        return subObject;
    }

    /**
     * Sends the chip data to the eKYC service and finishes the activity from the response. It
     * needs a filled record and an initialized service, and without the service it ends at once
     * with service_not_ready.
     */
    public void updatePassportNFCInfo(PassportNFCRecord passportNFCRecord) {
        if (!Assets.ekycService.isInitialized()) {
            finishWithError(getResources().getString(R.string.service_not_ready));
            return;
        }

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                JsonObject resultJObj = JsonParser.parseString((String) response).getAsJsonObject();

                // A status of error ends with response_message as the error text. Otherwise, a
                // response_message of success builds the result, and any other response matches
                // neither branch.
                String status = fetchStringMember(resultJObj, "status");
                String errorMessage = fetchStringMember(resultJObj, "response_message");

                if (status != null && status.equals("error")) {
                    finishWithError(errorMessage);
                } else if (errorMessage != null && errorMessage.equals("success")) {
                    Gson gson = new Gson();

                    // Status, code and subcode are fixed success values, and the record read from
                    // the chip is the payload.
                    PassportNFCResponse passportNFCResponse = new PassportNFCResponse();
                    passportNFCResponse.setStatus("success");
                    passportNFCResponse.setCode("SUCCESS");
                    passportNFCResponse.setSubcode("0");
                    passportNFCResponse.setPassportNFCRecord(passportNFCRecord);

                    try {
                        String resultString = "";

                        // Encryption needs both the caller's IF_ENCRYPTION flag and keys held by
                        // ObraRelApp, or else the plain JSON is returned. The whole response is
                        // serialized first, then sent back as sessionId plus encryptedResult.
                        if (ifEncryption && ObraRelApp.hasKeys()) {
                            String jsonString = gson.toJson(passportNFCResponse);

                            String encryptedData = EncryptionHelper.encryptString(jsonString,
                                    ObraRelApp.getEncryptionKey(),
                                    ObraRelApp.getEncryptionIv(),
                                    ObraRelApp.getEncryptionPadding(),
                                    ObraRelApp.getEncryptionMode(),
                                    ObraRelApp.getEncryptionAlgorithm());

                            JsonObject resultJson = new JsonObject();
                            resultJson.addProperty("sessionId", ObraRelApp.getSessionId());
                            resultJson.addProperty("encryptedResult", encryptedData);

                            resultString = resultJson.toString();
                        } else {
                            resultString = gson.toJson(passportNFCResponse);
                        }

                        PassportNFC.this.finishWithSuccess(resultString);
                    } catch (Exception ex) {
                        PassportNFC.this.finishWithError("Failed parsing result, please try again");
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                finishWithError(e.getMessage());
            }
        };

        // Line breaks are removed from the Base64 face image before upload, so the service
        // receives it as one continuous string.
        String faceImage = passportNFCRecord.getFaceImageBase64().replace("\n", "");

        // The service call runs on a new worker thread so it stays off the main thread. An
        // exception while building or starting it ends the activity with its message.
        Runnable runnable = () -> {
            try {
                Assets.ekycService.updatePassportInfo(passportNFCRecord.getSurname(),
                        passportNFCRecord.getGender(),
                        passportNFCRecord.getSerialNumber(),
                        passportNFCRecord.getPersonalNumber(),
                        passportNFCRecord.getIssuerAuthority(),
                        passportNFCRecord.getNationality(),
                        passportNFCRecord.getBirthDate(),
                        passportNFCRecord.getExpiryDate(),
                        faceImage)
                        .setCallback(listener)
                        .execute();
            } catch (Exception ex) {
                finishWithError(ex.getMessage());
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }
}
