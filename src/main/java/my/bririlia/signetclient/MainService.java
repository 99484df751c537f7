package my.bririlia.signetclient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Background work queued by the home screen when it starts (nothing reads a result of it): it makes sure
 * the app's files directory, where the Signet engine keeps its files, exists.
 */
public class MainService extends JobIntentService {
    private static final String TAG = "MainService";
    static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MainService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.i(TAG, "work " + intent.getAction() + ": files in " + getFilesDir());
    }
}
