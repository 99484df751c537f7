/*
 * A stand-in for the hologram's TensorFlow Lite object detector (not the real model or TF Lite, which cannot run on
 * this JVM). It reads the label map as the real factory does and returns a detector with a plain rule: the n-th
 * label (Hibiscus, Line, Map) is seen where the frame's n-th colour channel (red, green, blue) clearly dominates;
 * its confidence grows with the share of the frame those pixels cover (a tenth of the frame or more gives 1) and
 * its location is their bounding box.
 */
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DetectorFactory {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static Detector create(AssetManager assetManager, String modelFilename, String labelFilename,
                                  int inputSize, boolean isQuantized) throws IOException {
        String labelAsset = labelFilename.startsWith(ASSET_PREFIX)
                ? labelFilename.substring(ASSET_PREFIX.length()) : labelFilename;
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(assetManager.open(labelAsset), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
        }
        return bitmap -> detect(bitmap, labels, inputSize);
    }

    private static List<Detector.Recognition> detect(Bitmap bitmap, List<String> labels, int inputSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        List<Detector.Recognition> results = new ArrayList<>();
        for (int channel = 0; channel < Math.min(3, labels.size()); channel++) {
            int count = 0;
            int left = width, top = height, right = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int[] rgb = {(pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, pixel & 0xFF};
                    int value = rgb[channel];
                    int others = Math.max(rgb[(channel + 1) % 3], rgb[(channel + 2) % 3]);
                    if (value >= 128 && value - others >= 80) {
                        count++;
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            if (count == 0) {
                continue;
            }
            float confidence = Math.min(1f, count * 10f / (width * height));
            float scale = (float) inputSize / Math.max(width, height);
            results.add(new Detector.Recognition(String.valueOf(channel), labels.get(channel), confidence,
                    new RectF(left * scale, top * scale, (right + 1) * scale, (bottom + 1) * scale)));
        }
        return results;
    }
}
