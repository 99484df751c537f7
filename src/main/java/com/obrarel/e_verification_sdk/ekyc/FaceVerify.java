/*
 * Verifies a person's face for a "verification" or "renewal" flow and returns the scan result to
 * the caller. onCreate reads identity and session extras, stores the dash-free IC number, session
 * ID and flow type in SdkConfig, and validates the inputs. The verification flow chains backend
 * calls through callbacks: requestVerification calls verifyHashing, submitFaceMatch calls
 * updateHashInfo, and only a successful reply to that starts PerformFaceScanning. The renewal flow
 * starts the scan at once. onActivityResult turns the scan outcome from SdkConfig into the
 * returned JSON, optionally encrypted. When a callback URL is configured, it also posts that
 * result through submitVerification.
 */
package com.obrarel.e_verification_sdk.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.e_verification_sdk.LayoutRes;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.SdkResources;
import com.obrarel.e_verification_sdk.faceliveness.FaceActiveLiveness;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.e_verification_sdk.helper.ActivityHelper;
import com.obrarel.e_verification_sdk.helper.CryptoHelper;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;
import com.obrarel.e_verification_sdk.root.BaseVerificationActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class FaceVerify extends BaseVerificationActivity {

    private boolean exportFace;
    private boolean faceAuto;

    /**
     * Collects result JSON across scan results in this instance. It starts empty and later results
     * are merged in by the "}{" replacement in onActivityResult.
     */
    private String resultBuffer = "";

    private String cameraFacing = "FRONT";
    private boolean activeLiveness = false;
    private final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };
    private boolean ifEncryption = false;
    private String languageCode = "en";

    /**
     * flowType and flowMode both hold "verification" or "renewal", chosen in onCreate from
     * K_VERIFICATION. flowType is sent to the scan screen and to saveFaceVerifyResponse.
     */
    String flowType;
    String flowMode;
    String faceVerifyMethod;
    String name;
    String icNumber;
    /**
     * The IC number with dashes removed, for example "900101-14-5678" becomes "900101145678".
     * onCreate stores this form through SdkConfig.setIcNumber.
     */
    String normalizedIcNumber = "";
    private String fvSessionId;

    /**
     * True on the verification path and false on renewal. It is forwarded to the scan screen as
     * SKIP_REG_SERVER.
     */
    private boolean skipRegServer;
    boolean isVerification = false; // "verification" vs "renewal"
    private boolean ekycPath = false;
    /**
     * Set from the verifyHashing reply: false on code 1607, true on a non-error reply. It is
     * passed to submitFaceMatch as launchScan.
     */
    private boolean faceRegistered = false;
    boolean pendingFlag = false;

    String lastMessage = "";

    /**
     * Starts the active liveness screen, or the face matching screen for the
     * available mobile services, and waits for its result in onActivityResult().
     */
    private void PerformFaceScanning() {
        Intent i;
        // Active liveness takes precedence over the services check. Otherwise Google Play services
        // is tried first, then Huawei Mobile Services, and the Google-based screen is used when
        // neither is available.
        if (activeLiveness) {
            i = new Intent(this, FaceActiveLiveness.class);
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            i = new Intent(this, FaceLivenessMatchingAuto.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            i = new Intent(this, FaceLivenessMatchingHMS.class);
        } else {
            i = new Intent(this, FaceLivenessMatchingAuto.class);
        }
        i.putExtra("EXPORT_FACE",             exportFace);
        i.putExtra("CAMERA_FACING",           cameraFacing);
        i.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        i.putExtra("FACE_VERIFY_METHOD",      faceVerifyMethod);
        i.putExtra("NAME",                    name);
        i.putExtra("IC_NUMBER",               icNumber);
        // The name, IC number and session ID are never null here, because onCreate replaces
        // missing extras with "".
        i.putExtra("FV_SESSION_ID",           fvSessionId);
        i.putExtra("SKIP_REG_SERVER",         skipRegServer);
        i.putExtra("FLOW_TYPE",               flowType);
        startActivityForResult(i, 1);
    }

    /**
     * Returns null when the object is null, the key is absent, or the member is not a JSON object,
     * because the conversion exception is swallowed.
     */
    private JsonObject fetchJsonMember(JsonObject JsonObj, String ObjName){
        if(JsonObj==null)return null;
        if(!JsonObj.has(ObjName))return null;
        JsonObject jsonMember = null;

        try{
            jsonMember=JsonObj.get(ObjName).getAsJsonObject();
        }catch (Exception ex){

        }
        return jsonMember;
    }

    /**
     * Follows the same null-returning rules as fetchJsonMember, for members read as strings.
     */
    private String fetchStringMember(JsonObject JsonObj, String ObjName){
        if(JsonObj==null)return null;
        if(!JsonObj.has(ObjName))return null;
        String stringMember = null;

        try{
            stringMember=JsonObj.get(ObjName).getAsString();
        }catch (Exception ex){

        }
        return stringMember;
    }

    /**
     * Posts the final result and faceResult status to saveFaceVerifyResponse, together with the
     * flow type, session ID and the IC number held in SdkConfig. It runs after finishWithSuccess,
     * so its callbacks only log and a failure does not reach the caller.
     */
    private void submitVerification(String result, String status){

        /* ── ensure network before posting ── */
        if (!SdkHelper.middlewareService.hasToken()) {
            // Without a token nothing can be posted, so the activity ends with the connection
            // error message.
            finishWithError(getResources().getString(SdkResources.connectionErrorMessage));
            return;
        }

        ResponseListener submitCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object Data) {
                Log.d(className, "Data:" + Data.toString());
            }
            @Override
            public void onError(Exception ex) {
                Log.d(className, "Error:" + ex.toString());
            }
        };

        try {
            SdkHelper.middlewareService.saveFaceVerifyResponse(flowType, result, status, fvSessionId, SdkConfig.getIcNumber())
                .setCallback(submitCallback)
                .execute();
        } catch (Exception ex) {
            Log.d(className, "Error" + ex.getMessage());
        }
    }

    /**
     * Checks run in order: name, IC number, IC format, then session ID, and the first failure
     * wins. Each failure calls finishWithError before returning false, so the caller only has to
     * return.
     */
    private boolean validateInputs(String name, String icNumber, String fvSessionId){
        String errMessage;

        if(name.equals("")){
            errMessage = "Name is empty";
            finishWithError(errMessage);            
            return false;
        }

        if(icNumber.equals("")){
            errMessage = "IC Number is empty";
            finishWithError(errMessage);            
            return false;
        }
        boolean IC12IsValidFormat = false;
        boolean ICNewIsValidFormat   = false;

        // A 12-character IC must be all digits, as in "900101145678". The dashed form must be
        // exactly 6-2-4 digits, as in "900101-14-5678". An 11-digit "90010114567" matches neither
        // and is rejected.
        if(icNumber.length()==12){
            IC12IsValidFormat = icNumber.matches("\\d+");
        }
        ICNewIsValidFormat = Pattern.matches("\\d{6}-\\d{2}-\\d{4}", icNumber);

        if(!IC12IsValidFormat && !ICNewIsValidFormat){
            errMessage = "Invalid IC number format";
            finishWithError(errMessage);            
            return false;
        }else if(fvSessionId.equals("")){
            errMessage = "Face verify session ID is empty";
            finishWithError(errMessage);            
            return false;
        }

        return true;                           // all checks passed — safe to capture face
    }

    /**
     * Sends the name and IC number to the backend, then requests the face match.
     * On success the face match is requested with the scan enabled.
     * On error code 1607 the face match is requested with the scan disabled,
     * and the backend message is shown afterwards.
     * Any other error → finishWithError().
     */
    private void requestVerification(String name, String icNumber){
        /* ── ensure network before posting ── */
        if (!SdkHelper.middlewareService.hasToken()) {
            finishWithError(getResources().getString(SdkResources.connectionErrorMessage));
            return;
        }

        ResponseListener verifyHashingCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object Data) {
                // The progress dialog is dismissed on every reply before its content is examined.
                DismissProgressDialog();
                try {
                    JSONObject jsonObj;
                    jsonObj = new JSONObject((String)Data);

                    // A reply without a status field triggers no further call and no finish.
                    if (jsonObj.has("status")) {
                        String responseStatus = jsonObj.optString("status");
                        String code           = jsonObj.optString("code");
                        if(responseStatus.equals("error")){
                            String errorMessage = jsonObj.optString("message");
                            if(code.equals("1607")){
                                faceRegistered = false;
                                submitFaceMatch(name, icNumber, faceRegistered, errorMessage);
                            }else{
                                finishWithError(errorMessage);
                            }
                        }else{
                            faceRegistered = true;
                            submitFaceMatch(name, icNumber, faceRegistered, "");
                        }
                    }
                } catch (Exception ex) {
                    finishWithError(ex.getMessage());
                }
            }
            @Override
            public void onError(Exception ex) {
                finishWithError(ex.getMessage());
            }
        };

        try {
            // Replies arrive on verifyHashingCallback. An exception while building or starting the
            // request ends the activity with its message.
            SdkHelper.middlewareService.verifyHashing(name , icNumber, fvSessionId)
                .setCallback(verifyHashingCallback)
                .execute();
        } catch (Exception ex) {
            finishWithError(ex.getMessage());
        }
    }

    /**
     * Calls the face match endpoint. On success the face scan is started when
     * {@code launchScan} is true, otherwise {@code scanMessage} is shown.
     */
    private void submitFaceMatch(String name , String icNumber, boolean launchScan, String scanMessage){

        /* ── ensure network before posting ── */
        if (!SdkHelper.middlewareService.hasToken()) {
            finishWithError(getResources().getString(SdkResources.connectionErrorMessage));
            return;
        }

        ResponseListener updateHashInfoCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object Data) {
                try {
                    JSONObject jsonObj;
                    jsonObj = new JSONObject((String)Data);

                    if (jsonObj.has("status")) {
                        String responseStatus = jsonObj.optString("status");
                        String resBody        = jsonObj.optString("message");
                        // Only a "success" reply continues. With launchScan false the activity
                        // then ends with scanMessage, which on the 1607 path is the verifyHashing
                        // error text.
                        if(responseStatus.equals("success")){
                            if(launchScan){
                                PerformFaceScanning();
                            }
                            else {
                                finishWithError(scanMessage);
                            }
                        }else{
                            finishWithError(resBody);
                        }
                    }
                } catch (Exception ex) {
                    finishWithError(ex.getMessage());
                }
            }
            @Override
            public void onError(Exception ex) {
                finishWithError(ex.getMessage());
            }
        };

        try {
            // The same launchScan flag is also sent as the third argument of updateHashInfo.
            SdkHelper.middlewareService.updateHashInfo(name, icNumber, launchScan)
                .setCallback(updateHashInfoCallback)
                .execute();
        } catch (Exception ex) {
            finishWithError(ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if finish() was already requested during super.onCreate().
        if (isFinishing()) return;
        setContentView(LayoutRes.EKYC_LAYOUT);

        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        faceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        languageCode = getIntent().getStringExtra("LANGUAGE_CODE");
        // Missing name, IC number and session ID become "", so validateInputs can call equals on
        // them and report an empty value.
        name = getIntent().getStringExtra("NAME") == null ? "" : getIntent().getStringExtra("NAME");
        icNumber = getIntent().getStringExtra("IC_NUMBER") == null ? "" : getIntent().getStringExtra("IC_NUMBER");
        fvSessionId = getIntent().getStringExtra("FV_SESSION_ID") == null ? "" : getIntent().getStringExtra("FV_SESSION_ID");
    
        // When the extra is absent, the field's initial false is kept, which selects the renewal
        // flow.
        isVerification = getIntent().getBooleanExtra("K_VERIFICATION", isVerification);

        normalizedIcNumber = icNumber.replace("-","");
        // SdkConfig receives the IC number, session ID and flow type before validation, so they
        // are stored even when validation then ends the activity.
        SdkConfig.setIcNumber(normalizedIcNumber);
        SdkConfig.setSessionId(fvSessionId);

        flowMode = isVerification ? "verification" : "renewal";
        flowType = flowMode;
        SdkConfig.setFlowType(flowType);

        /* ── validate before doing anything else ────── */
        if (!validateInputs(name, icNumber, fvSessionId)) {
            // finishWithError already called inside validateInputs()
            return;
        }

        faceVerifyMethod = getIntent().getStringExtra("FACE_VERIFY_METHOD");
        SdkConfig.setLanguageCode(languageCode);
        ActivityHelper.prepare(this);

        //Check Routing
        if(isVerification){
            ekycPath = true;
            skipRegServer = true;
            SdkHelper.startSession(() -> requestVerification(name , icNumber), this::finishWithError);
        }else{
            ekycPath = false;
            skipRegServer = false;

            //Start face scanning directly
            SdkHelper.startSession(this::PerformFaceScanning, this::finishWithError);
        }
    }

    /**
     * Receives the result of the face scan screen and returns it to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is processed. The outcome is read from
        // SdkConfig.getResultJson(), not from data.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                String rawJson = SdkConfig.getResultJson();
                JsonObject rawResult = JsonParser.parseString(rawJson).getAsJsonObject();

                if (!rawResult.has("faceResult")) {
                    // Server returned an error / message JSON instead of faceResult
                    String errorMessage = "Internal Server Error";
                    // "Internal Server Error" stays unless the top-level status is "error", in
                    // which case the server's message replaces it.
                    if (rawResult.get("status").getAsString().equals("error")) {
                        errorMessage = rawResult.get("message").getAsString();
                    }
                    
                    finishWithError(errorMessage);
                    return;
                }

                JsonObject faceResult = fetchJsonMember(rawResult, "faceResult");

                // An error status inside faceResult ends the activity with faceResult's message.
                if (fetchStringMember(faceResult, "status").equals("error")) {
                    fetchStringMember(faceResult, "code");  
                    String errorMessage = fetchStringMember(faceResult, "message");
                   
                    finishWithError(errorMessage);
                    
                } else {
                    // Build the enriched result JSON
                    String status = fetchStringMember(faceResult, "status");
                    // Consecutive JSON objects in the buffer are joined into one by turning "}{"
                    // or "} {" into a comma. For example, {"a":1}{"b":2} becomes {"a":1,"b":2}.
                    rawJson = rawJson.trim();
                    resultBuffer += rawJson;
                    resultBuffer = resultBuffer.replace("}{", ",");
                    resultBuffer = resultBuffer.replace("} {", ",");

                    rawResult = JsonParser.parseString(resultBuffer).getAsJsonObject();
                    rawResult.addProperty("sessionId", faceResult.get("sessionId").getAsString());
                    // data must contain livenessDetected and faceIsMatch. A missing one throws
                    // into the catch block and yields the generic parsing error.
                    JsonObject faceData = fetchJsonMember(faceResult, "data");

                    Boolean livenessDetected = faceData.get("livenessDetected").getAsBoolean();
                    Boolean faceIsMatch      = faceData.get("faceIsMatch").getAsBoolean();

                    rawResult.addProperty("livenessDetected", livenessDetected);
                    rawResult.addProperty("faceIsMatch",      faceIsMatch);
                    // Both checks must pass: liveness true with match false gives ekycSuccess
                    // false.
                    rawResult.addProperty("ekycSuccess",      livenessDetected && faceIsMatch);

                    // ekycAcceptanceStatus is removed from the returned faceResult.data. The
                    // faceData read above comes from a separate parse and is left unchanged.
                    if (fetchJsonMember(fetchJsonMember(rawResult, "faceResult"), "data")
                            .has("ekycAcceptanceStatus")) {
                        fetchJsonMember(fetchJsonMember(rawResult, "faceResult"), "data")
                                .remove("ekycAcceptanceStatus");
                    }

                    String returnData;
                    // The encrypted form is a wrapper, {"sessionId":...,"encryptedResult":...}, so
                    // the session can be matched without decrypting. Otherwise the full result is
                    // returned as plain JSON.
                    if (ifEncryption && SdkConfig.isEncryptionEnabled()) {
                        returnData = CryptoHelper.encrypt(rawResult.toString(), SdkConfig.getEncryptionKey(), SdkConfig.getEncryptionIv(), SdkConfig.getEncryptionPadding(), SdkConfig.getEncryptionAlgorithm(), SdkConfig.getEncryptionMode());
                        JsonObject encryptedResult = new JsonObject();
                        encryptedResult.addProperty("sessionId", fetchStringMember(faceResult, "sessionId"));
                        encryptedResult.addProperty("encryptedResult", returnData);
                        returnData = encryptedResult.toString();
                    } else {
                        rawResult.addProperty("sessionId", faceResult.get("sessionId").getAsString());
                        returnData = rawResult.toString();
                    }

                    // The result is handed back first; the optional post that follows cannot
                    // change what the caller receives.
                    finishWithSuccess(returnData);

                    // The result is posted only when a callback URL is configured. status is the
                    // faceResult status, which on this path is not "error".
                    if (SdkConfig.getCallbackUrl() != null && !SdkConfig.getCallbackUrl().isEmpty()) {
                        submitVerification(returnData, status);
                    }
                }

            } catch (Exception ex) {
                // Any parse failure or missing field above ends here with one generic message.
                ex.printStackTrace();
                finishWithError("Failed parsing result, please try again");
            }
        } else if (requestCode == 1 && !isFinishing()) {
            // A non-OK scan result counts as cancellation, unless the activity is already
            // finishing.
            finishWithCancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 10, when camera access is now held, the scan starts directly without opening a
        // new session; otherwise the activity ends with an error.
        if (requestCode == 10) {
            try {
                if (SdkHelper.hasPermissions(context, cameraPermissions)) {
                    //Permission granted - start face scanning
                    PerformFaceScanning();
                } else {
                    finishWithError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                finishWithError("Failed getting permissions, please try again");
            }
        }
    }


}
