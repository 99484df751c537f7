package my.bririlia.digitalid;

import android.app.Activity;

/**
 * Keeps the screen it was made for.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
