// Pictures for the camera stand-in (not part of any SDK): what the camera would see when a person holds a MyKad, a
// passport data page or a QR code in front of it. Colours and marks follow the plain rules of the stand-ins that look at them
// (the quality model of stubs.quality.QualityModelWriter, the text reader of stubs.text, the face finder of stubs.face).
// Both documents belong to one holder, ALI BIN ABU: their photo shows the person stubs.face.FaceCameraFeed seats by default.
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import stubs.face.FaceCameraFeed;

public final class Scenes {
    public static final int W = 320, H = 470;
    public static final int PASSPORT_SCALE = 2;
    /**
     * The passport's machine-readable zone (ICAO 9303 TD3): type, country and name; then number A12345678, nationality,
     * birth 1990-01-01, sex and expiry 2035-12-31, each followed by its check digit, and the final check digit.
     */
    public static final String[] PASSPORT_MRZ = {
            "P<MYSABU<<ALI<BIN<<<<<<<<<<<<<<<<<<<<<<<<<<<", "A123456784MYS9001011M3512311<<<<<<<<<<<<<<00"};

    private Scenes() {
    }

    /** A MyKad filling the frame: light blue front with the holder's photo and IC number, or light green back with the long number. */
    public static Bitmap card(boolean front) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(front ? Color.rgb(150, 190, 250) : Color.rgb(150, 230, 160));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(front ? 28 : 26);
        c.drawText(front ? "900101-14-5678" : "900101-14-5678-01-01", 30, 250, p);
        p.setTextSize(16);
        c.drawText(front ? "ALI BIN ABU" : "KPN", 30, 300, p);
        if (front) FaceCameraFeed.face(c, new RectF(200, 90, 280, 200), "neutral", 0f, "default");
        return b;
    }

    /**
     * A passport data page (red tint) with text lines, the machine-readable zone and, if asked, the holder's photo, at
     * twice the resolution of the other scenes (PASSPORT_SCALE), so that the zone's 44 characters a line can be read.
     */
    public static Bitmap passport(boolean withFace) {
        Bitmap b = Bitmap.createBitmap(W * PASSPORT_SCALE, H * PASSPORT_SCALE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(PASSPORT_SCALE, PASSPORT_SCALE);
        c.drawColor(Color.rgb(210, 110, 130));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(18);
        String[] fields = {"PASPORT", "MYS", "A12345678", "ABU", "ALI BIN"};
        for (int i = 0; i < fields.length; i++) c.drawText(fields[i], 120, 170 + i * 30, p);
        p.setTextSize(11.5f);
        p.setLetterSpacing(0.06f); // a gap between every two characters, as in the zone's own monospaced type
        for (int i = 0; i < 2; i++) c.drawText(PASSPORT_MRZ[i], 4, 400 + i * 30, p);
        if (withFace) FaceCameraFeed.face(c, new RectF(25, 150, 105, 260), "neutral", 0f, "default");
        return b;
    }

    /** The same picture out of focus: shrunk and blown up again. */
    public static Bitmap blurred(Bitmap sharp) {
        Bitmap small = Bitmap.createScaledBitmap(sharp, sharp.getWidth() / 16, sharp.getHeight() / 16, true);
        return Bitmap.createScaledBitmap(small, sharp.getWidth(), sharp.getHeight(), true);
    }

    /** A QR code of the text (zxing's own encoder), black on white, filling the frame's width. */
    public static Bitmap qr(String text) {
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, W);
            int[] px = new int[W * H];
            java.util.Arrays.fill(px, Color.WHITE);
            int top = (H - W) / 2;
            for (int y = 0; y < W; y++) {
                for (int x = 0; x < W; x++) {
                    if (code.get(x, y)) px[(top + y) * W + x] = Color.BLACK;
                }
            }
            return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
