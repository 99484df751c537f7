// Stand-in host app with a camera for the start command (not part of any SDK): it does the host's steps of
// stubs.ekycserver.HostSetup and then plays the camera for each screen that shows a CameraView, feeding it the
// pictures of a scene (system property start.scene) as preview frames, four a second, while the run's clock moves on;
// it answers takePicture() with the picture it sees; the face screens a flow goes on to get the card's holder
// (stubs.face.FaceCameraFeed).
package stubs.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.obrarel.ekyc110.StringResources;

import com.otaliastudios.cameraview.CameraView;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import stubs.ekycserver.HostSetup;
import stubs.face.FaceCameraFeed;

/**
 * Scenes: "mykad" (front 4 s, turning over 1 s, then the back), "mykad-blurred" (an out-of-focus front),
 * "passport" (data page with a face photo), "passport-noface" (data page without one), "qr" (the QR code of the text
 * that the setting start.qrtext gives, for the app's QR scanner: no eKYC session is started then).
 */
public class CameraHost {
    private static final long FRAME_MS = 250;
    private static final long MAX_MS = 60000;

    public static void setUp(Context context) throws Exception {
        String scene = System.getProperty("start.scene", "mykad");
        if (!scene.equals("qr")) HostSetup.setUp(context);
        Set<Activity> playing = Collections.newSetFromMap(new WeakHashMap<>());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        String name = activity.getClass().getName();
                        if (name.startsWith("com.obrarel.ekyc110.faceliveness.") || name.startsWith("com.obrarel.ekyc110.ekyc.")) {
                            if (playing.add(activity)) {
                                // a face screen: the card's holder sits for it; a flow: the host reads its result
                                Thread t = new Thread(() -> {
                                    if (name.startsWith("com.obrarel.ekyc110.ekyc.")) awaitResult(activity);
                                    else FaceCameraFeed.play(activity);
                                }, "camera-stand-in");
                                t.setDaemon(true);
                                t.start();
                            }
                            return;
                        }
                        CameraView view = find(activity.getWindow().getDecorView());
                        if (view != null && playing.add(activity)) {
                            Thread t = new Thread(() -> play(activity, view, scene), "camera-stand-in");
                            t.setDaemon(true);
                            t.start();
                        }
                    }

                    @Override public void onActivityCreated(Activity activity, Bundle state) { }
                    @Override public void onActivityStarted(Activity activity) { }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
    }

    private static CameraView find(View v) {
        if (v instanceof CameraView) return (CameraView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CameraView found = find(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The picture the camera sees after the screen has shown elapsed ms of frames. */
    static Bitmap sceneAt(String scene, long elapsed) {
        switch (scene) {
            case "mykad-blurred":
                return Scenes.blurred(Scenes.card(true));
            case "passport":
                return Scenes.passport(true);
            case "passport-noface":
                return Scenes.passport(false);
            case "qr":
                return Scenes.qr(System.getProperty("start.qrtext", ""));
            default:
                if (elapsed < 4000) return Scenes.card(true);
                if (elapsed < 5000) return Scenes.blurred(Scenes.card(false));
                return Scenes.card(false);
        }
    }

    private static void play(Activity activity, CameraView view, String scene) {
        long start = System.currentTimeMillis();
        long shown = 0;
        Set<View> answered = Collections.newSetFromMap(new WeakHashMap<>());
        Handler main = new Handler(Looper.getMainLooper());
        while (!activity.isFinishing() && System.currentTimeMillis() - start < MAX_MS) {
            Bitmap seen = sceneAt(scene, shown);
            CameraFeeder.deliverFrame(view, seen);
            long at = shown;
            main.post(() -> answerTakePicture(activity, view, seen, answered, at));
            shown += FRAME_MS;
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            advanceClock();
        }
        if (activity.isFinishing() && !scene.equals("qr")) {
            // what the host app reads in onActivityResult
            String result = com.obrarel.ekyc110.ObraRelApp.getResult();
            com.obrarel.ekyc110.ObraRelApp.setResult(result); // put back: a flow that started this screen reads it next
            System.out.println("[host] result: " + result);
        }
    }

    /**
     * The camera answers takePicture(): while the screen shows its "taking picture" progress (a new one each time it
     * asks), the picture the camera sees is handed to the screen's listeners, once per asking.
     */
    private static void answerTakePicture(Activity activity, CameraView view, Bitmap seen, Set<View> answered, long at) {
        String taking = activity.getString(StringResources.takingPictureMessage);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!activity.isFinishing() && window.isShown() && shows(window, taking) && answered.add(window)) {
                System.out.println("[camera] " + activity.getClass().getSimpleName() + " took a picture at " + at + " ms");
                CameraFeeder.deliverPicture(view, seen);
            }
        }
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.isShown();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** What the host app reads in onActivityResult once a flow (ekyc.Ekyc, ekyc.OCROnlyEkyc) has finished. */
    private static void awaitResult(Activity activity) {
        long end = System.currentTimeMillis() + 4 * MAX_MS;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (activity.isFinishing()) {
            System.out.println("[host] result: " + com.obrarel.ekyc110.ObraRelApp.getResult());
        }
    }

    /** Moves the run's clock on (under Robolectric it only moves when told), so the screens' timers come due. */
    private static void advanceClock() {
        try {
            Class.forName("org.robolectric.shadows.ShadowSystemClock").getMethod("advanceBy", Duration.class)
                    .invoke(null, Duration.ofMillis(FRAME_MS));
        } catch (ReflectiveOperationException e) {
            // a real device's clock moves by itself
        }
    }
}
