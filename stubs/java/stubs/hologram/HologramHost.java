// Stand-in host app with a camera for the hologram screen (not part of any SDK): it does the host's steps of
// stubs.ekycserver.HostSetup and plays the device camera for hologram.Hologram. The camera shows a MyKad whose
// hologram marks (hibiscus, line, map) catch the light, or, with start.scene=hologram-none, the same card without
// them; once the screen asks for its video snapshot it reports the recording started, keeps delivering preview
// frames for the video's length while the run's clock moves on, then writes the video and hands over the result.
package stubs.hologram;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.hologram.Hologram;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import stubs.camera.CameraFeeder;
import stubs.ekycserver.HostSetup;

public class HologramHost {
    private static final long FRAME_MS = 250;
    private static final long VIDEO_MS = 30000;

    public static void setUp(Context context) throws Exception {
        HostSetup.setUp(context);
        boolean withMarks = !"hologram-none".equals(System.getProperty("start.scene"));
        Set<Activity> playing = Collections.newSetFromMap(new WeakHashMap<>());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (activity instanceof Hologram && playing.add(activity)) {
                            CameraView view = activity.findViewById(R.id.camera);
                            View button = activity.findViewById(R.id.recordButton);
                            Thread t = new Thread(() -> play(activity, view, button, withMarks), "hologram-camera");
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

    /** A grey MyKad, with its hologram marks lit (hibiscus red, line green, map blue) when asked. */
    public static Bitmap card(boolean withMarks) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(150, 150, 155));
        if (withMarks) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 40, 60));
            canvas.drawCircle(60, 60, 35, paint);
            paint.setColor(Color.rgb(30, 220, 60));
            canvas.drawRect(20, 150, 300, 185, paint);
            paint.setColor(Color.rgb(40, 60, 235));
            canvas.drawRect(190, 20, 290, 110, paint);
        }
        return bitmap;
    }

    /** The camera reports that the video snapshot started recording. */
    public static void recordingStarted(CameraView view) {
        for (CameraListener listener : listeners(view)) {
            listener.onVideoRecordingStart();
        }
    }

    /** The camera hands over the finished video snapshot. */
    public static void videoTaken(CameraView view, File file) throws Exception {
        Constructor<VideoResult.Stub> stubConstructor = VideoResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        VideoResult.Stub stub = stubConstructor.newInstance();
        stub.file = file;
        stub.isSnapshot = true;
        stub.maxDuration = (int) VIDEO_MS;
        Constructor<VideoResult> constructor = VideoResult.class.getDeclaredConstructor(VideoResult.Stub.class);
        constructor.setAccessible(true);
        VideoResult result = constructor.newInstance(stub);
        for (CameraListener listener : listeners(view)) {
            listener.onVideoRecordingEnd();
            listener.onVideoTaken(result);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<CameraListener> listeners(CameraView view) {
        try {
            Field field = CameraView.class.getDeclaredField("mListeners");
            field.setAccessible(true);
            return new ArrayList<>((List<CameraListener>) field.get(view));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void play(Activity activity, CameraView camera, View recordButton, boolean withMarks) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap picture = card(withMarks);
        try {
            while (!activity.isFinishing() && recordButton.getVisibility() == View.VISIBLE) {
                // preview until the user presses record
                CameraFeeder.deliverFrame(camera, picture);
                Thread.sleep(FRAME_MS);
            }
            if (activity.isFinishing()) {
                return;
            }
            main.post(() -> recordingStarted(camera));
            // one frame a second of video reaches the screen's analyzer
            for (long recorded = 0; recorded < VIDEO_MS && !activity.isFinishing(); recorded += 1000) {
                CameraFeeder.deliverFrame(camera, picture);
                advanceClock(1000);
            }
            File video = new File(activity.getExternalFilesDir(null), "videoHologram.mp4");
            writeVideo(activity, video);
            main.post(() -> {
                try {
                    videoTaken(camera, video);
                    // what the host app reads in onActivityResult
                    System.out.println("[host] result: " + ObraRelApp.getResult());
                } catch (Exception e) {
                    System.out.println("[camera] video not delivered: " + e);
                }
            });
        } catch (Exception e) {
            System.out.println("[camera] stopped: " + e);
        }
    }

    /** The recorded file: a short placeholder clip. */
    private static void writeVideo(Context context, File video) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.passport_nfc_video);
             FileOutputStream out = new FileOutputStream(video)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Moves the run's clock on (under Robolectric it only moves when told), so the screen's countdown ticks. */
    private static void advanceClock(long ms) {
        try {
            Class.forName("org.robolectric.shadows.ShadowSystemClock").getMethod("advanceBy", Duration.class)
                    .invoke(null, Duration.ofMillis(ms));
        } catch (ReflectiveOperationException e) {
            // a real device's clock moves by itself
        }
    }
}
