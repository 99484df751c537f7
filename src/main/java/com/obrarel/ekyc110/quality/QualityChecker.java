/*
 * Scores a photo of an identity card with a bundled ONNX classifier and turns its outputs into a
 * QualityResult. check crops the bitmap to a square and scales it to 256x256. toByteBuffer packs
 * it into planar floats, and the shared session loaded once by the singleton constructor runs on
 * them. The session returns three outputs: class logits, a damage logit and a hologram logit. The
 * winning class, the side being captured and the document type then pick a message class, whose
 * localized title and subtitle buildMessages looks up by resource name.
 */
package com.obrarel.ekyc110.quality;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.obrarel.ekyc110.StringResources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class QualityChecker {
    /**
     * Created on the first getInstance call; the Context given then is kept and later contexts are
     * ignored.
     */
    private static QualityChecker instance;
    private OrtEnvironment environment;
    private OrtSession session;
    private Context context;

    private QualityChecker(Context context) {
        this.context = context;
        loadModel();
    }

    /**
     * Packs a 256x256 bitmap into 1*3*256*256 floats in channel-first order: all red values row by
     * row, then all green, then all blue, matching the tensor shape used in check. Alpha is
     * dropped.
     */
    private ByteBuffer toByteBuffer(Bitmap bitmap) {
        // Prepare a ByteBuffer for 1*3*256*256 float values (1 image with 3 channels each)
        int batchSize = 1;
        int channels = 3;
        int height = 256;
        int width = 256;
        // Four bytes per float gives 786,432 bytes; the float view made in check inherits this
        // native byte order.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * batchSize * channels * height * width);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[width * height];
        // The array holds exactly 256*256 entries, so the bitmap must already be 256x256; check
        // scales it before calling here.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // For each channel
        for (int c = 0; c < 3; c++) {
            // For each pixel in row-major order
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    int pixel = intValues[y * width + x];
                    float value;
                    switch (c) {
                        case 0: // R
                            // Example: pixel 0xFF804020 has red 0x80 = 128, and 128/255 ≈ 0.502,
                            // which normalizes to ≈ 0.004.
                            value = ((pixel >> 16) & 0xFF) / 255.0f;
                            break;
                        case 1: // G
                            value = ((pixel >> 8) & 0xFF) / 255.0f;
                            break;
                        case 2: // B
                            value = (pixel & 0xFF) / 255.0f;
                            break;
                        default:
                            value = 0f;
                    }
                    // Normalize to range [-1, 1]
                    float normalizedValue = (value * 2.0f) - 1.0f;
                    byteBuffer.putFloat(normalizedValue);
                }
            }
        }

        // After the puts the position sits at the end, and asFloatBuffer views from the current
        // position, so without the rewind the input view would be empty.
        byteBuffer.rewind();

        return byteBuffer;
    }

    /**
     * Keeps the middle square of a portrait bitmap; a square or landscape bitmap is returned
     * unchanged and later squeezed to 256x256. Example: 1080x1920 gives offset 420, keeping rows
     * 420 to 1499.
     */
    private Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (height > width) {
            // Crop vertically
            int offset = (height - width) / 2;
            return Bitmap.createBitmap(bitmap, 0, offset, width, width);
        } else {
            return bitmap;
        }
    }

    public static QualityChecker getInstance(Context context) {
        if (instance == null) {
            instance = new QualityChecker(context);
        }
        return instance;
    }

    /**
     * Formats resources named quality_title_class_N and quality_subtitle_class_N with idType;
     * classes 1 and 9 also pass the lowercased side text to the subtitle. A missing resource
     * (identifier 0) or any exception gives an empty title and subtitle.
     */
    private Pair buildMessages(String classId, String idType, Boolean isBack) {
        try {
            String titleKey = "quality_title_class_" + classId;
            String subtitleKey = "quality_subtitle_class_" + classId;
            String side = isBack ? context.getString(StringResources.backSide).toLowerCase() : context.getString(StringResources.frontSide).toLowerCase();
            int titleResId = context.getResources().getIdentifier(titleKey, "string", context.getPackageName());
            int subtitleResId = context.getResources().getIdentifier(subtitleKey, "string", context.getPackageName());

            if (titleResId != 0 && subtitleResId != 0) {
                // Format subtitle with idType as a parameter
                String title;
                String subtitle;
                if (Objects.equals(classId, "1")) {
                    title = context.getString(titleResId, idType);
                    subtitle = context.getString(subtitleResId, idType, side);
                } else if (Objects.equals(classId, "9")) {
                    title = context.getString(titleResId, idType);
                    subtitle = context.getString(subtitleResId, idType, side);
                } else {
                    title = context.getString(titleResId, idType);
                    subtitle = context.getString(subtitleResId, idType);
                }
                return new Pair(title, subtitle);
            } else {
                return new Pair("", "");
            }
        } catch (Exception e) {
            return new Pair("", "");
        }
    }

    private byte[] readModelBytes() throws IOException {
        InputStream inputStream = context.getAssets().open("quality/MobileVit_int8_256_20250507-2255_ckpt47_latest.onnx");
        byte[] modelBytes = new byte[inputStream.available()];
        inputStream.read(modelBytes);
        inputStream.close();
        return modelBytes;
    }

    public void loadModel() {
        try {

            environment = OrtEnvironment.getEnvironment();
            byte[] modelBytes = readModelBytes();
            session = environment.createSession(modelBytes);
        } catch (Exception e) {
            // The session stays unset; check() then returns null
        }

    }

    /**
     * isBack names the card side being captured; documentType is matched by substring against
     * known document codes. Any exception, including a null session, makes this return null.
     */
    public QualityResult check(Bitmap originalBitmap, Boolean isBack, String documentType, String idType) {
        try {
            Bitmap croppedBitmap = cropToSquare(originalBitmap);

            // Step 1: Resize image to 256x256
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 256, 256, true);

            // Step 2: Convert Bitmap to Byte Buffer
            ByteBuffer byteBuffer = toByteBuffer(resizedBitmap);

            // Timing starts after preprocessing and covers tensor creation, inference and output
            // extraction.
            long modelStartTime = System.nanoTime();

            // Step 3: Prepare Input Tensor
            OnnxTensor inputTensor = OnnxTensor.createTensor(environment, byteBuffer.asFloatBuffer(), new long[]{1, 3, 256, 256});
            java.util.Map<String, OnnxTensor> inputs = Collections.singletonMap("input", inputTensor);

            // Step 4: Run Inference
            OrtSession.Result results = session.run(inputs);

            // Step 5: Extract Output
            float[][] rawOutput = (float[][]) results.get(0).getValue();
            float[] logits = rawOutput[0];  // assuming batch size = 1

            long modelEndTime = System.nanoTime();
            long modelDuration = (modelEndTime - modelStartTime);
            // Nanoseconds to seconds, e.g. 25,000,000 ns gives 0.025.
            double latestInferenceSec = modelDuration/1_000_000_000f;

            // Step 6: Apply sigmoid and find argmax
            int maxClassIndex = -1;
            float maxProb = 0.0f;

            for (int i = 0; i < logits.length; i++) {
                float prob = 1.0f / ((float) Math.exp(-logits[i]) + 1.0f);
                if (prob > maxProb) {
                    maxProb = prob;
                    maxClassIndex = i;
                }
            }

            // Step 7: Process hologram and quality
            // Ensure indexes match your model output layout. Adjust indexes if necessary.
            float qualityCheck = (float) (1.0 / (1.0 + Math.exp(-((float[]) results.get(1).getValue())[0])));
            boolean isDamaged = (qualityCheck > 0.7f);

            float hologram_check = (float) (1.0 / (1.0 + Math.exp(-((float[]) results.get(2).getValue())[0])));
            boolean isHologramIssue = (hologram_check > 0.7f);
            // Step 8: Build result
            Pair result = buildMessages(String.valueOf(maxClassIndex), idType, isBack);

            // Starts as bad when either score crosses 0.7; the branches below may force it to true
            // or, on the front side, clear it.
            boolean isBadQuality = isDamaged || isHologramIssue;

            // Define sets of document types for front/back checks
            Set<String> backDocTypes = new HashSet<>(Arrays.asList("mykad", "mys_tentera", "mys_pr"));
            Set<String> frontDocTypes = new HashSet<>(Arrays.asList("passport", "phl", "mys"));

            // Check if documentCode contains any of the front or back document types
            String lowercaseDocumentType = documentType.toLowerCase();
            boolean isBackDoc = false;
            for (String code : backDocTypes) {
                if (lowercaseDocumentType.contains(code)) {
                    isBackDoc = true;
                    break;
                }
            }
            boolean isFrontDoc = false;
            for (String code : frontDocTypes) {
                if (!isBackDoc && lowercaseDocumentType.contains(code)) {
                    isFrontDoc = true;
                    break;
                }
            }

            // Apply front/back logic based on documentCode, classIndex, and isBack
            if ((isBackDoc && (maxClassIndex == 3 || maxClassIndex == 4)) ||
                    (isFrontDoc && (maxClassIndex == 0 || maxClassIndex == 2 || maxClassIndex == 4))) {
                // If documentCode matches back doc and inputted front (classIndex 3/4), or
                // documentCode matches front doc and inputted back (classIndex 0/2/4), return classIndex 8
                result = buildMessages("8", idType, isBack);
                isBadQuality = true;
            } else if ((isBack && maxClassIndex == 2) || (!isBack && maxClassIndex == 0)) {
                result = buildMessages("9", idType, isBack);
                isBadQuality = true;
            } else if (isBack && maxClassIndex != 1 && isDamaged && qualityCheck > hologram_check) {
                result = buildMessages("5", idType, isBack);

            } else if (isBack && maxClassIndex != 1 && isHologramIssue && hologram_check > qualityCheck) {
                result = buildMessages("7", idType, isBack);
            } else if (!isBack && maxClassIndex != 1) {
                isBadQuality = false;
            }

            String cardType = (String) result.first;
            String detail = (String) result.second;

            // Create JSON result
            File file = new File("quality/MobileVit_int8_256_20250507-2255_ckpt47_latest.onnx");
            String modelName = file.getName();
            JSONObject jsonResult = new JSONObject();
            JSONObject resultDetails = new JSONObject();
            JSONObject thresholdDetails = new JSONObject();
            jsonResult.put("model_name", modelName);
            jsonResult.put("is_bad_quality", isBadQuality);
            jsonResult.put("latest_inference_sec", latestInferenceSec);

            // Result details with card type and scores
            String cardTypeTitle = cardType + ". " + detail;
            resultDetails.put("card_type", cardTypeTitle);
            // Four decimals, e.g. 0.73106 is written as 0.7311.
            resultDetails.put("quality_score", String.format("%.4f", qualityCheck));
            resultDetails.put("hologram_score", String.format("%.4f", hologram_check));
            jsonResult.put("result_details", resultDetails);

            // Threshold details
            final float QUALITY_THRESHOLD = 0.7f;
            thresholdDetails.put("quality_threshold", String.format("%.1f", QUALITY_THRESHOLD));
            thresholdDetails.put("hologram_threshold", String.format("%.1f", QUALITY_THRESHOLD));
            jsonResult.put("threshold_details", thresholdDetails);

            // Step 9: Cleanup
            if (inputTensor != null) {
                inputTensor.close();
            }
            // Closing frees the native memory ONNX Runtime holds for the input tensor and the
            // outputs.
            results.close();

            // Step 10: Return QualityResult with JSON details
            return new QualityResult(
                    isBadQuality,
                    cardType,
                    detail,
                    jsonResult,
                    maxClassIndex
            );

        } catch (Exception e) {
            return null;
        }
    }
}
