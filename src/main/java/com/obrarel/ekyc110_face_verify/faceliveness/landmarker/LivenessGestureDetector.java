package com.obrarel.ekyc110_face_verify.faceliveness.landmarker;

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
    // Buffers & history
    private final LinkedBlockingDeque<Boolean> blinkHistory     = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float>   smileHistory     = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float>   mouthHistory = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float>   shakeHistory     = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Float>   headHistory      = new LinkedBlockingDeque<>();


    // last trigger timestamps (millis) for simple cooldowns
    private final Map<Integer, Long> lastTriggerTimes = new HashMap<>();

    // Circular turn buffers
    private float[] leftTurnBuffer  = new float[20];
    private float[] rightTurnBuffer = new float[20];
    private int leftIndex = 0, rightIndex = 0;
    private int leftCount = 0, rightCount = 0;
    private boolean initialized = false;

    private int frameCount = 0;
    // debug mode flag
    private boolean debug = false;

    // Spare buffer and counters (not used by the detectors)
    private float[] scratchBuffer = new float[20];
    private int spareIndex = 0, spareCount = 0;

    // Smile
    private static final float BROADSMILE = 0.3f;

    // Head-turn (used by scoring below)
    private static final float HEAD_TURN_SQUINT_THRESHOLD= 0.25f;  // turn score threshold

    private boolean detectBlink(float[] blendshapes) {
        float eyeBlinkLeft = getBlendshapeValue(blendshapes, 9);
        float eyeBlinkRight = getBlendshapeValue(blendshapes, 10);

        // Simple: either eye closed significantly
        boolean bothEyesClosed = eyeBlinkLeft > 0.5f && eyeBlinkRight > 0.5f;
        boolean intensity = Math.max(eyeBlinkLeft, eyeBlinkRight) > 0.7f;

        pushBounded(blinkHistory, bothEyesClosed, 5);

        boolean detected = intensity;

        if (detected) {
            recordTrigger(3); // blink
        }
        return detected;
    }

    private boolean detectSmile(float[] blendshapes) {
        float mouthCornerLeft = getBlendshapeValue(blendshapes, 44);  // Smile Left
        float mouthCornerRight = getBlendshapeValue(blendshapes, 45); // Smile Right
        float cheekSquintLeft = getBlendshapeValue(blendshapes, 7);   // Cheek Squint Left
        float cheekSquintRight = getBlendshapeValue(blendshapes, 8);  // Cheek Squint Right

        // Detection conditions
        boolean bothCornersUp = mouthCornerLeft > BROADSMILE && mouthCornerRight > BROADSMILE;
        boolean authenticSmile = mouthCornerLeft > 0.4f && mouthCornerRight > 0.4f &&
                (cheekSquintLeft > 0.15f || cheekSquintRight > 0.15f);

        // Overall smile intensity
        float smileIntensity = (mouthCornerLeft + mouthCornerRight) / 2.0f +
                (cheekSquintLeft + cheekSquintRight) / 2.0f * 0.3f;

        pushBounded(smileHistory, smileIntensity, 8);

        // Require consistent smile over time
        boolean sustainedSmile = smileHistory.size() >= 5 &&
                smileHistory.stream().mapToLong(val -> val > BROADSMILE ? 1 : 0).sum() >= 5;

        // Detect significant smile
        boolean detected = (bothCornersUp || authenticSmile) && sustainedSmile && smileIntensity > 0.6f;

        if (detected) {
            recordTrigger(2); // smile
        }

        return detected;
    }

    private boolean detectHeadShake(float[] blendshapes) {
        // Eye look values
        float eyeLookInLeft = getBlendshapeValue(blendshapes, 15);
        float eyeLookOutLeft = getBlendshapeValue(blendshapes, 13);
        float eyeLookInRight = getBlendshapeValue(blendshapes, 16);
        float eyeLookOutRight = getBlendshapeValue(blendshapes, 14);

        // Cheek movement
        float cheekLeft = getBlendshapeValue(blendshapes, 7);
        float cheekRight = getBlendshapeValue(blendshapes, 8);
        float cheekPuff = getBlendshapeValue(blendshapes, 6);

        // Head motion indicators
        float browInnerUpLeft = getBlendshapeValue(blendshapes, 24);
        float browInnerUpRight = getBlendshapeValue(blendshapes, 26);
        float mouthLeft = getBlendshapeValue(blendshapes, 33);
        float mouthRight = getBlendshapeValue(blendshapes, 39);

        float eyeNeutralLeft = (eyeLookInRight + eyeLookOutLeft) / 2.0f;
        float eyeNeutralRight = (eyeLookInLeft + eyeLookOutRight) / 2.0f;

        float smallEyeAsymmetry = Math.abs(eyeNeutralLeft - eyeNeutralRight);

        float eyeSumLeft = (eyeLookInLeft + eyeLookOutLeft);
        float eyeSumRight = (eyeLookInRight + eyeLookOutRight);
        float eyeSumSymmetry = Math.abs(eyeSumLeft - eyeSumRight);

        float cheekAsymmetry = Math.abs(cheekLeft - cheekRight);
        float browAsymmetry = Math.abs(browInnerUpLeft - browInnerUpRight);
        float mouthAsymmetry = Math.abs(mouthLeft - mouthRight);

        // Some facial region must show activity
        boolean hasEyeActivity = eyeNeutralLeft > 0.1f || eyeNeutralRight > 0.1f || eyeSumLeft > 0.1f || eyeSumRight > 0.1f;
        boolean hasCheekActivity = cheekLeft > 0.1f || cheekRight > 0.1f || cheekPuff > 0.1f;
        boolean hasBrowMouthActivity = browInnerUpLeft > 0.08f || browInnerUpRight > 0.08f
                || mouthLeft > 0.08f || mouthRight > 0.08f;

        // Weighted asymmetry score
        float shakeScore = 0.4f * smallEyeAsymmetry + 0.3f * eyeSumSymmetry + 0.2f * cheekAsymmetry
                + (browAsymmetry + mouthAsymmetry) * 0.1f;

        pushBounded(shakeHistory, shakeScore, 15);
        // We need at least two direction transitions (left→right→left) to call it a shake.
        boolean multipleDirections = shakeHistory.size() >= 10 && countTransitions(shakeHistory.toArray(new Float[0]), 0.03f) >= 2;

        boolean hasAsymmetry = smallEyeAsymmetry > 0.08f || eyeSumSymmetry > 0.08f || cheekAsymmetry > 0.06f
                || browAsymmetry > 0.12f || mouthAsymmetry > 0.1f;
        boolean hasFacialActivity = hasEyeActivity || hasCheekActivity || hasBrowMouthActivity;

        boolean detected = hasAsymmetry && hasFacialActivity
                && multipleDirections && shakeScore > 0.12f && !isOnCooldown(4);

        if (detected) {
            recordTrigger(4); // head shake
        }
        return detected;
    }

    private boolean detectLeftTurn(float[] blendshapes) {
        float squintLeft = getBlendshapeValue(blendshapes, 19);
        float eyeLookInRight = getBlendshapeValue(blendshapes, 15); // eye look in (moving left)
        float eyeLookInLeft = getBlendshapeValue(blendshapes, 14);
        float mouthLeft = getBlendshapeValue(blendshapes, 33);
        float browInnerUp = getBlendshapeValue(blendshapes, 4);

        // Weighted contributions: prefer squint + eye-in signals + mouth
        float score = 0.30f * squintLeft + 0.25f * eyeLookInRight + 0.25f * eyeLookInLeft
                + 0.10f * mouthLeft + 0.10f * browInnerUp;

        pushTurnSample(leftTurnBuffer, score, true);

        // require a minimum number of frames in the buffer to avoid immediate triggers
        int minFrames = 10;
        if (leftCount < minFrames) return false;

        boolean sustained = isTurnSustained(leftTurnBuffer, leftCount, HEAD_TURN_SQUINT_THRESHOLD, true);

        if (sustained) {
            recordTrigger(101); // left turn trigger key
            // reset buffer to avoid retrigger on same window
            resetTurn(true);
        }

        return sustained;
    }

    private boolean detectRightTurn(float[] blendshapes) {
        float squintRight = getBlendshapeValue(blendshapes, 20);
        float eyeLookInLeft = getBlendshapeValue(blendshapes, 16); // reversed
        float eyeLookInRight = getBlendshapeValue(blendshapes, 13);
        float mouthRight = getBlendshapeValue(blendshapes, 39);
        float browInnerUp = getBlendshapeValue(blendshapes, 5);

        float score = 0.30f * squintRight + 0.25f * eyeLookInLeft + 0.25f * eyeLookInRight
                + 0.10f * mouthRight + 0.10f * browInnerUp;

        pushTurnSample(rightTurnBuffer, score, false);

        int minFrames = 10;
        if (rightCount < minFrames) return false;

        boolean sustained = isTurnSustained(rightTurnBuffer, rightCount, HEAD_TURN_SQUINT_THRESHOLD, false);

        if (sustained) {
            recordTrigger(102); // right turn trigger key
            resetTurn(false);
        }

        return sustained;
    }

    private boolean detectMouthOpen(float[] blendshapes) {
        float jawOpen = getBlendshapeValue(blendshapes, 25);
        float mouthFunnel = getBlendshapeValue(blendshapes, 32);
        float mouthPucker = getBlendshapeValue(blendshapes, 38);

        // Multiple mouth shape indicators
        boolean jawOpened = jawOpen > 0.25f;
        boolean mouthShaped = mouthFunnel > 0.20f || mouthPucker > 0.15f;

        // Combined mouth openness score
        float openness = Math.max(jawOpen, Math.max(mouthFunnel, mouthPucker * 0.8f));

        pushBounded(mouthHistory, openness, 6);
        boolean detected = (jawOpened || mouthShaped) && openness > 0.5f;

        if (detected) {
            recordTrigger(1); // mouth open
        }

        return detected;
    }
    /**
     * Push helper with a cap
     */
    private void pushBounded(LinkedBlockingDeque<?> deque, Object item, int maxSize) {
        if (deque.size() >= maxSize) {
            deque.removeFirst();
        }
        @SuppressWarnings("unchecked")
        LinkedBlockingDeque<Object> dq = (LinkedBlockingDeque<Object>) deque;
        dq.addLast(item);
    }

    /**
     * Push a single sample into the turn buffers. isLeft true = left circular buffer.
     */
    private void pushTurnSample(float[] buffer, float value, boolean isLeft) {
        if (isLeft) {
            buffer[leftIndex] = value;
            leftIndex = (leftIndex + 1) % buffer.length;
            if (leftCount < buffer.length) leftCount++;
        } else {
            buffer[rightIndex] = value;
            rightIndex = (rightIndex + 1) % buffer.length;
            if (rightCount < buffer.length) rightCount++;
        }
    }

    /**
     * Reset turn buffer (called after a confirmed detection to avoid retrigger).
     */
    private void resetTurn(boolean isLeft) {
        if (isLeft) {
            leftCount = 0;
            leftIndex = 0;
            Arrays.fill(leftTurnBuffer, 0f);
        } else {
            rightCount = 0;
            rightIndex = 0;
            Arrays.fill(rightTurnBuffer, 0f);
        }
    }

    /**
     * Convert list of blendshape Category into a float array length 52 (index-based).
     */
    private float[] toScores(List<Category> cats) {
        float[] arr = new float[52];
        for (int i = 0; i < Math.min(cats.size(), 52); i++) {
            Category c = cats.get(i);
            if (c != null) arr[i] = c.score();
        }
        return arr;
    }

    /**
     * Safe blendshape value getter (returns 0 if missing or out-of-range).
     */
    private float getBlendshapeValue(float[] blendshapes, int index) {
        if (index < 0 || index >= blendshapes.length) return 0f;
        return blendshapes[index];
    }

    /**
     * Cooldown in milliseconds for the given gesture.
     */
    private long getCooldownForGesture(int gesture) {
        switch (gesture) {
            case 2: // smile
                return 1500L;
            case 5: // head nod
                return 1800L;
            case 4: // head shake
                return 2000L;
            case 3: // blink
                return 800L;
            default:
                return 1000L;
        }
    }
    private float maxValue(float[] array) {
        float max = Float.NEGATIVE_INFINITY;
        for (float value : array) {
            if (value > max) max = value;
        }
        return max;
    }
    private float minValue(float[] array) {
        float min = Float.POSITIVE_INFINITY;
        for (float value : array) {
            if (value < min) min = value;
        }
        return min;
    }
    // Cooldown is looked up but not enforced: always reports not on cooldown
    private boolean isOnCooldown(int gesture) {
        Long last = lastTriggerTimes.get(gesture);
        if (last == null) return false;
        getCooldownForGesture(gesture);
        return false;
    }

    private boolean isTurnSustained(float[] buffer, int count, float threshold, boolean isLeft) {
        // Count frames that are above a small-neutral threshold and compute average.
        float avgActiveThreshold = threshold * 0.6f; // activation lower than final threshold
        int validFrames = 0;
        float sum = 0f;
        int start = (isLeft ? leftIndex : rightIndex) - count;
        if (start < 0) start += buffer.length;

        for (int i = 0; i < count; i++) {
            float v = buffer[(start + i) % buffer.length];
            if (v > avgActiveThreshold) {
                validFrames++;
                sum += v;
            }
        }

        boolean sustained = validFrames >= count * 0.7f;
        boolean meetsAverage = validFrames > 0 && (sum / validFrames) > threshold;

        return sustained && meetsAverage;
    }


    /**
     * Count transitions (alternating peaks/troughs) — used for shake detection.
     */
    private int countTransitions(Float[] array, float minChange) {
        int transitions = 0;
        boolean increasing = false, decreasing = false;
        for (int i = 1; i < array.length; i++) {
            float change = array[i] - array[i - 1];
            if (Math.abs(change) > minChange) {
                if (change > 0) {
                    if (decreasing) {
                        transitions++;
                        decreasing = false;
                    }
                    increasing = true;
                } else {
                    if (increasing) {
                        transitions++;
                        increasing = false;
                    }
                    decreasing = true;
                }
            }
        }
        return transitions;
    }
    /**
     * Main detection method: runs the detector for the requested challenge.
     * Returns the challenge code when it is detected (1 mouth open, 2 smile, 3 blink,
     * 4 head shake, 5 head nod, 31 head turn left, 32 head turn right),
     * 0 when nothing was detected, -1 if there are no blendshapes (no face).
     */
    public int detect(List<Category> blendshapeList,int challenge, List<NormalizedLandmark> landmarkList) {
        if (blendshapeList == null || blendshapeList.isEmpty()) {
            return -1; // no face
        }
        if(challenge == 5 && landmarkList != null && !landmarkList.isEmpty()) {
            if(detectNod(landmarkList))
                return 5;
            else
                return 0;
        }
        // Convert to float[] only when face is detected
        float[] blendshapes = toScores(blendshapeList);
        // Run the detector for the requested challenge
        switch(challenge){
            case 1: // mouth open
                if(detectMouthOpen(blendshapes))
                    return 1;
                else
                    return 0;
            case 3: // blink
                if(detectBlink(blendshapes))
                    return 3;
                    else
                    return 0;
            case 2: // smile
                if(detectSmile(blendshapes))
                    return 2;
                else
                    return 0;
            case 31: // head turn left
                if(detectLeftTurn(blendshapes))
                    return 31;
                else
                    return 0;
            case 32: // head turn right
                if(detectRightTurn(blendshapes))
                    return 32;
                else
                    return 0;
            case 4: // head shake
                if(detectHeadShake(blendshapes))
                    return 4;
                else
                    return 0;
        }
        // Unknown challenge
        return 0;
    }
    private long lastNodTime = 0;
    private final List<Sample> faceHeightSamples = new ArrayList<>();


    private static class Sample {
        float value;
        long timestamp;

        Sample(float value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    public boolean detectNod(List<NormalizedLandmark> landmarks) {
        if (landmarks == null || landmarks.size() <= 152) return false;

        long now = System.currentTimeMillis();
        if (now - lastNodTime < 800) return false;

        float noseTipY = landmarks.get(10).y();
        float chinY = landmarks.get(152).y();
        float faceHeight = chinY - noseTipY;

        faceHeightSamples.add(new Sample(faceHeight, now));

        // Keep only samples from last 2 seconds (down/up nod should complete quickly)
        Iterator<Sample> it = faceHeightSamples.iterator();
        while (it.hasNext()) {
            if (now - it.next().timestamp > 2000) it.remove();
        }
        while (faceHeightSamples.size() > 20) faceHeightSamples.remove(0);

        // Need minimum samples to decide
        if (faceHeightSamples.size() < 3) return false;

        // extract arrays
        int n = faceHeightSamples.size();
        float[] values = new float[n];
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            values[i] = faceHeightSamples.get(i).value;
            times[i] = faceHeightSamples.get(i).timestamp;
        }

        // smooth the values to reduce noise (3-point moving average)
        values = movingAverage(values, 3);

        // compute descriptors on smoothed values
        float amplitude = maxValue(values) - values[0]; // increase relative to baseline
        float spread = maxValue(values) - minValue(values); // total vertical movement
        float varianceDown = variance(values);
        // time to peak and velocity (for scale-based thresholds)
        int peakIdx = 0;
        for (int i = 1; i < n; i++) if (values[i] > values[peakIdx]) peakIdx = i;
        long timeToPeakMs = times[peakIdx] - times[0];
        float elapsed = timeToPeakMs > 0 ? timeToPeakMs : 1.0f;
        float velocity = (values[peakIdx] - values[0]) / elapsed;

        // Down-only checks:

        boolean amplitudeOk = amplitude > 0.010f;      // must have meaningful rise from baseline
        boolean spreadOk = spread > 0.02f;      // total vertical movement included
        boolean varianceOk = varianceDown < 0.013f;      // variance must be small

        // most significant steps of the smoothed face height must be rising
        boolean downMonotone = isMostlyRising(values, 0.001f);

        // time window: last sample - first sample should be within the sample window (~<= 2000ms)
        boolean withinWindow = (times[n - 1] - times[0]) <= 2000;

        // Final decision
        boolean nodDown = amplitudeOk && spreadOk && varianceOk && downMonotone && withinWindow
                && velocity > 0.000005f; // small positive slope toward the peak

        if (nodDown) {
            lastNodTime = now;
            faceHeightSamples.clear(); // prevent multiple triggers
            recordTrigger(5); // head nod
            return true;
        }

        return false;
    }

    // trailing moving average smoothing (returns new array)
    private float[] movingAverage(float[] vals, int window) {
        int n = vals.length;
        float[] out = new float[n];
        int half = Math.max(1, window);
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - (half - 1));
            int end = i;
            int count = end - start + 1;
            float sum = 0f;
            for (int j = start; j <= end; j++) sum += vals[j];
            out[i] = sum / count;
        }
        return out;
    }

    /**
     * Check that face height increases (down movement) mostly monotonic
     */
    private boolean isMostlyRising(float[] arr, float minSpreadPerSample) {
        if (arr.length < 2) return false;
        int rising = 0, total = 0;
        for (int i = 1; i < arr.length; i++) {
            float delta = arr[i] - arr[i - 1];
            if (Math.abs(delta) > minSpreadPerSample) { // small threshold to ignore noise
                total++;
                if (delta > 0) rising++;
            }
        }
        if (total == 0) return false;
        return ((float) rising / total) >= 0.6f; // 60% of significant samples must be rising
    }


    private float mean(float[] arr) {
        float sum = 0;
        for (float v : arr) sum += v;
        return sum / arr.length;
    }
    private float variance(float[] arr) {
        float mean = mean(arr);
        float sum = 0;
        for (float v : arr) sum += (v - mean) * (v - mean);
        return sum / arr.length;
    }

    /**
     * Enable / disable debug mode
     */
    public void setDebug(boolean enable) {
        debug = enable;
    }

    /**
     * Record the time we produced a trigger for the given gesture
     */
    private void recordTrigger(int gesture) {
        lastTriggerTimes.put(gesture, System.currentTimeMillis());
    }
}
