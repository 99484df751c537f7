// Stand-in host app with a passport for the start command (not part of any SDK): it does the host's steps of
// stubs.ekycserver.HostSetup, sits for the face screens (stubs.face.FaceCameraFeed) and plays the passport's holder for the passport chip screens (nfc.PassportNFC,
// ekyc.PassportNFCEkyc): it presses Next on their start dialog, presses Capture on the passport page screen whose
// camera then takes the run's data page (stubs.camera.Scenes, with its photo), and once the chip screen waits,
// lays on the phone the chip of that passport: its MRZ data is what the eKYC stand-in read from the page. The start
// command needs IsoDep shadowed by com.obrarel.ekyc110.nfc.ShadowChipIsoDep (src/test/resources/start/
// robolectric.properties) so that the chip answers the reader.
package stubs.chip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ekyc.PassportNFCEkyc;
import com.obrarel.ekyc110.nfc.PassportNFC;
import com.obrarel.ekyc110.ocr.PassportOcr;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.camera.CameraFeeder;
import stubs.camera.Scenes;
import stubs.ekycserver.EkycServer;
import stubs.face.FaceCameraFeed;

public class PassportHost {
    private static final long POLL_MS = 200;
    private static final long MAX_MS = 120000;

    public static void setUp(Context context) throws Exception {
        // the holder also sits for the face screens PassportNFCEkyc goes on to (FaceCameraFeed does HostSetup's steps)
        FaceCameraFeed.setUp(context);
        turnOnNfc(context);
        Set<Activity> shown = Collections.newSetFromMap(new WeakHashMap<>());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (activity instanceof PassportOcr && shown.add(activity)) {
                            new Handler(Looper.getMainLooper()).post(() -> takePagePicture(activity));
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle state) {
                        if (activity instanceof PassportNFC || activity instanceof PassportNFCEkyc) {
                            Thread t = new Thread(() -> waitForChipScreen(activity), "passport-stand-in");
                            t.setDaemon(true);
                            t.start();
                        }
                    }

                    @Override public void onActivityStarted(Activity activity) { }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
    }

    /**
     * The holder's part: presses Next on the screen's start dialog, waits until the screen shows its "hold the
     * passport" layout, then lays the chip on the phone. The screen's views are looked at on the main thread.
     */
    private static void waitForChipScreen(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        long end = System.currentTimeMillis() + MAX_MS;
        AtomicInteger step = new AtomicInteger();
        try {
            while (System.currentTimeMillis() < end && !activity.isFinishing() && step.get() < 2) {
                Thread.sleep(POLL_MS);
                main.post(() -> holderStep(activity, step));
            }
            if (step.get() == 2) {
                awaitResult(activity, end);
            }
        } catch (Exception e) {
            System.out.println("[chip] not laid: " + e);
        }
    }

    /** Step 0: Next on the start dialog; step 1: the chip on the reader once the screen waits for it. */
    private static void holderStep(Activity activity, AtomicInteger step) {
        try {
            if (step.get() == 0) {
                for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                    View next = window.findViewById(R.id.bt_next_button);
                    if (next != null && next.isShown()) {
                        step.set(1);
                        next.performClick();
                        return;
                    }
                }
            }
            View layout = activity.findViewById(R.id.passport_nfc_layout);
            String[] page = step.get() == 1 && layout != null && layout.getVisibility() == View.VISIBLE
                    ? capturedPage() : null;
            if (page != null) {
                step.set(2);
                Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                        .putExtra(NfcAdapter.EXTRA_TAG, PassportChip.placeOnReader(chipFor(page)));
                System.out.println("[chip] passport " + page[0] + " on the reader");
                deliver(activity, tag);
            }
        } catch (Exception e) {
            System.out.println("[chip] not laid: " + e);
            step.set(3);
        }
    }

    /** The phone has an NFC reader, switched on (under Robolectric its shadows are told so). */
    private static void turnOnNfc(Context context) {
        try {
            Class<?> shadow = Class.forName("org.robolectric.shadow.api.Shadow");
            java.lang.reflect.Method extract = shadow.getMethod("extract", Object.class);
            Object packageManager = extract.invoke(null, context.getPackageManager());
            packageManager.getClass().getMethod("setSystemFeature", String.class, boolean.class)
                    .invoke(packageManager, PackageManager.FEATURE_NFC, true);
            Class.forName("org.robolectric.shadows.ShadowNfcAdapter").getMethod("setNfcHardwareExists", boolean.class)
                    .invoke(null, true);
            Object adapter = extract.invoke(null, NfcAdapter.getDefaultAdapter(context));
            adapter.getClass().getMethod("setEnabled", boolean.class).invoke(adapter, true);
        } catch (ReflectiveOperationException e) {
            // a real phone's NFC is what it is
        }
    }

    /** The holder presses Capture on the passport page screen; the camera takes the data page (with its photo). */
    private static void takePagePicture(Activity activity) {
        View capture = activity.findViewById(IdResources.btn_capture);
        if (!activity.isFinishing() && capture != null && capture.isShown()) {
            capture.performClick();
            CameraFeeder.deliverPicture(activity.findViewById(IdResources.camera_view), Scenes.passport(true));
        }
    }

    /** Document number, birth and expiry dates as the eKYC stand-in read them from the uploaded data page. */
    private static String[] capturedPage() throws Exception {
        String[] page = EkycServer.shared().passportPage("ekyc/id/passport");
        return page != null ? page : EkycServer.shared().passportPage("ekyc/ocr-only/passport");
    }

    /** What the host app reads in onActivityResult once the chip screen has finished. */
    private static void awaitResult(Activity activity, long end) throws InterruptedException {
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(POLL_MS);
        }
        if (activity.isFinishing()) {
            System.out.println("[host] result: " + ObraRelApp.getResult());
        }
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
        int scale = Scenes.PASSPORT_SCALE;
        Bitmap photo = Bitmap.createBitmap(Scenes.passport(true), 20 * scale, 140 * scale, 90 * scale, 130 * scale);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new PassportChip("MYS", page[0], "ABU", "ALI BIN", "MYS", page[1], "M", page[2], "",
                jpeg.toByteArray(), photo.getWidth(), photo.getHeight(), true);
    }
}
