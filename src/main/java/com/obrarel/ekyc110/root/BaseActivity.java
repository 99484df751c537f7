/*
 * Base for the SDK's screens: it applies the chosen locale before the framework's onCreate,
 * onResume and onConfigurationChanged run, checks in onCreate that the eKYC service is
 * initialized, and offers shared dialog helpers. Results leave through three paths.
 * finishWithSuccess stores the JSON on ObraRelApp and returns RESULT_OK with a success STATUS.
 * finishWithError builds an error JSON and reuses that success path. finishWithCancel returns
 * RESULT_CANCELED with the cancel STATUS and session id, and a cancel reported by a child activity
 * is passed up the same way.
 */
package com.obrarel.ekyc110.root;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.LanguageHelper;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    protected View mView;
    protected Context mContext;
    protected Activity mActivity;

    /**
     * Holds only the most recent progress dialog; each showProgress call replaces it.
     */
    private ProgressDialog dialog;

    protected String TAG;


    private final String[] PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    /*
     * Gets the applicationId.
     */
    private String getAppPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Uses mView's context, so mView must be set before any dialog helper is used.
     */
    public AlertDialog.Builder BuildAlertDialog(String title, String message) {
        return new AlertDialog.Builder(mView.getContext(), android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
    }

    /**
     * Example: BACK or back gives the back camera; null, FRONT or any other text gives the front.
     */
    public com.otaliastudios.cameraview.controls.Facing decideCameraFacing(String facing){
        if(facing == null){
            // default front camera
            return com.otaliastudios.cameraview.controls.Facing.FRONT;
        }else{
            // use FRONT camera if the value is anything else
            return facing.equalsIgnoreCase("BACK") ? com.otaliastudios.cameraview.controls.Facing.BACK : com.otaliastudios.cameraview.controls.Facing.FRONT;
        }
    }

    public void DismissProgressDialog() {
        if (dialog != null)
            dialog.dismiss();
    }


    public void ShowAlertDialog(String title, String message) {
        BuildAlertDialog(title, message)
                .create().show();
    }

    /**
     * The old dialog is dismissed on the calling thread, while the new one is created on the UI
     * thread.
     */
    public void ShowProgressDialog(String title, String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        mActivity.runOnUiThread(() -> showProgress(title, message));
    }

    /**
     * Errors still leave with RESULT_OK and a success STATUS; only the JSON's status field marks
     * them. The code is mapped from the raw message, before normalizeMessage rewrites it, e.g.
     * Liveness Not Detected gives code F001.
     */
    protected void finishWithError(String errMessage) {

        String message = normalizeMessage(errMessage);

        String code = mapErrorCode(errMessage);

        // Empty when the service is absent, as when onCreate finds it missing.
        String sessionId = Assets.ekycService != null ? String.valueOf(Assets.ekycService.getSessionId()) : "";

        // Values are quoted and escaped so they cannot break the JSON structure
        String json = String.format("{\"status\": \"error\",\"code\": %s,\"message\": %s,\"sessionId\":%s}",
                JSONObject.quote(code),
                JSONObject.quote(message),
                JSONObject.quote(sessionId)
        );

        finishWithSuccess(json);
    }

    /*
     * return error code
     */
    private String mapErrorCode(String errMessage){
        if(errMessage == null){
            return "J000";
        }
        switch (errMessage){
            case "Liveness Not Detected":
                return "F001";
            case "Potential fraud attempt detected":
                return "I007";
            case "Potential fraud attempt detected on JPN face matching":
                return "J002";
            case "Potential fraud attempt detected on JPN ID hash checking":
                return "J001";
            case "JPN face matching score below threshold":
                return "J003";
            default:
                return errMessage;
        }
    }

    /*
    * transform the error message
    * */
    private String normalizeMessage(String errMessage){
        if (errMessage == null) {
            return null;
        }
        // override message
        switch (errMessage){
            case "Invalid session id or session id has expired":
                errMessage = "Invalid or expired session id";
                break;
            case "No face detected within given video":
                errMessage = "Face not detected within given video";
                break;
        }

        return errMessage;
    }

    /**
     * Reports the localized cancel status, an empty message and the current session id, then
     * finishes.
     */
    protected void finishWithCancel() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("STATUS", getResources().getString(StringResources.statusCancel));
        resultIntent.putExtra("MESSAGE", "");
        resultIntent.putExtra("SESSION_ID", Assets.ekycService.getSessionId());
        setResult(Activity.RESULT_CANCELED,resultIntent);
        finish();
    }
    /**
     * The JSON travels through ObraRelApp; the Intent carries only STATUS.
     */
    protected void finishWithSuccess(String json) {
        ObraRelApp.setResult(json);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("STATUS", getResources().getString(StringResources.statusSuccess));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Builds key=value pairs joined by &, ending with mobileServiceType, which is hms when Huawei
     * Mobile Services report SUCCESS and gms otherwise.
     */
    protected String getSdkExtraInfo(){
        StringBuilder condition = new StringBuilder();
        condition.append("sdkVer=").append(getString(StringResources.sdkVersion)).append("&");
        condition.append("manufacturer=").append(Build.MANUFACTURER).append("&");
        condition.append("model=").append(Build.MODEL).append("&");
        condition.append("os=").append(Build.VERSION.RELEASE).append("&");
        condition.append("location=").append(Assets.locationCoordinate).append("&");
        condition.append("applicationId=").append(getAppPackageName()).append("&");
        condition.append("mobileServiceType=").append(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS ? "hms" : "gms");

        return condition.toString();
    }

    protected void initiateLocationDetection(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a child activity ends with the cancel status, this one cancels too, so a cancel
        // passes up through each BaseActivity that started the next for a result.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String result = data.getStringExtra("STATUS");
            if(result != null && result.equals(getResources().getString(StringResources.statusCancel))){
                finishWithCancel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until mView is set; then the user must confirm, and No only closes the
        // prompt.
        if(mView != null){
            BuildAlertDialog(getString(StringResources.cancelDialogTitle),
                    getString(StringResources.cancelDialogMessage))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        finishWithCancel();
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    })
                    .create().show();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageHelper.applyLocaleFromObraRelApp(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Locale is applied before super.onCreate so resources loaded during creation use the
        // chosen language.
        LanguageHelper.applyLocaleFromObraRelApp(this);
        super.onCreate(savedInstanceState);

        TAG = this.getClass().getSimpleName();
        mActivity = this;
        mContext = this;

        // An uninitialized service ends the screen right away with an error result.
        if(Assets.ekycService == null || !Assets.ekycService.isInitialized()){
            finishWithError("ObraRelApp is not initialized.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DismissProgressDialog();


    }

    private void showProgress(String title, String message) {
        dialog = ProgressDialog.show(mContext, title, message, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        LanguageHelper.applyLocaleFromObraRelApp(this);
        super.onResume();
    }

}
