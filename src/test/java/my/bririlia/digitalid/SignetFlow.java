package my.bririlia.digitalid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import my.bririlia.signetclient.R;

/**
 * Test helper: drives MainActivity's Signet flows as the system and the user would. Each activity that MainActivity
 * starts for a result is started (called by this app), a password is typed where one is asked, and its result is
 * handed back; server answers are let in by running the main looper for a while.
 */
final class SignetFlow {
    final MainActivity main;
    final String password;
    /** Class names of the activities started, with their actions, in order. */
    final List<String> started = new ArrayList<>();

    SignetFlow(MainActivity main, String password) {
        this.main = main;
        this.password = password;
    }

    /** Hands a scanned QR to the home screen, as QRScanActivity would. */
    void scan(String qr) {
        main.mainButton(main.findViewById(R.id.kioskButton));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", qr));
    }

    /** Runs the started activities until none is started for 2 s (or 30 s in all). */
    void run() throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2_000) {
            pump(50);
            if (shadowOf(main).peekNextStartedActivityForResult() != null) {
                follow(shadowOf(main).getNextStartedActivityForResult().intent);
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private void follow(Intent next) throws Exception {
        started.add(next.getComponent().getShortClassName() + " " + next.getAction());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
        shadowOf(controller.get()).setCallingPackage(main.getPackageName());
        Activity child = controller.setup().get();
        pump(50);
        if (!child.isFinishing()) {
            int field = child.findViewById(R.id.et_pass) != null ? R.id.et_pass : R.id.passwordField;
            ((TextView) child.findViewById(field)).setText(password);
            if (child.findViewById(R.id.et_confirm) != null) {
                ((TextView) child.findViewById(R.id.et_confirm)).setText(password);
            }
            int submit = child.findViewById(R.id.btn_pass_sub) != null ? R.id.btn_pass_sub : R.id.submitButton;
            child.findViewById(submit).performClick();
            pump(200);
            Dialog done = ShadowDialog.getLatestDialog();
            if (!child.isFinishing() && done != null && done.isShowing() && done.findViewById(R.id.btn_canc_eml) != null) {
                done.findViewById(R.id.btn_canc_eml).performClick(); // registration done: skip biometrics
                pump(50);
            }
        }
        assertTrue(next.getComponent().getShortClassName() + " did not finish", child.isFinishing());
        shadowOf(main).receiveResult(next, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the message of the dialog shown last (success or error dialog). */
    static String lastDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView success = dialog.findViewById(R.id.successDialogMessage);
        return (success != null ? success : (TextView) dialog.findViewById(R.id.errorDialogMessage)).getText().toString();
    }
}
