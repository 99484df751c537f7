// Stand-in helper for the text-recognition stand-ins: not an OCR engine of any library. It reads dark printed characters
// (digits, '-', '<', capital letters) on a lighter ground: rows of dark pixels make text lines, gaps between dark columns
// split characters and blocks, and each character is the template it is closest to: the characters drawn with the
// default typeface at the line's height on the line's ground (at four sub-pixel places and three sizes), and seen the same way.
package stubs.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TemplateTextReader {
    private static final String CHARS = "0123456789-<ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int GW = 10, GH = 14, PHASES = 4, SIZES = 3;
    /** Templates by line height and ground brightness: per character, size and place its grid, then its aspect as the last value. */
    private static final Map<Integer, float[][]> TEMPLATES = new HashMap<>();

    private TemplateTextReader() {
    }

    public static List<FirebaseVisionText.TextBlock> read(Bitmap bmp) {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        if (bmp == null) return blocks;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int[] luma = luma(px);
        boolean[] dark = dark(luma);
        int y = 0;
        while (y < h) {
            if (!rowHasDark(dark, w, y)) { y++; continue; }
            int top = y;
            while (y < h && rowHasDark(dark, w, y)) y++;
            int bottom = y; // exclusive
            if (bottom - top >= 8) readLine(dark, luma, w, top, bottom, blocks);
        }
        return blocks;
    }

    private static int[] luma(int[] px) {
        int[] luma = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            luma[i] = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
        }
        return luma;
    }

    /** The pixels dark enough to be ink. */
    private static boolean[] dark(int[] luma) {
        boolean[] dark = new boolean[luma.length];
        for (int i = 0; i < luma.length; i++) dark[i] = luma[i] < 110;
        return dark;
    }

    private static boolean rowHasDark(boolean[] dark, int w, int y) {
        int n = 0;
        for (int x = 0; x < w; x++) if (dark[y * w + x]) n++;
        return n > 0 && n < w * 9 / 10;
    }

    private static void readLine(boolean[] dark, int[] luma, int w, int top, int bottom, List<FirebaseVisionText.TextBlock> out) {
        int lh = bottom - top;
        long sum = 0;
        int light = 0;
        for (int i = top * w; i < bottom * w; i++) if (!dark[i]) { sum += luma[i]; light++; }
        int ground = light == 0 ? 255 : (int) (sum / light) / 8 * 8; // in steps of 8, so that templates are reused
        float[][] templates = templates(lh, ground);
        List<int[]> glyphs = new ArrayList<>();
        int x = 0;
        while (x < w) {
            if (!colHasDark(dark, w, x, top, bottom)) { x++; continue; }
            int x0 = x;
            while (x < w && colHasDark(dark, w, x, top, bottom)) x++;
            glyphs.add(new int[]{x0, x});
        }
        StringBuilder text = new StringBuilder();
        Rect box = null;
        int prevEnd = -1;
        for (int[] g : glyphs) {
            int gap = prevEnd < 0 ? 0 : g[0] - prevEnd;
            if (prevEnd >= 0 && gap > lh) {
                out.add(new FirebaseVisionText.TextBlock(text.toString(), box));
                text = new StringBuilder();
                box = null;
            } else if (prevEnd >= 0 && gap > lh * 0.6f) {
                text.append(' ');
            }
            text.append(classify(templates, luma, ground, w, g[0], g[1], top, bottom));
            Rect r = new Rect(g[0], top, g[1], bottom);
            if (box == null) box = r; else box.union(r);
            prevEnd = g[1];
        }
        if (box != null) out.add(new FirebaseVisionText.TextBlock(text.toString(), box));
    }

    private static boolean colHasDark(boolean[] dark, int w, int x, int top, int bottom) {
        for (int y = top; y < bottom; y++) if (dark[y * w + x]) return true;
        return false;
    }

    /** The ink of the box (how much darker than the ground, 0..1) averaged over GW x GH cells. */
    private static float[] grid(int[] luma, int ground, int w, int x0, int x1, int top, int bottom) {
        float[] g = new float[GW * GH];
        int gw = x1 - x0, gh = bottom - top;
        for (int gy = 0; gy < GH; gy++) {
            for (int gx = 0; gx < GW; gx++) {
                int sx0 = x0 + gx * gw / GW, sx1 = Math.max(sx0 + 1, x0 + (gx + 1) * gw / GW);
                int sy0 = top + gy * gh / GH, sy1 = Math.max(sy0 + 1, top + (gy + 1) * gh / GH);
                float ink = 0;
                int n = 0;
                for (int yy = sy0; yy < sy1; yy++) {
                    for (int xx = sx0; xx < sx1; xx++) {
                        n++;
                        ink += Math.max(0f, Math.min(1f, (ground - luma[yy * w + xx]) / (float) Math.max(ground, 1)));
                    }
                }
                g[gy * GW + gx] = ink / n;
            }
        }
        return g;
    }

    private static char classify(float[][] templates, int[] luma, int ground, int w, int x0, int x1, int top, int bottom) {
        float[] g = grid(luma, ground, w, x0, x1, top, bottom);
        float aspect = (float) (x1 - x0) / (bottom - top);
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int t = 0; t < templates.length; t++) {
            float d = 0;
            for (int i = 0; i < g.length; i++) { float e = g[i] - templates[t][i]; d += e * e; }
            float a = aspect - templates[t][g.length];
            d += a * a * 40f;
            if (d < bestD) { bestD = d; best = t; }
        }
        return CHARS.charAt(best / (PHASES * SIZES));
    }

    /**
     * The characters drawn black on a ground of the given brightness, at the text size whose digits are lineHeight dark
     * rows high (and 5 % smaller and larger) at PHASES sub-pixel places, each seen as read() sees a character: its dark columns over the dark
     * rows of a digit.
     */
    private static synchronized float[][] templates(int lineHeight, int ground) {
        int key = lineHeight * 256 + ground;
        float[][] t = TEMPLATES.get(key);
        if (t != null) return t;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(100f);
        Rect ref = new Rect();
        paint.getTextBounds("0", 0, 1, ref);
        float textSize = 100f * lineHeight / ref.height();
        int size = lineHeight * 3, baseline = lineHeight * 2;
        int[][] rowsBySize = new int[SIZES][];
        t = new float[CHARS.length() * PHASES * SIZES][];
        for (int i = 0; i < t.length; i++) {
            int variant = i % (PHASES * SIZES), phase = variant % PHASES;
            paint.setTextSize(textSize * (1 + 0.05f * (variant / PHASES - SIZES / 2)));
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.rgb(ground, ground, ground));
            int ch = i / (PHASES * SIZES);
            c.drawText(CHARS.substring(ch, ch + 1), lineHeight / 2f + (float) phase / PHASES, baseline, paint);
            int[] px = new int[size * size];
            b.getPixels(px, 0, size, 0, 0, size, size);
            int[] luma = luma(px);
            boolean[] dark = dark(luma);
            if (ch == 0) rowsBySize[variant / PHASES] = darkRows(dark, size); // the digit 0 comes first
            int[] rows = rowsBySize[variant / PHASES];
            int x0 = size, x1 = 0;
            for (int x = 0; x < size; x++) {
                if (colHasDark(dark, size, x, rows[0], rows[1])) { x0 = Math.min(x0, x); x1 = x + 1; }
            }
            if (x1 <= x0) { x0 = 0; x1 = 1; }
            float[] g = grid(luma, ground, size, x0, x1, rows[0], rows[1]);
            t[i] = java.util.Arrays.copyOf(g, g.length + 1);
            t[i][g.length] = (float) (x1 - x0) / (rows[1] - rows[0]);
        }
        TEMPLATES.put(key, t);
        return t;
    }

    /** The first and (exclusive) last row with dark pixels. */
    private static int[] darkRows(boolean[] dark, int w) {
        int top = -1, bottom = 0;
        for (int y = 0; y < dark.length / w; y++) {
            for (int x = 0; x < w; x++) {
                if (dark[y * w + x]) { if (top < 0) top = y; bottom = y + 1; break; }
            }
        }
        return new int[]{Math.max(top, 0), Math.max(bottom, 1)};
    }
}
