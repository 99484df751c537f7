/*
 * Collects the view ids the liveness screens look up, grouped by the layout each screen inflates.
 */
package com.obrarel.e_verification_sdk;

public class SdkIds {
    // FaceActiveLiveness
    public static int ROOT_LAYOUT = R.id.ev_root_layout;
    public static int CAMERA_CONTAINER = R.id.ev_camera_container;
    public static int PREDICTION_TEXT = R.id.ev_prediction_text;
    public static int PROGRESS_BAR = R.id.ev_progress_bar;
    public static int STATUS_TEXT = R.id.ev_status_text;
    public static int COUNTDOWN_TEXT = R.id.ev_countdown_text;
    public static int TIP_TEXT = R.id.ev_tip_text;
    public static int PREVIEW_IMAGE = R.id.ev_preview_image;
    public static int STATUS_ICON = R.id.ev_status_icon;
    public static int TIP_ANIMATION = R.id.ev_tip_animation;

    // FaceLivenessMatchingAuto (the layout of FaceLivenessMatchingHMS)
    public static int contentView = R.id.root_view;
    public static int cameraView = R.id.camera_view;
    /**
     * The names cross over: instructionText is the status_text view and statusText is the
     * hint_text view. Swapping them changes which view shows which message.
     */
    public static int instructionText = R.id.status_text;
    public static int statusText = R.id.hint_text;
    public static int overlayLayout = R.id.overlay_layout;
    public static int statusIcon = R.id.prompt_icon;
    public static int previewImage = R.id.frame_preview;
}
