package com.obrarel.ekyc110.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import stubs.chip.PassportChip;

/**
 * What the passport tests share: the run's test passport (its MRZ data and portrait), its chip, the passport page
 * OCR result a capture screen returns for it, and waiting for a screen to finish.
 */
public final class PassportSupport {
    public static final String DOCUMENT_NUMBER = "A12345674";
    public static final String BIRTH_DATE = "900115";
    public static final String EXPIRY_DATE = "310630";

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

    public static PassportChip chip(byte[] portrait, boolean withPace) throws Exception {
        return new PassportChip("MYS", DOCUMENT_NUMBER, "TAN", "MEI LING", "MYS", BIRTH_DATE, "F", EXPIRY_DATE,
                "900115101234", portrait, 120, 160, withPace);
    }

    /** The passport page result of the capture screen for the given document number. */
    public static String passportOcrResult(String sessionId, String documentNumber) {
        return "{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\",\"sessionId\":\"" + sessionId
                + "\",\"data\":{\"passportNumber\":\"" + documentNumber + "\",\"validCheckDigits\":true,"
                + "\"ekycAcceptanceStatus\":1,\"birthDate\":{\"originalString\":\"" + BIRTH_DATE + "\"},"
                + "\"expiryDate\":{\"originalString\":\"" + EXPIRY_DATE + "\"}}}";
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
