/*
 * Runs a full identity check as one activity: it scans an ID document, then the user's face, then
 * merges both JSON results into one reply. onCreate reads the options from the launching intent
 * and, once camera permission is held, starts an OCR screen. onActivityResult picks up each
 * screen's JSON from ObraRelApp.getResult() and rejects error or fraud flags. It stores the ID
 * result in the result field and then starts face scanning. On the face result it joins the two
 * JSON texts, adds summary flags, and finishes with plain or encrypted JSON.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.faceliveness.FaceActiveLiveness;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.EncryptionHelper;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.obrarel.ekyc110.root.BaseActivity;

import java.util.Objects;

public class Ekyc extends BaseActivity
{
    /**
     * Both are required and always compared case-insensitively; onCreate finishes with "Missing
     * Parameter" when either extra is absent, so later code may dereference them freely.
     */
    private String countryCode;
    private String idType;

    private static final int ACTIVITY_OCR_CAPTURE_IC = 1; // ID capture for MyKad and other identity cards
    /**
     * Accepted by the face branch of onActivityResult alongside ACTIVITY_FACE_SCANNING, so both
     * codes get the same validation and merging.
     */
    private static final int ACTIVITY_FACE_ACTIVE_LIVENESS = 2;
    private static final int ACTIVITY_FACE_SCANNING = 3; // Face scanning
    private static final int ACTIVITY_OCR_CAPTURE_PASSPORT = 4; // ID capture for Passport
    /**
     * Request code for the camera permission dialog, checked in onRequestPermissionsResult to
     * ignore other permission requests.
     */
    private static final int PERMISSION_TAG = 10;

    private boolean isDebug = false;
    private boolean isMyKadAuto,isExportMyKadFace, isFaceAuto;

    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null when the caller
     * sends no such extra.
     */
    private String cameraFacing = "FRONT";
    private boolean activateActiveLiveness = false;
    private boolean ifEncryption = false;
    private String selectedLanguage = "bm";

    /**
     * The three checking flags default to true through onCreate's getBooleanExtra defaults, not
     * through these initialisers.
     */
    private boolean isHashChecking = false;
    private boolean isFaceIcChecking = false;
    private boolean isFaceChecking = false;
    String qualityMode;

    private boolean qualityHybrid, qualityAuto, qualityManual;

    /**
     * Only the camera permission is requested and checked before any scanning screen is opened.
     */
    private final String[] PERMISSIONS = { Manifest.permission.CAMERA };

    /**
     * Holds the ID result JSON between the OCR return and the face return; the face handler
     * appends the face JSON text to it.
     */
    private String result;


    /**
     * Starts the face active liveness screen
     */
    private void PerformFaceActiveLiveness()
    {
        Intent intent = new Intent(Ekyc.this, FaceActiveLiveness.class);
        // The same four extras are passed by PerformFaceScanning, so both launch paths configure
        // the face screen alike.
        intent.putExtra("EXPORT_FACE", isExportMyKadFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activateActiveLiveness);
        intent.putExtra("FACE_CHECKING", isFaceChecking);
        // Uses ACTIVITY_FACE_SCANNING as the request code, so the result lands in the same
        // onActivityResult branch as ordinary face scanning.
        startActivityForResult(intent, ACTIVITY_FACE_SCANNING);
    }

    /**
     * Starts the face scanning screen that fits the available mobile services
     */
    private void PerformFaceScanning()
    {
        Intent intent;
        // The choice runs in priority order: active liveness wins regardless of services, then
        // Google Play services, then Huawei Mobile Services. FaceLivenessMatchingAuto is the
        // fallback when neither service reports SUCCESS.
        if (activateActiveLiveness) {
            intent = new Intent(Ekyc.this, FaceActiveLiveness.class);
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);
        } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingHMS.class);
        } else {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);
        }
        intent.putExtra("EXPORT_FACE", isExportMyKadFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activateActiveLiveness);
        intent.putExtra("FACE_CHECKING", isFaceChecking);
        // The face result comes back to onActivityResult, which merges it with the ID JSON already
        // held in result.
        startActivityForResult(intent, ACTIVITY_FACE_SCANNING);
    }

    /**
     * Starts the OCR screen that fits the country and ID type
     */
    private void PerformOCRScanning()
    {
        Intent intent;

        // Checked before the passport case, so a passport from any country, "MYS" included, falls
        // through to the PASSPORT branch.
        if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID")) {
            intent = new Intent(Ekyc.this, MyKadOcr.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // AUTO_CAPTURE is only ever set to true; when isMyKadAuto is false the extra is left
            // out and the OCR screen uses its own default.
            if (isMyKadAuto) {
                intent.putExtra("AUTO_CAPTURE", true);
            }

            intent.putExtra("EXPORT_FACE", isExportMyKadFace);
            intent.putExtra("ID_TYPE", "mykad");
            intent.putExtra("OCR_METHOD", ObraRelApp.METHOD_EKYC);
            // Only this branch forwards the hash, face-on-card and face checking switches; the
            // other two ID routes never send them.
            intent.putExtra("HASH_CHECKING", isHashChecking);
            intent.putExtra("FACE_IC_CHECKING", isFaceIcChecking);
            intent.putExtra("FACE_CHECKING", isFaceChecking);
        } else if (idType.equalsIgnoreCase("PASSPORT")) {
            intent = new Intent(Ekyc.this, PassportOcr.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("EXPORT_FACE", isExportMyKadFace);
            intent.putExtra("ID_TYPE", "passport");
            intent.putExtra("OCR_METHOD", ObraRelApp.METHOD_EKYC);
            intent.putExtra("QUALITY_MODE", qualityMode);
            // Passports use their own request code so onActivityResult can wrap the result under a
            // "passport" key; the early return skips the shared tail below.
            startActivityForResult(intent, ACTIVITY_OCR_CAPTURE_PASSPORT);
            return;
        } else {
            intent = new Intent(Ekyc.this, MyKadOcr.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("EXPORT_FACE", isExportMyKadFace);
            // Builds the ID type from both inputs in lower case, for example country "ABC" with
            // type "XY" gives "abc_xy".
            intent.putExtra("ID_TYPE", countryCode.toLowerCase() + "_" + idType.toLowerCase());
            intent.putExtra("OCR_METHOD", ObraRelApp.METHOD_EKYC);
        }
        intent.putExtra("QUALITY_MODE", qualityMode);
        // Both the MYS ID route and the generic route share this request code and therefore the
        // same result handling.
        startActivityForResult(intent, ACTIVITY_OCR_CAPTURE_IC);
    }

    /**
     * Returns the named member as a JsonObject, or null when obj is null or the key is absent. A
     * member that is JSON null, a primitive or an array makes getAsJsonObject throw; the empty
     * catch turns that into null too.
     */
    private JsonObject fetchJsonMember(JsonObject obj, String name)
    {
        if(obj == null)
        {
            return null;
        }
        if(!obj.has(name))
        {
            return null;
        }
        JsonObject out = null;
        try
        {
            JsonElement elm = obj.get(name);
            if(elm == null)
            {
                return null;
            }
            out = elm.getAsJsonObject();
        }
        catch (Exception e)
        {

        }
        return out;
    }

    /**
     * Returns the named member as text, or null when obj is null, the key is absent, or the value
     * cannot be read as a string. Objects, arrays and JSON null throw inside getAsString and are
     * swallowed. Numbers and booleans come back in string form, for example 5 becomes "5".
     */
    private String fetchStringMember(JsonObject obj, String name)
    {
        if(obj == null)
        {
            return null;
        }
        if(!obj.has(name))
        {
            return null;
        }
        String out = null;
        try
        {
            JsonElement elm = obj.get(name);
            if(elm == null)
            {
                return null;
            }
            out = elm.getAsString();
        }
        catch (Exception e)
        {

        }
        return out;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The try around all branches sends any exception not caught inside a branch, such as a
        // null member dereferenced, to the generic "Failed parsing result" error.
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            if (requestCode == ACTIVITY_OCR_CAPTURE_IC)
            {
                // A cancelled or failed ID capture returns here without finishing this activity.
                if (resultCode != RESULT_OK) {
                    return;
                }
                String sessionResult = "";

                boolean hasError = false;

                try {
                    // The OCR JSON is read from the shared ObraRelApp result, not from the
                    // returned intent.
                    String ocrResult = ObraRelApp.getResult();
                    String sessionId = ObraRelApp.getSessionId();

                    // Text that is not a JSON object throws here and reaches the inner catch,
                    // which reports a parsing failure.
                    JsonObject obj = JsonParser.parseString(ocrResult).getAsJsonObject();
                    //validate result
                    String status = "";
                    // A top-level "error" status ends the flow with the reported message, which is
                    // null when no "message" member exists.
                    if (obj.has("status")) {
                        status = obj.get("status").getAsString();
                        if (status.equals("error")) {
                            hasError = true;
                            String code = fetchStringMember(obj, "code");
                            String message = fetchStringMember(obj, "message");
                            finishWithError(message);
                            return;
                        }
                    }

                    // If idFront is missing, frontStatus below becomes null and the equals call
                    // throws, so the catch reports a parsing failure.
                    JsonObject idFront = fetchJsonMember(obj, "idFront");
                    JsonObject idBack = null;
                    String idBackStatus = "";
                    // The back side is optional here; idBack and idBackStatus stay null and ""
                    // when the OCR result has no "idBack" key.
                    if(obj.has("idBack"))
                    {
                        idBack = fetchJsonMember(obj, "idBack");
                        idBackStatus = fetchStringMember(idBack, "status");
                    }

                    String frontStatus = fetchStringMember(idFront, "status");
                    if (frontStatus.equals("error")) {
                        hasError = true;
                        String message = fetchStringMember(idFront, "message");
                        finishWithError(message);
                        return;
                    }

                    JsonObject idFrontData = fetchJsonMember(idFront, "data");
                    // idFrontData must exist. If it is null, this throws and the catch reports a parsing
                    // failure.
                    if (idFrontData.has("jpnHashValid")) {
                        // The checks run in a fixed order: hash validity, then face-on-card
                        // validity, then fraud. The first failure finishes the activity and
                        // returns, so only one error message is ever reported.
                        boolean valid = idFrontData.get("jpnHashValid").getAsBoolean();
                        if (!valid) {
                            hasError = true;
                            String message = "Potential fraud attempt detected on ID hash checking with identity card";
                            finishWithError("Potential fraud attempt detected on ID hash checking" +
                                    " with identity card");

                            return;
                        }
                    }

                    if (!hasError && idFrontData.has("jpnFaceValid")) {
                        boolean valid = idFrontData.get("jpnFaceValid").getAsBoolean();
                        if (!valid) {
                            hasError = true;
                            String message = "Potential fraud attempt detected on face matching " +
                                    "with identity card";
                            finishWithError(message);

                            return;
                        }
                    }

                    JsonObject data;
                    // Fraud stops the flow only when isValid is false and idFraudDetected is true.
                    // With isValid false and no idFraudDetected key, the flow continues and the
                    // false value later shows up as idFrontIsValid.
                    if (!hasError && idFrontData.has("isValid")) {
                        boolean valid = idFrontData.get("isValid").getAsBoolean();
                        boolean isFraudDetected = !valid && idFrontData.has("idFraudDetected")
                                && idFrontData.get("idFraudDetected").getAsBoolean();

                        if (isFraudDetected) {
                            hasError = true;
                            String message = "Potential fraud attempt detected";
                            finishWithError(message);

                            return;
                        }
                    }

                    // frontStatus was already checked above, so this branch is never taken.
                    if(frontStatus.equals("error"))
                    {
                        String code = fetchStringMember(idFront, "code");
                        String message = fetchStringMember(idFront, "message");
                        finishWithError(message);
                        return;
                    }

                    // If idBack exists but has no readable "status", idBackStatus is null and this
                    // equals call throws, which ends as a parsing failure.
                    if(idBack != null && idBackStatus.equals("error"))
                    {
                        String code = fetchStringMember(idBack, "code");
                        String message = fetchStringMember(idBack, "message");
                        finishWithError(message);
                        return;
                    }

                    // Re-reads idFront.data directly; a non-object value throws here, even though
                    // idFrontData above went through the null-returning helper.
                    data = idFront.get("data").getAsJsonObject();
                    if(data.has("frontID") )
                    {
                        // replace the front data with a copy of its "frontID" member
                        JsonElement frontElm = data.get("frontID");
                        JsonObject frontObj = frontElm.getAsJsonObject();
                        JsonElement frontData = frontObj.deepCopy();
                        idFront.remove("data");
                        idFront.add("data", frontData);
                        // Serialising obj keeps the replaced idFront.data in the stored text;
                        // without frontID the original OCR text is stored unchanged.
                        sessionResult = obj.toString().trim();
                    }
                    else
                    {
                        sessionResult = ocrResult.trim();
                    }

                    this.result = sessionResult;

                    // Starting face scanning only after result is set matters, because the face
                    // branch appends to this.result.
                    PerformFaceScanning();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hasError = true;
                    finishWithError("Failed parsing result, please try again");
                }
            }
            else if(requestCode == ACTIVITY_FACE_SCANNING || requestCode == ACTIVITY_FACE_ACTIVE_LIVENESS)
            {
                // A successful face result is checked in this order: top-level status, then
                // matchingResult.data flags, then the matchingResult status, then the
                // livenessResult status.
                if (resultCode == RESULT_OK)
                {
                    String sessionResult = "";

                    boolean hasError = false;

                    String faceScanningResult = ObraRelApp.getResult();

                    JsonObject faceResult = JsonParser.parseString(faceScanningResult).getAsJsonObject();
                    //validate result
                    String status = "";
                    if (faceResult.has("status")) {
                        status = faceResult.get("status").getAsString();
                        if (status.equals("error")) {
                            hasError = true;
                            String code = fetchStringMember(faceResult, "code");
                            String message = fetchStringMember(faceResult, "message");
                            finishWithError(message);
                            return;
                        }
                    }

                    // matchingResult must be present: the has call below dereferences it, and a
                    // null there ends in the outer catch's parsing error.
                    JsonObject matchingResult = fetchJsonMember(faceResult, "matchingResult");
                    JsonObject livenessResult = fetchJsonMember(faceResult, "livenessResult");
                    String matchingStatus = fetchStringMember(matchingResult, "status");
                    // A missing livenessResult leaves livenessStatus null; the equals check
                    // further down then throws and reports a parsing failure.
                    String livenessStatus = fetchStringMember(livenessResult, "status");


                    if (!hasError && matchingResult.has("data")) {
                        JsonObject data = matchingResult.getAsJsonObject("data");
                        if (data.has("jpnFaceValid")) {
                            boolean valid = data.get("jpnFaceValid").getAsBoolean();
                            if (!valid) {
                                hasError = true;
                                String message = "Face Matching score below threshold";
                                finishWithError(message);

                                return;
                            }
                        }

                        if (!hasError && data.has("livenessDetected")) {
                            boolean isDetected = data.get("livenessDetected").getAsBoolean();
                            if (!isDetected) {
                                hasError = true;
                                String message = "Liveness not detected";
                                finishWithError(message);

                                return;
                            }
                        }
                    }



                    if(!hasError)
                    {

                        // This status check runs after the data flags, so a false jpnFaceValid or
                        // livenessDetected is reported ahead of a matchingResult error status.
                        if (matchingStatus.equals("error")) {
                            String code = fetchStringMember(matchingResult, "code");
                            String message = fetchStringMember(matchingResult, "message");
                            hasError = true;
                            finishWithError(message);
                            return;
                        }

                        if (livenessStatus.equals("error")) {
                            String code = fetchStringMember(livenessResult, "code");
                            String message = fetchStringMember(livenessResult, "message");
                            hasError = true;
                            finishWithError(message);
                            return;
                        }
                        // merge the ID result and the face result into one JSON object
                        sessionResult = faceScanningResult.trim();
                        // Joins the two JSON texts by turning the closing and opening braces
                        // between them into a comma. For example {"idFront":{...}} followed by
                        // {"matchingResult":{...}} becomes
                        // {"idFront":{...},"matchingResult":{...}}. The second replace handles a
                        // single space between the two objects.
                        this.result = this.result + sessionResult;
                        this.result = this.result.replace("}{", ",");
                        this.result = this.result.replace("} {", ",");

                        try
                        {
                            String fullresult = this.result;
                            // The merged text is parsed again here, so obj is a separate tree from
                            // faceResult and matchingResult.
                            JsonObject obj = JsonParser.parseString(this.result).getAsJsonObject();
                            Boolean ekycSuccess;
                            // Passport rule: ekycSuccess is validCheckDigits AND faceIsMatch AND
                            // livenessDetected. The local value then becomes true only when that
                            // holds and ekycAcceptanceStatus equals 2. Here a missing
                            // ekycAcceptanceStatus throws into the catch below.
                            if (idType.equalsIgnoreCase("PASSPORT")) {
                                JsonObject matchingResultObj = fetchJsonMember(matchingResult, "data");
                                obj.addProperty("livenessDetected", matchingResultObj.get("livenessDetected").getAsBoolean());
                                obj.addProperty("faceIsMatch", matchingResultObj.get("faceIsMatch").getAsBoolean());

                                // The "passport" key exists because the passport branch wrapped
                                // the OCR result that way before face scanning.
                                JsonObject frontData = fetchJsonMember(obj, "passport");
                                JsonObject frontResultData = fetchJsonMember(frontData, "data");
                                obj.addProperty("passportIsValid", frontResultData.get("validCheckDigits").getAsBoolean());
                                ekycSuccess = frontResultData.get("validCheckDigits").getAsBoolean() && matchingResultObj.get("faceIsMatch").getAsBoolean() && matchingResultObj.get("livenessDetected").getAsBoolean();
                                obj.addProperty("ekycSuccess", ekycSuccess);

                                if(obj.get("ekycSuccess").getAsBoolean()){
                                    if(matchingResultObj.get("ekycAcceptanceStatus").getAsInt() == 2){
                                        ekycSuccess = true;
                                    }
                                    else{
                                        ekycSuccess = false;
                                    }
                                }
                                else{
                                    ekycSuccess = false;
                                }
                            }
                            else if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID"))
                            {
                                JsonObject matchingResultObj = fetchJsonMember(matchingResult, "data");
                                obj.addProperty("livenessDetected", matchingResultObj.get("livenessDetected").getAsBoolean());
                                obj.addProperty("faceIsMatch", matchingResultObj.get("faceIsMatch").getAsBoolean());

                                JsonObject frontData = fetchJsonMember(obj, "idFront");
                                JsonObject frontResultData = fetchJsonMember(frontData, "data");
                                obj.addProperty("idFrontIsValid", frontResultData.get("isValid").getAsBoolean());

                                JsonObject backData = fetchJsonMember(obj, "idBack");
                                JsonObject backResultData = fetchJsonMember(backData, "data");
                                // Assumes idBack survived into the merged JSON with a data object;
                                // a null backResultData throws here.
                                obj.addProperty("idBackIsValid", backResultData.get("isValid").getAsBoolean());

                                ekycSuccess = frontResultData.get("isValid").getAsBoolean() && backResultData.get("isValid").getAsBoolean() && matchingResultObj.get("faceIsMatch").getAsBoolean() && matchingResultObj.get("livenessDetected").getAsBoolean();
                                obj.addProperty("ekycSuccess", ekycSuccess);

                                if(obj.get("ekycSuccess").getAsBoolean()){
                                    if(matchingResultObj.get("ekycAcceptanceStatus").getAsInt() == 2){
                                        ekycSuccess = true;
                                    }
                                    else{
                                        ekycSuccess = false;
                                    }
                                }
                                else{
                                    ekycSuccess = false;
                                }
                            }
                            else {
                                JsonObject matchingResultObj = fetchJsonMember(matchingResult, "data");
                                obj.addProperty("livenessDetected", matchingResultObj.get("livenessDetected").getAsBoolean());
                                obj.addProperty("faceIsMatch", matchingResultObj.get("faceIsMatch").getAsBoolean());

                                JsonObject frontData = fetchJsonMember(obj, "idFront");
                                JsonObject frontResultData = fetchJsonMember(frontData, "data");

                                obj.addProperty("idFrontIsValid", frontResultData.get("isValid").getAsBoolean());

                                JsonObject backData;
                                String idBackStatus = "";
                                if (obj.has("idBack")) {
                                    backData = fetchJsonMember(obj, "idBack");
                                    idBackStatus = fetchStringMember(backData, "status");
                                }
                                else {
                                    backData = null;
                                }

                                // Example: with no idBack key, backData is null, so this else path
                                // stores a JSON null idBackIsValid. It then computes ekycSuccess
                                // from three flags instead of four.
                                if (backData != null && !idBackStatus.equals("error")) {
                                    JsonObject backResultData = fetchJsonMember(backData, "data");
                                    obj.addProperty("idBackIsValid", backResultData.get("isValid").getAsBoolean());
                                    ekycSuccess = frontResultData.get("isValid").getAsBoolean() && backResultData.get("isValid").getAsBoolean() && matchingResultObj.get("faceIsMatch").getAsBoolean() && matchingResultObj.get("livenessDetected").getAsBoolean();
                                }
                                else {
                                    // Stores a JSON null under "idBackIsValid", the key used when
                                    // the back side is present.
                                    obj.add("idBackIsValid", null);
                                    ekycSuccess = frontResultData.get("isValid").getAsBoolean() && matchingResultObj.get("faceIsMatch").getAsBoolean() && matchingResultObj.get("livenessDetected").getAsBoolean();
                                }

                                obj.addProperty("ekycSuccess", ekycSuccess);

                                if(obj.get("ekycSuccess").getAsBoolean()){
                                    // Unlike the passport and MYS ID rules, a missing
                                    // ekycAcceptanceStatus here gives false instead of an
                                    // exception.
                                    if (matchingResultObj.has("ekycAcceptanceStatus")) {
                                        if (matchingResultObj.get("ekycAcceptanceStatus").getAsInt() == 2) {
                                            ekycSuccess = true;
                                        } else {
                                            ekycSuccess = false;
                                        }
                                    } else {
                                        ekycSuccess = false;
                                    }
                                }
                                else{
                                    ekycSuccess = false;
                                }
                            }
                            // isPending takes the local value after the acceptance check, while
                            // the stored "ekycSuccess" keeps the value computed before it.
                            // Example: all checks true with ekycAcceptanceStatus 1 gives
                            // ekycSuccess true and isPending false.
                            obj.addProperty("isPending", ekycSuccess);

                            // ekycAcceptanceStatus is removed from the merged output only. The
                            // value used above was read from the separately parsed face result, so
                            // the removal has no effect on it.
                            JsonObject mergedMatchingResult = fetchJsonMember(obj, "matchingResult");
                            JsonObject matchingResultData = fetchJsonMember(mergedMatchingResult, "data");
                            if(matchingResultData.has("ekycAcceptanceStatus")){
                                matchingResultData.remove("ekycAcceptanceStatus");
                            }

                            JsonObject mergedLivenessResult = fetchJsonMember(obj, "livenessResult");
                            // Both matchingResult.data and livenessResult.data must be objects in
                            // the merged JSON, or a null dereference ends in the parsing-failure
                            // catch.
                            JsonObject livenessResultData = fetchJsonMember(mergedLivenessResult, "data");
                            if(livenessResultData.has("ekycAcceptanceStatus")){
                                livenessResultData.remove("ekycAcceptanceStatus");
                            }
                            // Encryption happens only when requested by IF_ENCRYPTION and
                            // ObraRelApp holds keys. The reply then is {"sessionId": ...,
                            // "encryptedResult": ...} with the whole merged JSON encrypted as a
                            // string.
                            if(ifEncryption && ObraRelApp.hasKeys())
                            {
                                fullresult = EncryptionHelper.encryptString(obj.toString(), ObraRelApp.getEncryptionKey(),
                                        ObraRelApp.getEncryptionIv(),
                                        ObraRelApp.getEncryptionPadding(),
                                        ObraRelApp.getEncryptionMode(),
                                        ObraRelApp.getEncryptionAlgorithm());
                                JsonObject resultStruct = new JsonObject();
                                // The session id always comes from the face result's
                                // matchingResult, not from the ID result or
                                // ObraRelApp.getSessionId().
                                resultStruct.addProperty("sessionId", fetchStringMember(matchingResult, "sessionId"));
                                resultStruct.addProperty("encryptedResult", fullresult);

                                fullresult = resultStruct.toString();
                            } else {
                                // Without encryption the session id is added as a top-level member
                                // of the merged JSON itself.
                                obj.addProperty("sessionId", fetchStringMember(matchingResult, "sessionId"));
                                fullresult = obj.toString();
                            }
                            finishWithSuccess(fullresult);
                            return;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            finishWithError("Failed parsing result, please try again");
                            return;
                        }
                    }

                } else if (intent != null) {
                    String status = intent.getStringExtra("STATUS");
                    if (Objects.equals(status, "CANCELLED")) {
                        finishWithCancel();
                    }
                }
            }
            else if (requestCode == ACTIVITY_OCR_CAPTURE_PASSPORT)
            {
                if (resultCode == RESULT_OK)
                {
                    String idResult = ObraRelApp.getResult();
                    boolean hasError = false;
                    // Unlike the ID branch, "status" is read without a has check, so a result
                    // lacking it throws and reaches the outer parsing-error catch.
                    JsonObject obj = JsonParser.parseString(idResult).getAsJsonObject();
                    //validate result
                    if(obj.get("status").getAsString().equals("error"))
                    {
                        hasError = true;
                        String code = fetchStringMember(obj, "code");
                        String message = fetchStringMember(obj, "message");
                        finishWithError( message);
                        return;
                    }

                    // Wraps the raw passport JSON under a "passport" key, for example
                    // {"status":"ok"} becomes {"passport": {"status":"ok"}}. The face merge and
                    // the passport rule then find it under that key.
                    this.result = String.format("{\"passport\": %s}", idResult);
                    this.result = this.result.trim();
                    // Passports go straight to face scanning; the fraud and back-side checks of
                    // the ID branch are not applied.
                    PerformFaceScanning();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finishWithError("Failed parsing result, please try again");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ekyc);
        this.mView = findViewById(R.id.fl_ekyc);

        // Each option comes from the launching intent; the boolean defaults given here apply when
        // the caller omits an extra.
        isMyKadAuto = getIntent().getBooleanExtra("MYKAD_AUTO", false);
        isExportMyKadFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        isFaceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        idType = getIntent().getStringExtra("ID_TYPE");
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        selectedLanguage = getIntent().getStringExtra("LANGUAGE_CODE");
        // The language is pushed into ObraRelApp before any scanning screen is started.
        ObraRelApp.setLanguageCode(selectedLanguage);
        isHashChecking = getIntent().getBooleanExtra("HASH_CHECKING", true);
        isFaceIcChecking = getIntent().getBooleanExtra("FACE_IC_CHECKING", true);
        isFaceChecking = getIntent().getBooleanExtra("FACE_CHECKING", true);

        qualityMode = getIntent().getStringExtra("QUALITY_MODE");

        // Checked before the permission step so that neither PerformOCRScanning nor the result
        // handler ever sees a null country or ID type.
        if (countryCode == null || idType == null) {
            finishWithError("Missing Parameter");
            return;
        }

        // With the camera already granted, OCR starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS))
        {
            PerformOCRScanning();
        }
        else
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is re-checked through Assets rather than from grantResults; denial finishes
        // the activity with an error instead of asking again.
        if (requestCode == PERMISSION_TAG)
        {
            try {
                if (Assets.isAllPermissionGranted(mContext, PERMISSIONS))
                {
                    PerformOCRScanning();
                } else {
                    finishWithError("Missing Camera & Record Audio Permissions");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                finishWithError("Failed getting permissions, please try again");
            }
        }
    }
}
