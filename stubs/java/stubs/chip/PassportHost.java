// Stand-in host app with a camera and a passport for the start command (not part of any SDK): it does the steps of
// stubs.camera.CameraHost (session, camera showing the "passport" scene unless start.scene says otherwise), presses
// Next on the start dialog of a passport chip screen (nfc.PassportNFC, ekyc.PassportNFCEkyc) as the holder would,
// and once that screen waits for the chip, lays on the phone the chip of the passport whose data page the run
// captured: its MRZ data is what the eKYC stand-in read from that page, its portrait the page's photo. The start
// command needs IsoDep shadowed by com.obrarel.ekyc110.nfc.ShadowChipIsoDep (src/test/resources/start/
// robolectric.properties) so that the chip answers the reader.
package stubs.chip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ekyc.PassportNFCEkyc;
import com.obrarel.ekyc110.nfc.PassportNFC;

import java.io.ByteArrayOutputStream;

import stubs.camera.CameraHost;
import stubs.camera.Scenes;
import stubs.ekycserver.EkycServer;
import stubs.ekycserver.Rules;

public class PassportHost {
    private static final long POLL_MS = 200;
    private static final long MAX_MS = 120000;

    public static void setUp(Context context) throws Exception {
        if (System.getProperty("start.scene") == null) {
            System.setProperty("start.scene", "passport");
        }
        CameraHost.setUp(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle state) {
                        if (activity instanceof PassportNFC || activity instanceof PassportNFCEkyc) {
                            Thread t = new Thread(() -> waitForChipScreen(activity), "passport-stand-in");
                            t.setDaemon(true);
                            t.start();
                        }
                    }

                    @Override public void onActivityStarted(Activity activity) { }
                    @Override public void onActivityResumed(Activity activity) { }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
    }

    /**
     * The holder's part: presses Next on the screen's start dialog, waits until the screen shows its "hold the
     * passport" layout, then lays the chip on the phone.
     */
    private static void waitForChipScreen(Activity activity) {
        long end = System.currentTimeMillis() + MAX_MS;
        boolean accepted = false;
        try {
            while (System.currentTimeMillis() < end && !activity.isFinishing()) {
                if (!accepted) {
                    for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                        View next = window.findViewById(R.id.bt_next_button);
                        if (next != null && next.isShown()) {
                            accepted = true;
                            new Handler(Looper.getMainLooper()).post(next::performClick);
                        }
                    }
                }
                View layout = activity.findViewById(R.id.passport_nfc_layout);
                if (layout != null && layout.getVisibility() == View.VISIBLE) {
                    String[] page = capturedPage();
                    if (page != null) {
                        Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                                .putExtra(NfcAdapter.EXTRA_TAG, PassportChip.placeOnReader(chipFor(page)));
                        System.out.println("[chip] passport " + page[0] + " on the reader");
                        new Handler(Looper.getMainLooper()).post(() -> deliver(activity, tag));
                        return;
                    }
                }
                Thread.sleep(POLL_MS);
            }
        } catch (Exception e) {
            System.out.println("[chip] not laid: " + e);
        }
    }

    /** Document number, birth and expiry dates as the eKYC stand-in read them from the uploaded data page. */
    private static String[] capturedPage() throws Exception {
        for (String path : new String[]{"ekyc/id/passport", "ekyc/ocr-only/passport"}) {
            EkycServer.Request upload = EkycServer.shared().lastRequest(path);
            if (upload != null && upload.files.get("imageFile") != null) {
                return Rules.passportPage(upload.files.get("imageFile"));
            }
        }
        return null;
    }

    private static void deliver(Activity activity, Intent tag) {
        if (activity instanceof PassportNFC) {
            ((PassportNFC) activity).onNewIntent(tag);
        } else {
            ((PassportNFCEkyc) activity).onNewIntent(tag);
        }
    }

    /** The chip of the captured page: document number, birth and expiry dates as read, the page's photo. */
    private static PassportChip chipFor(String[] page) throws Exception {
        Bitmap photo = Bitmap.createBitmap(Scenes.passport(true), 20, 140, 90, 130);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new PassportChip("MYS", page[0], "ABU", "ALI BIN", "MYS", page[1], "M", page[2], "",
                jpeg.toByteArray(), photo.getWidth(), photo.getHeight(), true);
    }
}
