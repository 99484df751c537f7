/*
 * Gathers the string resource ids the e-verification screens show: flow outcomes and errors,
 * active-liveness prompts and tips, and the pose and distance hints of the face-matching screen.
 * The last group holds only aliases. Each of its fields points at the same resource as a camelCase
 * field above, so changing one resource changes both screens. Every field is a plain static int,
 * read at the moment a screen sets its text.
 */
package com.obrarel.e_verification_sdk;

/**
 * String resources of the e-verification screens. The Auto and HMS screens name the same texts
 * differently; both names give the one string.
 */
public class SdkResources {
    /**
     * Outcome, version and error texts shared by the flows.
     */
    public static int STATUS_SUCCESS = R.string.ev_status_success;
    public static int STATUS_CANCELLED = R.string.ev_status_cancelled;
    public static int SDK_VERSION = R.string.ev_sdk_version;
    public static int connectionErrorMessage = R.string.ev_connection_error;
    public static int ERROR_MESSAGE = R.string.ev_error_message;

    /**
     * Prompts and per-action tips of the active-liveness screen. The TIP_HEAD_LEFT and
     * TIP_HEAD_RIGHT resources are separate from faceLeft and faceRight below.
     */
    public static int PROMPT_START = R.string.ev_prompt_start;
    public static int TIP_STEP = R.string.ev_tip_step;
    public static int TIP_OPEN_MOUTH = R.string.ev_tip_open_mouth;
    public static int TIP_SMILE = R.string.ev_tip_smile;
    public static int TIP_BLINK = R.string.ev_tip_blink;
    public static int TIP_SHAKE_HEAD = R.string.ev_tip_shake_head;
    public static int TIP_NOD_HEAD = R.string.ev_tip_nod_head;
    public static int TIP_HEAD_LEFT = R.string.ev_tip_head_left;
    public static int TIP_HEAD_RIGHT = R.string.ev_tip_head_right;
    public static int TIP_PROCESSING = R.string.ev_tip_processing;
    public static int TIMEOUT_MESSAGE = R.string.ev_timeout_message;
    public static int BUTTON_RETRY = R.string.ev_button_retry;
    public static int PROGRESS_EXTRACTING = R.string.ev_progress_extracting;
    public static int PROGRESS_UPLOADING = R.string.ev_progress_uploading;

    /**
     * Pose, distance and progress hints under the Auto screen's names.
     */
    public static int lookStraight = R.string.ev_look_straight;
    public static int faceLeft = R.string.ev_face_left;
    public static int faceRight = R.string.ev_face_right;
    public static int faceUpward = R.string.ev_face_upward;
    public static int faceDownward = R.string.ev_face_downward;
    public static int positionFace = R.string.ev_position_face;
    public static int moveFurther = R.string.ev_move_further;
    public static int moveCloser = R.string.ev_move_closer;
    public static int holdStill = R.string.ev_hold_still;
    public static int activeLivenessHint = R.string.ev_active_hint;
    public static int pleaseWait = R.string.ev_please_wait;
    public static int processingVideo = R.string.ev_processing_video;
    public static int uploadingVideo = R.string.ev_uploading_video;
    public static int invalidSession = R.string.ev_invalid_session;

    /**
     * Aliases under the HMS screen's names; each points at the same resource as a field above.
     */
    public static int hint_face_pose = R.string.ev_look_straight;
    public static int hint_head_left = R.string.ev_face_left;
    public static int hint_head_right = R.string.ev_face_right;
    public static int hint_head_upward = R.string.ev_face_upward;
    public static int hint_head_downward = R.string.ev_face_downward;
    public static int status_position_face = R.string.ev_position_face;
    /**
     * A face that is too large maps to the move-further text, and a face that is too small maps to
     * the move-closer text.
     */
    public static int status_face_too_large = R.string.ev_move_further;
    public static int status_face_too_small = R.string.ev_move_closer;
    public static int status_recording = R.string.ev_hold_still;
    public static int status_recording_active = R.string.ev_active_hint;
    public static int status_recording_done = R.string.ev_please_wait;
    public static int msg_converting_video = R.string.ev_processing_video;
    public static int msg_uploading_video = R.string.ev_uploading_video;
    public static int error_invalid_session = R.string.ev_invalid_session;
}
