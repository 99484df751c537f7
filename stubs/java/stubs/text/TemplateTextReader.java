// Stand-in helper for the text-recognition stand-ins: not an OCR engine of any library. It reads dark printed characters
// (digits, '-', capital letters) on a lighter ground: rows of dark pixels make text lines, gaps between dark columns
// split characters and blocks, and each character is the template (drawn with the default typeface) it is closest to.
package stubs.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.List;

public final class TemplateTextReader {
    private static final String CHARS = "0123456789-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int GW = 10, GH = 14;
    private static float[][] templates;
    private static float[] templateAspect;

    private TemplateTextReader() {
    }

    public static List<FirebaseVisionText.TextBlock> read(Bitmap bmp) {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        if (bmp == null) return blocks;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] dark = new boolean[w * h];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            dark[i] = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10 < 110;
        }
        int y = 0;
        while (y < h) {
            if (!rowHasDark(dark, w, y)) { y++; continue; }
            int top = y;
            while (y < h && rowHasDark(dark, w, y)) y++;
            int bottom = y; // exclusive
            if (bottom - top >= 8) readLine(dark, w, top, bottom, blocks);
        }
        return blocks;
    }

    private static boolean rowHasDark(boolean[] dark, int w, int y) {
        int n = 0;
        for (int x = 0; x < w; x++) if (dark[y * w + x]) n++;
        return n > 0 && n < w * 9 / 10;
    }

    private static void readLine(boolean[] dark, int w, int top, int bottom, List<FirebaseVisionText.TextBlock> out) {
        int lh = bottom - top;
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
            text.append(classify(dark, w, g[0], g[1], top, bottom));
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

    private static float[] grid(boolean[] dark, int w, int x0, int x1, int top, int bottom) {
        float[] g = new float[GW * GH];
        int gw = x1 - x0, gh = bottom - top;
        for (int gy = 0; gy < GH; gy++) {
            for (int gx = 0; gx < GW; gx++) {
                int sx0 = x0 + gx * gw / GW, sx1 = Math.max(sx0 + 1, x0 + (gx + 1) * gw / GW);
                int sy0 = top + gy * gh / GH, sy1 = Math.max(sy0 + 1, top + (gy + 1) * gh / GH);
                int n = 0, d = 0;
                for (int yy = sy0; yy < sy1; yy++) for (int xx = sx0; xx < sx1; xx++) { n++; if (dark[yy * w + xx]) d++; }
                g[gy * GW + gx] = (float) d / n;
            }
        }
        return g;
    }

    private static char classify(boolean[] dark, int w, int x0, int x1, int top, int bottom) {
        ensureTemplates();
        float[] g = grid(dark, w, x0, x1, top, bottom);
        float aspect = (float) (x1 - x0) / (bottom - top);
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int t = 0; t < templates.length; t++) {
            float d = 0;
            for (int i = 0; i < g.length; i++) { float e = g[i] - templates[t][i]; d += e * e; }
            float a = aspect - templateAspect[t];
            d += a * a * 40f;
            if (d < bestD) { bestD = d; best = t; }
        }
        return CHARS.charAt(best);
    }

    private static synchronized void ensureTemplates() {
        if (templates != null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64f);
        Rect ref = new Rect();
        paint.getTextBounds("0", 0, 1, ref);
        float[][] t = new float[CHARS.length()][];
        float[] asp = new float[CHARS.length()];
        for (int i = 0; i < CHARS.length(); i++) {
            int w = 96, h = 96, baseline = 80;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            c.drawText(CHARS.substring(i, i + 1), 8, baseline, paint);
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            boolean[] dark = new boolean[w * h];
            for (int k = 0; k < px.length; k++) dark[k] = Color.red(px[k]) < 110;
            int top = baseline + ref.top, bottom = baseline + ref.bottom;
            int x0 = w, x1 = 0;
            for (int x = 0; x < w; x++) {
                if (colHasDark(dark, w, x, top, bottom)) { x0 = Math.min(x0, x); x1 = x + 1; }
            }
            if (x1 <= x0) { x0 = 0; x1 = 1; }
            t[i] = grid(dark, w, x0, x1, top, bottom);
            asp[i] = (float) (x1 - x0) / (bottom - top);
        }
        templateAspect = asp;
        templates = t;
    }
}
