package com.obrarel.ekyc110.nfc;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.ocr.PassportOcr;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import stubs.camera.CameraFeeder;
import stubs.camera.Scenes;
import stubs.chip.PassportChip;
import stubs.ekycserver.EkycServer;

/**
 * What the passport tests share: the capture of the run's passport page, the chip of that passport (with the
 * run's portrait), a capture result to play, and waiting for a screen to finish.
 */
public final class PassportSupport {
    static final String[] PAGE = {"A12345674", "900115", "310630"};

    private PassportSupport() {
    }

    /** A plain portrait: a face-coloured oval on a light background, as JPEG. */
    public static byte[] portraitJpeg() {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(220, 230, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(224, 172, 105));
        canvas.drawOval(25, 20, 95, 120, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Runs the passport page capture the flow started (the real screen, shown the run's passport page) and hands
     * its result back to the flow; returns the page's document number, birth and expiry dates as the backend read them.
     */
    public static String[] capturePassportPage(Activity flow) throws Exception {
        Intent captureIntent = shadowOf(flow).getNextStartedActivityForResult().intent;
        assertEquals(PassportOcr.class.getName(), captureIntent.getComponent().getClassName());
        PassportOcr capture = Robolectric.buildActivity(PassportOcr.class, captureIntent).setup().get();
        capture.findViewById(IdResources.btn_capture).performClick();
        CameraFeeder.deliverPicture(capture.findViewById(IdResources.camera_view), Scenes.passport(true));
        long end = System.currentTimeMillis() + 30000;
        while (!capture.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("the capture screen answered", capture.isFinishing());
        shadowOf(flow).receiveResult(captureIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return EkycServer.shared().passportPage("ekyc/id/passport");
    }

    /** The chip of that passport. */
    public static PassportChip chip(String[] page, byte[] portrait, boolean withPace) throws Exception {
        return new PassportChip("MYS", page[0], "TAN", "MEI LING", "MYS", page[1], "F", page[2], "900115101234",
                portrait, 120, 160, withPace);
    }

    /** The passport page result of the capture screen for the given document number. */
    static String passportOcrResult(String sessionId, String documentNumber) {
        return "{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\",\"sessionId\":\"" + sessionId
                + "\",\"data\":{\"passportNumber\":\"" + documentNumber + "\",\"validCheckDigits\":true,"
                + "\"ekycAcceptanceStatus\":1,\"birthDate\":{\"originalString\":\"" + PAGE[1] + "\"},"
                + "\"expiryDate\":{\"originalString\":\"" + PAGE[2] + "\"}}}";
    }

    /** The intent the system delivers when the chip is laid on the phone. */
    public static Intent tagIntent(PassportChip chip) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, PassportChip.placeOnReader(chip));
    }

    /** Runs the main looper until the screen finishes or starts another screen (20 s at most). */
    public static void awaitFinishOrNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()
                && shadowOf(activity).peekNextStartedActivityForResult() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
