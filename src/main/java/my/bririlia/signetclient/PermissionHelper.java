/*
 * Builds the list of permissions needed on the running Android version, drops those already
 * granted and requests the rest in one system call tagged with REQUEST_CODE. The answer arrives in
 * the activity's onRequestPermissionsResult, which this class does not handle.
 */
package my.bririlia.signetclient;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the app: the camera (QR scanning, eKYC), storage below Android 13, wake lock on Android 6-7.
 */
public class PermissionHelper {
    /**
     * Lets the activity recognise this request among its permission results.
     */
    public static final int REQUEST_CODE = 100;
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for those of the app's permissions that are not granted yet. */
    public void requestPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.CAMERA);
        // From API 33 on, storage read access is not requested at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Only API 23 to 25 ask for the wake lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wanted.add(Manifest.permission.WAKE_LOCK);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        // When everything is already granted no request is made, so no empty dialog is shown.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
