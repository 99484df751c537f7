/*
 * Turns per-frame eye openness, yaw, pitch and a millisecond timestamp into action codes for both
 * the ML Kit and the HMS detectors. Each update moves three timers (eyes closed, eyes open, face
 * straight) and writes the yaw into a 64-slot ring buffer that is scanned over the last three
 * seconds. Then one completed action at most is returned. The detectors call setDebug and reset in
 * their setup, before any update. Timers hold -1 while idle.
 */
package com.obrarel.ekyc110.faceliveness.activeliveness;

/**
 * Follows one face over the frames and tells which action it has just completed.
 * Codes: 0 face present, no action completed; 1 eyes closed long; 2 eyes kept open long; 3 short blink;
 * 4 head moved from side to side; 5 face held straight. The caller keeps only the action it expects.
 */
class TraitTracker {
    /**
     * Both eyes must be below 0.4 openness to count as closed. One eye open keeps the open branch.
     */
    static final float EYE_CLOSED = 0.4f;
    static final long EYE_CLOSE_LONG_MS = 1000;
    static final long EYE_OPEN_LONG_MS = 1500;
    static final long FACE_STRAIGHT_MS = 1500;
    static final long HEAD_MOVE_WINDOW_MS = 3000;
    static final float HEAD_MOVE_DEGREES = 25f;
    static final float STRAIGHT_DEGREES = 10f;

    private boolean debug;
    private long eyesClosedSince = -1, eyesOpenSince = -1, straightSince = -1;
    /**
     * Stops code 1 from repeating on every frame while the eyes stay shut. It also blocks a short
     * blink when the eyes then reopen.
     */
    private boolean closedLongReported;
    private final float[] yaws = new float[64];
    private final long[] yawTimes = new long[64];
    private int yawCount, yawNext;
    /**
     * Left untouched by reset, so the turn order carries on across sessions.
     */
    private int lastReported;

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    void reset() {
        eyesClosedSince = eyesOpenSince = straightSince = -1;
        closedLongReported = false;
        // Emptying the ring buffer discards earlier head sweeps.
        yawCount = yawNext = 0;
    }

    /** One frame's face measures; returns the completed action code, or 0. */
    int update(float leftEyeOpen, float rightEyeOpen, float yaw, float pitch, long now) {
        boolean closed = leftEyeOpen < EYE_CLOSED && rightEyeOpen < EYE_CLOSED;
        boolean[] done = new boolean[6];
        if (closed) {
            if (eyesClosedSince < 0) eyesClosedSince = now;
            eyesOpenSince = -1;
            // Example: eyes shut at 1000 ms, and at 2000 ms the difference is 1000 ≥ 1000, so code
            // 1 is returned.
            if (!closedLongReported && now - eyesClosedSince >= EYE_CLOSE_LONG_MS) done[1] = true;
        } else {
            // Example: eyes shut at 1000 ms and open again at 1300 ms gives 300 < 1000, so this is
            // a short blink, code 3.
            if (eyesClosedSince >= 0 && !closedLongReported && now - eyesClosedSince < EYE_CLOSE_LONG_MS) done[3] = true;
            eyesClosedSince = -1;
            closedLongReported = false;
            if (eyesOpenSince < 0) eyesOpenSince = now;
            if (now - eyesOpenSince >= EYE_OPEN_LONG_MS) done[2] = true;
        }
        // Straight means both yaw and pitch lie strictly within ±10 degrees. Any frame outside
        // this stops the timer.
        if (Math.abs(yaw) < STRAIGHT_DEGREES && Math.abs(pitch) < STRAIGHT_DEGREES) {
            if (straightSince < 0) straightSince = now;
            if (now - straightSince >= FACE_STRAIGHT_MS) done[5] = true;
        } else {
            straightSince = -1;
        }
        yaws[yawNext] = yaw;
        yawTimes[yawNext] = now;
        yawNext = (yawNext + 1) % yaws.length;
        yawCount = Math.min(yawCount + 1, yaws.length);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < yawCount; i++) {
            // Samples older than 3000 ms are skipped, and each stored sample is checked.
            if (now - yawTimes[i] > HEAD_MOVE_WINDOW_MS) continue;
            min = Math.min(min, yaws[i]);
            max = Math.max(max, yaws[i]);
        }
        // The yaw must cross zero. Example: -15 and +12 span 27 ≥ 25, giving code 4, but -30 and
        // -3 also span 27 and give no code because max is not above 0.
        if (max - min >= HEAD_MOVE_DEGREES && min < 0 && max > 0) done[4] = true;

        // report one completed action per frame, taking turns when several complete together
        for (int k = 1; k <= 5; k++) {
            // Searches from the code after the last one reported, wrapping round. Example: with
            // lastReported 2, k = 1..5 gives 3, 4, 5, 1, 2.
            int code = (lastReported + k - 1) % 5 + 1;
            if (!done[code]) continue;
            lastReported = code;
            // Each report resets its own source, so the same action is not returned on the next
            // frame. Code 4 empties the yaw buffer, so a fresh sweep is needed.
            if (code == 1) closedLongReported = true;
            if (code == 2) eyesOpenSince = now;
            if (code == 5) straightSince = now;
            if (code == 4) yawCount = yawNext = 0;
            if (debug) {
                android.util.Log.d("ActiveLiveness", "trait " + ActiveLivenessDetector.getTraitName(code));
            }
            return code;
        }
        return 0;
    }

    /**
     * update returns only 0..5. The detectors report nothing for a frame without a face, so -1
     * does not come from update.
     */
    static String traitName(int trait) {
        switch (trait) {
            case -1: return "NO_FACE";
            case 0: return "NO_TRAIT";
            case 1: return "EYE_CLOSE_LONG";
            case 2: return "EYE_OPEN_LONG";
            case 3: return "EYE_CLOSE_SHORT";
            case 4: return "HEAD_MOVE_LONG";
            case 5: return "FACE_STRAIGHT";
            default: return "UNKNOWN";
        }
    }
}
