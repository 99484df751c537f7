/*
 * Runs a face liveness and face match scan against a face image already held in SdkConfig, then
 * returns the combined result to the caller. onCreate reads the options from the launching Intent
 * and checks that a stored face image path exists. It then checks camera permission, asking for it
 * with request code 10 when it is missing. Once a session opens, the scan screen is started with
 * request code 1. onActivityResult reads the scan outcome from SdkConfig, merges it into one JSON
 * object with derived flags, optionally encrypts it, and ends through finishWithSuccess,
 * finishWithError or finishWithCancel.
 */
package com.obrarel.e_verification_sdk.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.e_verification_sdk.LayoutRes;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.e_verification_sdk.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.e_verification_sdk.helper.CryptoHelper;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.e_verification_sdk.root.BaseVerificationActivity;

public class Ekyc extends BaseVerificationActivity {

    private boolean exportFace;
    private boolean faceAuto;
    String faceVerifyMethod;
    /**
     * Collects the result JSON across scan results handled by this instance. It starts empty, so
     * the first result parses unchanged, and later results are merged into it in onActivityResult.
     */
    private String resultBuffer = "";
    /**
     * onCreate overwrites this default with the CAMERA_FACING extra, which is passed on unchanged
     * to the scan screen.
     */
    private String cameraFacing = "FRONT";
    private boolean activeLiveness = false;

    /**
     * Picks the scan screen by which mobile services report SUCCESS: Google Play services first,
     * then Huawei Mobile Services. When neither does, the Google-based screen is used. Request
     * code 1 routes the outcome to onActivityResult.
     */
    private void PerformFaceScanning() {
        Intent i;
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)==com.google.android.gms.common.ConnectionResult.SUCCESS){
            i = new Intent(this, FaceLivenessMatchingAuto.class);
        }else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this)==com.huawei.hms.api.ConnectionResult.SUCCESS){
            i = new Intent(this, FaceLivenessMatchingHMS.class);
        }else{
            i = new Intent(this, FaceLivenessMatchingAuto.class);
        }
        i.putExtra("EXPORT_FACE", exportFace);
        i.putExtra("CAMERA_FACING", cameraFacing);
        i.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        i.putExtra("FACE_VERIFY_METHOD", faceVerifyMethod);
        startActivityForResult(i, 1);
    }

    /**
     * Returns null when the object is null, the key is absent, or the member is not a JSON object,
     * because the conversion exception is swallowed. Callers can therefore chain lookups such as
     * fetchJsonMember(fetchJsonMember(x,"faceResult"),"data").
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
     * Follows the same null-returning rules as fetchJsonMember. A member that cannot be read as a
     * string yields null instead of throwing.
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

    private final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };
    /**
     * Set from IF_ENCRYPTION. The result is encrypted only when this flag and
     * SdkConfig.isEncryptionEnabled() are both true.
     */
    private boolean ifEncryption = false;
    private String languageCode = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if finish() was already requested during super.onCreate(), so no layout or
        // session is started for a closing activity.
        if (isFinishing()) return;

        setContentView(LayoutRes.EKYC_LAYOUT);

        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        faceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        languageCode = getIntent().getStringExtra("LANGUAGE_CODE");
        faceVerifyMethod = getIntent().getStringExtra("FACE_VERIFY_METHOD");

        // Stores the caller's language in the shared SdkConfig before the session and scan screen
        // are started.
        SdkConfig.setLanguageCode(languageCode);

        String FaceImagePath = SdkConfig.getFaceImagePath();
        String CustomFailReason = SdkConfig.getCustomFailReason();

        // The scan is matched against a face image whose path SdkConfig already holds. With no
        // path the activity fails early, using the configured custom reason when one is set and a
        // fixed message otherwise.
        if(FaceImagePath.equals("")){
            finishWithError(CustomFailReason.equals("")?"No face image file found":SdkConfig.getCustomFailReason());
            return;
        }else{
            // When camera access is already held, the session starts now and its success callback
            // launches the scan. Otherwise permission is requested with code 10, and
            // onRequestPermissionsResult resumes the same path.
            if (SdkHelper.hasPermissions(context, cameraPermissions)) {
                SdkHelper.startSession(this::PerformFaceScanning, this::finishWithError);
            } else {
                ActivityCompat.requestPermissions(this, cameraPermissions, 10);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the scan screen, is handled. The outcome is read from
        // SdkConfig.getResultJson(), not from the returned Intent.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                try{
                    String json = SdkConfig.getResultJson();
                    JsonObject rawResult = JsonParser.parseString(json).getAsJsonObject();
                    // The face data may be wrapped in a faceResult object or sit at the top level;
                    // both shapes are read through faceResult below.
                    JsonObject faceResult = rawResult.has("faceResult") ? fetchJsonMember(rawResult,"faceResult") : rawResult;

                    if(fetchStringMember(faceResult,"status").equals("error")){
                        String errorCode = fetchStringMember(faceResult,"code");
                        String errorMessage = fetchStringMember(faceResult,"message");
                        finishWithError(errorMessage);
                    }else{
                        // Appending to resultBuffer and replacing "}{" or "} {" with a comma joins
                        // consecutive JSON objects into one. For example, {"a":1} followed by
                        // {"b":2} becomes {"a":1,"b":2}. On the first result the buffer is just
                        // this JSON.
                        json = json.trim();
                        resultBuffer+=json;
                        resultBuffer=resultBuffer.replace("}{",",");
                        resultBuffer=resultBuffer.replace("} {",",");
                        rawResult = JsonParser.parseString(resultBuffer).getAsJsonObject();
                        rawResult.addProperty("sessionId", fetchStringMember(faceResult,"sessionId"));
                        JsonObject faceData = fetchJsonMember(faceResult,"data");
                        // Both livenessDetected and faceIsMatch must be present in data. A missing
                        // one throws into the catch block and yields the generic parsing error.
                        Boolean livenessDetected = faceData.get("livenessDetected").getAsBoolean();
                        Boolean faceIsMatch = faceData.get("faceIsMatch").getAsBoolean();

                        rawResult.addProperty("livenessDetected",livenessDetected);
                        rawResult.addProperty("faceIsMatch",faceIsMatch);
                        // Both checks must pass: liveness true with match false gives ekycSuccess
                        // false.
                        rawResult.addProperty("ekycSuccess",livenessDetected&&faceIsMatch);

                        // Pending only when eKYC succeeded and the acceptance status is 2
                        rawResult.addProperty("isPending",
                                rawResult.get("ekycSuccess").getAsBoolean()
                                        && faceData.has("ekycAcceptanceStatus")
                                        && faceData.get("ekycAcceptanceStatus").getAsInt() == 2);

                        // This removes ekycAcceptanceStatus only from the object being returned.
                        // faceData comes from the earlier, separate parse, so isPending above
                        // still sees the value.
                        if(fetchJsonMember(fetchJsonMember(rawResult,"faceResult"),"data").has("ekycAcceptanceStatus")){
                            fetchJsonMember(fetchJsonMember(rawResult,"faceResult"),"data").remove("ekycAcceptanceStatus");
                        }

                        String returnData;
                        // The encrypted form is a small wrapper,
                        // {"sessionId":...,"encryptedResult":...}, so the caller can still match
                        // the session without decrypting. Otherwise the full result object is
                        // returned as plain JSON.
                        if(ifEncryption && SdkConfig.isEncryptionEnabled()){
                            returnData = CryptoHelper.encrypt(rawResult.toString(),
                                    SdkConfig.getEncryptionKey(),
                                    SdkConfig.getEncryptionIv(),
                                    SdkConfig.getEncryptionPadding(),
                                    SdkConfig.getEncryptionAlgorithm(),
                                    SdkConfig.getEncryptionMode());

                            JsonObject encryptedResult = new JsonObject();
                            encryptedResult.addProperty("sessionId", fetchStringMember(faceResult,"sessionId"));
                            encryptedResult.addProperty("encryptedResult", returnData);
                            returnData = encryptedResult.toString();
                        }else{
                            rawResult.addProperty("sessionId", fetchStringMember(faceResult,"sessionId"));
                            returnData = rawResult.toString();
                        }
                        finishWithSuccess(returnData);
                    }

                }catch (Exception ex){
                    // Any parse failure or missing field in the success branch ends here with one
                    // generic message.
                    ex.printStackTrace();
                    finishWithError("Failed parsing result, please try again");
                }
            } else if (!isFinishing()) {
                // A non-OK scan result counts as cancellation, unless the activity is already
                // finishing.
                finishWithCancel();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 matches the request made in onCreate. The permission is rechecked rather than
        // read from grantResults; when granted, the same session-then-scan path runs, and a
        // refusal ends the activity.
        if (requestCode == 10) {
            try {
                if (SdkHelper.hasPermissions(context, cameraPermissions)) {
                    SdkHelper.startSession(this::PerformFaceScanning, this::finishWithError);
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
