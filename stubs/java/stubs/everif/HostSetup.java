// Stand-in host app for the start command (not part of the SDK): what a host app of the e-verification SDK does
// before it starts Ekyc or FaceVerify, against the shared EkycServer stand-in, plus the person before the camera:
// a camera thread (stubs.face.FaceCameraFeed's frames) shows a face to the scan screens; EverifHostSetup prints the
// result the host reads at the end.
// The reference face photo is always the default person; -Dstart.face=other seats another person before the camera.
package stubs.everif;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.ai.face.base.view.CameraXFragment;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.SdkIds;
import com.obrarel.e_verification_sdk.SdkResources;
import com.obrarel.e_verification_sdk.faceliveness.FaceActiveLiveness;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.ekycserver.EverifHostSetup;
import stubs.face.FaceCameraFeed;

/**
 * {@code setUp(Context)}: EverifHostSetup's steps (SdkConfig.init with the stand-in's tokens and URL), a reference face photo, the device's
 * mobile services (HMS when the system property start.hms is true), then the camera thread.
 */
public class HostSetup {

    private static volatile Activity resumed;
    private static Activity entry;

    public static void setUp(Context context) throws Exception {
        EverifHostSetup.setUp(context); // SdkConfig.init, and the result printed when the entry screen is done
        SdkConfig.setApplicationId(context.getPackageName());
        File reference = new File(context.getCacheDir(), "reference_face.jpg");
        try (FileOutputStream out = new FileOutputStream(reference)) {
            FaceCameraFeed.picture(320, 470, "neutral", 0f, 0.4f, 0.56f).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SdkConfig.setFaceImagePath(reference.getPath());
        HuaweiApiAvailability.setAvailable(Boolean.getBoolean("start.hms"));
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPreCreated(Activity a, Bundle b) {
                if (entry != null) return;
                entry = a;
                // the start command passes every extra as text; a host app passes the flags as booleans
                Bundle extras = a.getIntent().getExtras();
                if (extras == null) return;
                for (String k : extras.keySet()) {
                    Object v = extras.get(k);
                    if ("true".equals(v) || "false".equals(v)) a.getIntent().putExtra(k, Boolean.parseBoolean((String) v));
                }
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { resumed = a; }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Thread camera = new Thread(HostSetup::play, "host-camera");
        camera.setDaemon(true);
        camera.start();
    }

    /**
     * The person before FaceActiveLiveness's camera: does what the tip asks (else keeps a still face), one frame per
     * step, while time goes on (the clock of this host moves only when told).
     */
    private static void challenge(FaceActiveLiveness screen, int step) {
        CameraXFragment camera = (CameraXFragment) screen.getSupportFragmentManager().findFragmentById(SdkIds.CAMERA_CONTAINER);
        TextView tip = screen.findViewById(SdkIds.TIP_TEXT);
        if (camera == null || tip == null) return;
        String asked = String.valueOf(tip.getText());
        String who = FaceCameraFeed.person();
        Bitmap picture;
        if (asked.equals(screen.getString(SdkResources.TIP_OPEN_MOUTH))) picture = FaceCameraFeed.picture(320, 470, "mouth", 0f, 0.4f, 0.56f, who);
        else if (asked.equals(screen.getString(SdkResources.TIP_SMILE))) picture = FaceCameraFeed.picture(320, 470, "smile", 0f, 0.4f, 0.56f, who);
        else if (asked.equals(screen.getString(SdkResources.TIP_BLINK))) picture = FaceCameraFeed.picture(320, 470, "closed", 0f, 0.4f, 0.56f, who);
        else if (asked.equals(screen.getString(SdkResources.TIP_SHAKE_HEAD))) picture = FaceCameraFeed.picture(320, 470, "neutral", step % 2 == 0 ? 0.6f : 0f, 0.4f, 0.56f, who);
        else if (asked.equals(screen.getString(SdkResources.TIP_NOD_HEAD))) picture = FaceCameraFeed.picture(320, 470, "neutral", 0f, 0.36f + 0.01f * (step % 10), 0.56f, who);
        else picture = FaceCameraFeed.picture(320, 470, "neutral", 0f, 0.4f, 0.56f, who);
        camera.analyze(FaceCameraFeed.proxy(picture));
        SystemClock.sleep(60);
    }

    /** Shows a still face to each scan screen until its recording is done. */
    private static void play() {
        Activity scanned = null;
        List<Bitmap> seen = new ArrayList<>();
        int step = 0;
        try {
            while (true) {
                Thread.sleep(40);
                Activity a = resumed;
                if (a == null || a.isFinishing()) continue;
                if (a instanceof FaceActiveLiveness) {
                    challenge((FaceActiveLiveness) a, step++);
                    continue;
                }
                if (a == entry) continue;
                CameraView view = a.findViewById(SdkIds.cameraView);
                if (view == null) continue;
                if (a != scanned) {
                    scanned = a;
                    seen.clear();
                }
                if (seen.size() < 62) {
                    float wide = a.getClass().getSimpleName().endsWith("HMS") ? 0.45f : 0.56f;
                    Bitmap picture = FaceCameraFeed.picture(160, 234, "neutral", 0f, 0.4f, wide, FaceCameraFeed.person());
                    seen.add(picture);
                    FaceCameraFeed.frame(view, picture);
                } else if (seen.size() == 62) {
                    seen.add(null);
                    List<Bitmap> clip = new ArrayList<>(seen.subList(0, 5));
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            FaceCameraFeed.videoTaken(view, clip);
                        } catch (Exception e) {
                            System.out.println("[host] camera: " + e);
                        }
                    });
                }
            }
        } catch (Exception e) {
            System.out.println("[host] camera stopped: " + e);
        }
    }
}
