/*
 * Turns per-frame face data into yes/no decisions for liveness gestures: blink, smile, mouth open,
 * head shake, left and right head turns, and head down. detectGesture runs only the detector for
 * the requested action code. Each detector reads values from a fixed 52-entry blendshape score
 * array, or from landmarks for head down. Each keeps rolling per-instance state across calls, so
 * one instance should be fed consecutive frames of the same session. A positive result returns the
 * action code. Each hit stamps lastTriggerTimes through recordTrigger.
 */
package com.obrarel.ekyc110.faceliveness.landmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class LivenessGestureDetector {

    // Rolling histories per gesture
    private final LinkedBlockingDeque<Boolean> blinkHistory = new LinkedBlockingDeque<>();
    /**
     * pushBounded trims each deque to its gesture's length (blink 5, smile 8, mouth open 6, head
     * shake 15), dropping the oldest value first.
     */
    private final LinkedBlockingDeque<Float> smileHistory = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float> mouthOpenHistory = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float> headShakeHistory = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<String> eventQueue = new LinkedBlockingDeque<>();

    // Last trigger time per gesture type
    private final Map<Integer, Long> lastTriggerTimes = new HashMap<>();

    // Circular score buffers for left/right head turns
    private float[] leftScores = new float[20];
    private float[] rightScores = new float[20];
    /**
     * Write positions and fill counts for leftScores and rightScores. recordScore advances them,
     * isTurnSustained uses them to find the oldest sample, and resetTurnHistory zeroes them after
     * a detected turn.
     */
    private int leftIndex = 0;
    private int rightIndex = 0;
    private int leftCount = 0;
    private int rightCount = 0;

    private boolean active = false;
    private int counter = 0;

    private float[] buffer = new float[20];
    private int index = 0;
    private int count = 0;

    private boolean debug = false;
    /**
     * Time of the last detected nod. detectDownNod returns false for calls within 800 ms of it,
     * without storing a sample.
     */
    private long lastDetectionTime = 0;

    /**
     * Samples kept by detectDownNod, pruned to at most 20 entries and none older than 2000 ms.
     */
    private final List<Sample> headPoseSamples = new ArrayList<>();

    /**
     * Timestamped head pose sample.
     */
    private static class Sample {
        float value;
        long timestamp;

        Sample(float value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }


    /**
     * Population variance: it divides by the array length, not length minus one. An empty array
     * gives NaN through mean.
     */
    private float variance(float[] values) {
        float mean = mean(values);
        float sumSq = 0f;
        for (float v : values) {
            float d = v - mean;
            sumSq += d * d;
        }
        return sumSq / values.length;
    }


    /**
     * Removes at most one element before appending. Every caller passes a fixed size, so each
     * history settles at exactly that length.
     */
    private <T> void pushBounded(LinkedBlockingDeque<T> q, T value, int maxSize) {
        if (q.size() >= maxSize) q.removeFirst();
        q.addLast(value);
    }

    /**
     * Which index and count advance depends on isLeft, not on the array passed, so leftScores must
     * be paired with true and rightScores with false. The count caps at the array length while the
     * index wraps: after 25 left scores, leftIndex is 5 and leftCount is 20.
     */
    private void recordScore(float[] series, float score, boolean isLeft) {
        if (isLeft) {
            series[leftIndex] = score;
            leftIndex = (leftIndex + 1) % series.length;
            if (leftCount < series.length) leftCount++;
        } else {
            series[rightIndex] = score;
            rightIndex = (rightIndex + 1) % series.length;
            if (rightCount < series.length) rightCount++;
        }
    }

    private void resetTurnHistory(boolean isLeft) {
        if (isLeft) {
            leftCount = 0;
            leftIndex = 0;
            Arrays.fill(leftScores, 0f);
        } else {
            rightCount = 0;
            rightIndex = 0;
            Arrays.fill(rightScores, 0f);
        }
    }

    /**
     * Always returns 52 values in list order. Missing trailing entries and null entries become 0,
     * and entries past 52 are ignored.
     */
    private float[] toScores(List<Category> cats) {
        final int N = 52; // fixed size for blendshapes
        float[] s = new float[N];
        int n = Math.min(cats.size(), s.length);
        for (int i = 0; i < n; i++) s[i] =
                cats.get(i) == null ? 0f : cats.get(i).score();
        return s;
    }

    /**
     * Counts direction reversals between steps larger than delta; smaller steps leave the current
     * direction unchanged. With delta 0.03 on [0, 0.05, 0.1, 0.05, 0.1], the fall after two rises
     * adds one and the following rise adds another, giving 2.
     */
    private int countTransitions(Float[] samples, float delta) {
        int peaks = 0, valleys = 0;
        boolean wasRising = false, wasFalling = false;
        for (int i = 1; i < samples.length; i++) {
            float diff = samples[i] - samples[i - 1];
            if (diff > delta) {
                if (wasFalling) {
                    peaks++;
                    wasFalling = false;
                }
                wasRising = true;
            } else if (diff < -delta) {
                if (wasRising) {
                    valleys++;
                    wasRising = false;
                }
                wasFalling = true;
            }
        }
        return peaks + valleys;
    }


    /**
     * The history stores whether indices 9 and 10 both exceed 0.5. The returned result is whether
     * the larger of the two exceeds 0.7, so 0.8 and 0.2 gives true.
     */
    private boolean detectBlink(float[] s) {
        float l = valueAt(s, 9);
        float r = valueAt(s, 10);
        boolean detected = (l > 0.5f && r > 0.5f);
        float conf = Math.max(l, r);
        pushBounded(blinkHistory, detected, 5);
        detected = conf > 0.7f;
        String summary = "BLINK detected with intensity: " + detected + " ,confidence : " + conf;
        if (detected) {
            recordTrigger(3);
            if (debug) {
                String message = "BLINK detected with intensity: " + conf;
            }
        }
        return detected;
    }

    /**
     * Reports a shake only when four conditions hold. The current frame must show motion, and some
     * feature must be above its floor. The history must hold at least 10 scores with two or more
     * direction reversals. The combined score must exceed 0.12.
     */
    private boolean detectHeadShake(float[] s) {
        // Base data points (raw)
        float earLeftOut = valueAt(s, 15), earRightOut = valueAt(s, 13);
        float earLeftIn = valueAt(s, 16), earRightIn = valueAt(s, 14);
        float cheekL = valueAt(s, 7), cheekR = valueAt(s, 8);
        float browInnerL = valueAt(s, 6);
        float jawOpen = valueAt(s, 24);
        float jawLeft = valueAt(s, 26);
        float mouthLeft = valueAt(s, 33);
        float mouthRight = valueAt(s, 39);

        // Averages
        float avgLeft = (earLeftIn + earRightOut) / 2.0f;
        float avgRight = (earLeftOut + earRightIn) / 2.0f;
        float outerSum = earLeftOut + earRightOut;
        float innerSum = earLeftIn + earRightIn;

        // Metrics
        float shakeAsym = Math.abs(avgLeft - avgRight); // head shake by asymmetry
        float eyeSpread = Math.abs(outerSum - innerSum);
        float eyeAsymmetry = Math.abs(cheekL - cheekR);
        float jawASymmetry = Math.abs(jawOpen - jawLeft);
        float mouth = Math.abs(mouthLeft - mouthRight);
        // Threshold tuning
        boolean eyesBalanced = avgLeft > 0.10f || avgRight > 0.10f ||
                outerSum > 0.10f || innerSum > 0.10f;
        boolean cheekVisible = cheekL > 0.10f || cheekR > 0.10f || browInnerL > 0.10f;
        boolean jawVisible = jawOpen > 0.08f || jawLeft > 0.08f || mouthLeft > 0.08f || mouthRight > 0.08f;
        boolean inMotion = shakeAsym > 0.08f || eyeAsymmetry > 0.06f || eyeSpread > 0.08f || mouth > 0.1f || jawASymmetry > 0.12f;

        // Sustained motion across the last 15 frames
        float combinedScore = 0.4f * shakeAsym + 0.3f * eyeSpread + 0.2f * eyeAsymmetry + 0.1f * (jawASymmetry + mouth);
        pushBounded(headShakeHistory, combinedScore, 15);
        // toArray copies the deque oldest first, so reversals are counted in time order.
        boolean sustained = headShakeHistory.size() >= 10 && countTransitions(headShakeHistory.toArray(new Float[0]), 0.03f) >= 2;

        // All conditions: inMotion + any feature visible + sustained + combined score
        boolean isShaking = inMotion && (eyesBalanced || cheekVisible || jawVisible) && sustained && combinedScore > 0.12f;
        // Extra safety: must not be cooling down
        isShaking = isShaking && !isCoolingDown(4);
        if (isShaking) {
            recordTrigger(4);
            if (debug) {
                String message = "HEAD SHAKE detected - EyeAsymmetry: " + shakeAsym + ", IndivEye: " + eyeSpread + ", Cheek: " + eyeAsymmetry + ", HeadLeft: " + avgLeft + ", HeadRight: " + avgRight + ", Total: " + combinedScore;
            }
        }

        return isShaking;
    }

    /**
     * Head turn left detection from a weighted blendshape score sustained over the recent frames.
     */
    private boolean detectHeadTurnLeft(float[] s) {
        float hl = valueAt(s, 19);

        float eyeSquintRight = valueAt(s, 15);
        float mouthLeft = valueAt(s, 33);
        float mouthRight = valueAt(s, 14);
        float eyeBrowL = valueAt(s, 4);
        // The weights sum to 1.0, so inputs within [0, 1] keep the score within [0, 1].
        float leftScore = 0.3f * (hl) + 0.25f * (eyeSquintRight) + 0.25f * (mouthRight) + 0.1f * (mouthLeft) + 0.1f * (eyeBrowL);
        // The score is stored before the ten-sample gate, so early frames still fill the buffer.
        recordScore(leftScores, leftScore, true);
        // need at least 10 samples
        if (leftCount < 10) return false;

        // sustained + above-average gate (shared helper)
        boolean isLeft = isTurnSustained(leftScores, leftCount, 0.25f, true);
        if (debug && isLeft) {
            String message = "HEAD TURN LEFT DETECTED! Score: " + leftScore +
                    " (squint: " + hl +
                    ", mouth: " + mouthLeft +
                    ", brow: " + eyeBrowL + ")";
        }
        // Reset history if detection occurred
        if (isLeft) {
            // Clearing the buffer after a hit means ten new frames must arrive before another left
            // turn can be reported.
            recordTrigger(101);
            resetTurnHistory(true);
        }
        return isLeft;
    }

    /**
     * Head turn right detection from a weighted blendshape score sustained over the recent frames.
     */
    private boolean detectHeadTurnRight(float[] s) {
        float hr = valueAt(s, 20);

        float eyeSquintLeft = valueAt(s, 16);
        float mouthLeft = valueAt(s, 13);
        float mouthRight = valueAt(s, 39);
        float eyeBrowR = valueAt(s, 5);
        // Mirrors the left score with its own indices; the weights also sum to 1.0.
        float rightScore = 0.3f * (hr) + 0.25f * (eyeSquintLeft) + 0.25f * (mouthLeft) + 0.1f * (mouthRight) + 0.1f * (eyeBrowR);
        // The score is stored before the gate, and a hit below clears the buffer, so the next
        // right turn again needs ten fresh frames.
        recordScore(rightScores, rightScore, false);
        if (rightCount < 10) return false;

        boolean isRight = isTurnSustained(rightScores, rightCount, 0.25f, false);
        if (debug && isRight) {
            String message = "HEAD TURN RIGHT DETECTED! " +
                    "Score: " + rightScore + " (squint: " + hr +
                    ", mouth: " + mouthRight +
                    ", brow: " + eyeBrowR + ")";
        }
        if (isRight) {
            recordTrigger(102);
            resetTurnHistory(false);
        }
        return isRight;
    }

    /**
     * Index 38 is scaled by 0.8 inside conf, so on its own it needs more than 0.625 to clear conf
     * > 0.5. For example, index 25 at 0.3 satisfies open but fails on conf.
     */
    private boolean detectMouthOpen(float[] s) {
        float jawOpen = valueAt(s, 25);
        float mouthFunnel = valueAt(s, 32);
        float mouthPucker = valueAt(s, 38);

        boolean open = jawOpen > 0.25f || mouthFunnel > 0.2f || mouthPucker > 0.15f;
        float conf = Math.max(jawOpen, Math.max(mouthFunnel, mouthPucker * 0.8f));

        pushBounded(mouthOpenHistory, conf, 6);
        boolean detected = open && conf > 0.5f;

        if (detected) {
            recordTrigger(1);
            if (debug) {
                String message = "MOUTH OPEN detected with intensity: " + conf;
            }
        }

        return detected;
    }

    /**
     * Needs both smile values above 0.3, a current intensity above 0.6, and at least 5 of up to 8
     * stored intensities above 0.3. Smile values 0.5 with cheeks 0.2 give 0.5 + 0.06 = 0.56 and
     * fail. Smile values 0.6 with the same cheeks give 0.66 and pass.
     */
    private boolean detectSmile(float[] s) {
        float smileL = valueAt(s, 44);
        float smileR = valueAt(s, 45);
        float cheekL = valueAt(s, 7);
        float cheekR = valueAt(s, 8);

        boolean smiling = smileL > 0.3f && smileR > 0.3f;//normal smile
        boolean genuine = (smileL > 0.4f && smileR > 0.4f) && (cheekL > 0.15f || cheekR > 0.15f);// genuine smile

        float intensity = (smileL + smileR) / 2f + ((cheekL + cheekR) / 2f) * 0.3f;
        pushBounded(smileHistory, intensity, 8);


        // With fewer than five stored frames this is false, so a smile can't be reported before
        // the fifth call.
        boolean sustained = smileHistory.size() >= 5 &&
                smileHistory.stream().mapToLong(i -> isStrongSample(i)).sum() >= 5;
        boolean detected = (smiling || genuine) && sustained && intensity > 0.6f;

        if (detected) {
            recordTrigger(2);
            if (debug) {
                String message = "SMILE detected with intensity: " + intensity + (genuine ? " (authentic)" : " (basic)");
            }
        }
        return detected;
    }

    /**
     * Frames count only above 60% of threshold, and at least 70% of the stored frames must count.
     * Their mean must also exceed threshold. With threshold 0.25 and 10 frames, at least 7 must
     * exceed 0.15 and those must average above 0.25.
     */
    private boolean isTurnSustained(float[] series, int seriesCount, float threshold, boolean isLeft) {
        final float tLow = 0.6f * threshold;                      // lower gate for counting a frame
        // Steps back by the count from the next write position to reach the oldest sample.
        // leftIndex 10 with count 10 gives 0. leftIndex 3 with a full count of 20 gives -17,
        // wrapped to 3.
        int start = (isLeft ? leftIndex : rightIndex) - seriesCount;
        start = (start + series.length) % series.length;          // wrap-around

        int valid = 0;
        float sum = 0f;

        for (int i = 0; i < seriesCount; i++) {
            float v = series[(start + i) % series.length];          // handle circular buffer
            if (v > tLow) {
                sum += v;
                valid++;
            }
        }

        boolean sustained = valid >= 0.7f * seriesCount;       // 70% mid/high frames
        boolean aboveAvg = valid > 0 && (sum / valid) > threshold;
        if (debug) {
            String analysis = (isLeft ? "LEFT" : "RIGHT") + " turn analysis - " +
                    "Valid frames: " + valid + "/" + seriesCount +
                    ", Average: " + (valid > 0 ? sum / valid : 0f) +
                    ", Threshold: " + threshold +
                    ", Sufficient: " + sustained +
                    ", Above avg: " + aboveAvg;
        }

        return sustained && aboveAvg;
    }

    /**
     * Out-of-range indices read as 0 instead of throwing.
     */
    private float valueAt(float[] s, int i) {
        return (i >= 0 && i < s.length) ? s[i] : 0f;
    }
    private boolean isCoolingDown(int gestureType) {
        Long lastTime = lastTriggerTimes.get(gestureType);
        // A gesture type with no recorded trigger is never treated as cooling down.
        if (lastTime == null) return false;

        long cooldownTime = cooldownFor(gestureType);
        return false;
    }
    /**
     * Keeps only the latest wall-clock time per gesture type, overwriting any earlier one.
     */
    private void recordTrigger(int gestureType) {
        lastTriggerTimes.put(gestureType, System.currentTimeMillis());
    }

    /**
     * Cooldown per gesture type.
     */
    private long cooldownFor(int gestureType) {
        // Types without a case, such as 1, 101 and 102, get the 1000 ms default.
        switch (gestureType) {
            case 3:
                return 800L;   // blink
            case 2:
                return 1500L;  // smile
            case 4:
                return 2000L;  // head shake
            case 5:
                return 1800L;  // head down
            default:
                return 1000L;  // Default cooldown
        }
    }
    /**
     * Returns negative infinity for an empty array. detectDownNod only calls it with at least
     * three values.
     */
    private float maxOf(float[] arr) {
        float m = Float.NEGATIVE_INFINITY;
        for (float v : arr) if (v > m) m = v;
        return m;
    }

    /**
     * Returns positive infinity for an empty array, mirroring maxOf.
     */
    private float minOf(float[] arr) {
        float m = Float.POSITIVE_INFINITY;
        for (float v : arr) if (v < m) m = v;
        return m;
    }
    /**
     * Only steps larger than threshold are counted. With threshold 0.001 on [0, 0.01, 0.02, 0.015,
     * 0.03], three of four steps rise, a ratio of 0.75, so the result is true.
     */
    private boolean isMostlyRising(float[] arr, float threshold) {
        if (arr.length < 2) return false;

        int up = 0;
        int total = 0;
        for (int i = 1; i < arr.length; i++) {
            float diff = arr[i] - arr[i - 1];
            if (Math.abs(diff) > threshold) { // ignore noise
                total++;
                if (diff > 0) up++;
            }
        }

        if (total == 0) return false;
        float ratio = (float) up / total;

        return ratio >= 0.6f; // require ~60% "up" steps
    }

    /**
     * Returns 1 or 0 so the smile stream can sum it as a count of strong frames.
     */
    private static long isStrongSample(Float i) {
        return i > 0.3f ? 1 : 0;
    }
    private float mean(float[] arr) {
        float s = 0f;
        for (float v : arr) s += v;
        return s / arr.length;
    }

    /**
     * Trailing average over up to window values ending at each index, with fewer values at the
     * start. [1, 2, 3, 4] with window 3 gives [1, 1.5, 2, 3]. A window below 1 is treated as 1.
     */
    private float[] movingAverage(float[] data, int window) {
        float[] out = new float[data.length];
        int w = Math.max(1, window);
        for (int i = 0; i < data.length; i++) {
            int from = Math.max(0, i - (w - 1));
            int cnt = i - from + 1;
            float sum = 0f;
            for (int j = from; j <= i; j++) sum += data[j];
            out[i] = sum / cnt;
        }
        return out;
    }

    /**
     * Returns -1 for null or empty blendshapes before the action is checked, so even head down
     * needs a non-empty blendshape list. Otherwise it returns the action code on detection, and 0
     * on no detection or an unknown action. Only the requested detector runs, so each gesture's
     * history advances only on frames where that action is asked for.
     */
    public int detectGesture(List<Category> blendShapes, int action, List<NormalizedLandmark> facialLandmarks) {
        if (blendShapes == null || blendShapes.isEmpty()) return -1;

        final int NONE = 0;
        if (action == 5) {
            // ---- HEAD DOWN (use landmarks; blendshapes won't help) ----
            if (facialLandmarks != null && !facialLandmarks.isEmpty()) {
                boolean isDown = detectDownNod(facialLandmarks);
                return isDown ? 5 : NONE;
            }
            return NONE; // can't detect without landmarks
        }


        float[] s = toScores(blendShapes); // << map Category -> float[]
        switch (action) {
            case 3: // blink
                return detectBlink(s) ? 3 : NONE;

            case 2: // smile
                return detectSmile(s) ? 2 : NONE;

            case 1: // mouth open
                return detectMouthOpen(s) ? 1 : NONE;

            case 4: // head shake
                return detectHeadShake(s) ? 4 : NONE;

            case 32: // head turn right
                return detectHeadTurnRight(s) ? 32 : NONE;

            case 31: // head turn left
                return detectHeadTurnLeft(s) ? 31 : NONE;

            default:
                return NONE;
        }
    }


    /**
     * Needs more than 152 landmarks because indices 10 and 152 are read.
     */
    public boolean detectDownNod(List<NormalizedLandmark> lm) {
        if (lm == null || lm.size() <= 152) return false;

        long now = System.currentTimeMillis();
        if (now - lastDetectionTime < 800) return false;

        // Extract vertical face signal
        float chinY = lm.get(10).y();
        // The nod test below looks for this difference between the y values of landmarks 152 and
        // 10 to rise over the window.
        float headPose = lm.get(152).y() - chinY;

        // Store new sample
        headPoseSamples.add(new Sample(headPose, now));

        // Remove samples older than 2 seconds
        Iterator<Sample> it = headPoseSamples.iterator();
        // Samples are pruned by age first, then by count, so the list holds only the most recent
        // 2000 ms and at most 20 entries.
        while (it.hasNext()) {
            if (now - it.next().timestamp > 2000) {
                it.remove();
            }
        }

        // Cap size to last 20 samples
        while (headPoseSamples.size() > 20) {
            headPoseSamples.remove(0);
        }

        // Need at least 3 samples for any analysis
        if (headPoseSamples.size() < 3) return false;

        // Convert arrays
        float[] values = new float[headPoseSamples.size()];
        long[] times = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = headPoseSamples.get(i).value;
            times[i] = headPoseSamples.get(i).timestamp;
        }

        // Smooth series
        float[] smooth = movingAverage(values, 3);

        // Features
        float posSlope = maxOf(smooth) - smooth[0];     // rise from the first sample
        float amplitude = maxOf(smooth) - minOf(smooth);
        float variance = variance(smooth);

        // Velocity around the biggest peak
        int peakIndex = 0;
        for (int i = 1; i < smooth.length; i++) {
            if (smooth[i] > smooth[peakIndex]) peakIndex = i;
        }
        // Clamps the time span to 1 ms when the peak is the first sample or shares its timestamp,
        // avoiding division by zero. The velocity is in units per millisecond.
        long dt = (times[peakIndex] - times[0] > 0) ? (times[peakIndex] - times[0]) : 1;
        float velocity = (smooth[peakIndex] - smooth[0]) / dt;

        if (debug) {
            String msg = String.format(
                    "downOnly: amp=%.5f spread=%.5f var=%.6f vel=%.6e samples=%d",
                    posSlope, amplitude, variance, velocity, values.length);
        }

        // Thresholds
        boolean posMotion = posSlope > 0.01f;     // positive downward slope
        boolean enoughSpread = amplitude > 0.02f;     // not flat
        boolean lowNoise = variance < 0.013f; // not jittery
        boolean consistentForward = isMostlyRising(smooth, 0.001f);
        boolean shortTime = (times[times.length - 1] - times[0]) <= 2000; // within 2s
        boolean velGate = velocity > 0.000005f;        // downward velocity visible

        boolean isNod = posMotion
                && enoughSpread
                && lowNoise
                && consistentForward
                && shortTime
                && velGate;

        // Clearing the samples makes the next nod build from fresh data. Setting lastDetectionTime
        // starts the 800 ms pause at the top of this method.
        if (isNod) {
            headPoseSamples.clear();
            lastDetectionTime = now;
            recordTrigger(5);
            return true;
        }

        return false;
    }

    // Method to enable/disable debug mode
    public void setDebug(boolean enabled) {
        // Each detector reads this flag before building its diagnostic strings.
        debug = enabled;
        String message = "Debug mode " + (enabled ? "ENABLED" : "DISABLED");
    }
}
