/*
 * Runs a face-liveness capture screen. Camera frames go to one face detector, chosen at startup:
 * HMS ML Kit when Huawei Mobile Services report success, otherwise Google ML Kit. The widest
 * detected face is classified by head angle and by where its mapped box sits against two guide
 * rectangles, and the caption and overlay are updated to steer the user. When a frontal face is in
 * position, a video snapshot starts and frameCounter counts consecutive qualifying frames;
 * reaching maxFrame stops the recording and accepts it. The accepted video is uploaded through the
 * shared eKYC service, and the response, with the local video path added and optionally encrypted,
 * is returned through finishWithSuccess. The flags isProcessingImage, isRecordingVideo and
 * isFinishRecording are shared by the frame processors and the camera listener and gate each
 * stage.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.VideoResult;
import com.obrarel.ekyc110.ColorResources;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.EncryptionHelper;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public class FaceLiveness extends BaseActivity {

    //region Field
    private boolean isDebug = false;

    final int maxBuffer = 3;
    int countBuffer = maxBuffer;
    /**
     * Length of the capture: takeVideo and takeHWVideo cap the snapshot at maxCount * 1000 ms
     * (3000 ms), and setupTimer runs for maxCount * 1200 ms.
     */
    int maxCount = 3;
    /**
     * Countdown value shown by setupTimer; it starts at maxCount and is decremented inside each
     * tick's UI update.
     */
    int count = maxCount;

    /**
     * Timestamp of the previously analyzed frame, used to log the elapsed milliseconds per frame
     * as (nanoTime - curr) / 1000000.
     */
    long curr = System.nanoTime();

    private boolean isFrameTest = false;
    /**
     * Frame dimensions after rotation to portrait: each frame processor stores the camera size
     * with width and height swapped, so a 1280x720 frame gives frameWidth 720 and frameHeight
     * 1280.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Shorter and longer side of the camera view, refreshed by frameAnalyze before any scaling;
     * scaleX and scaleY divide them by the frame dimensions.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Last scale factors computed by scaleX and scaleY; they are recomputed on every call rather
     * than cached.
     */
    private float xScale = 1;
    private float yScale = 1;

    /**
     * Set while one frame is being analyzed, so frames arriving meanwhile are skipped instead of
     * queuing behind the blocking detector call.
     */
    private boolean isProcessingImage = false;
    /**
     * True from the moment a video snapshot is requested until onVideoTaken, reset() or a frame
     * processor clears it; it keeps a second recording from starting.
     */
    private boolean isRecordingVideo = false;

    /**
     * Once true, the frame processors ignore every frame and the take-video methods do nothing; it
     * is set only in onVideoTaken for an accepted recording and cleared by reset().
     */
    private boolean isFinishRecording = false;

    private boolean isFinishCount = false;

    /**
     * Number of consecutive frontal, in-position frames required before recording stops and the
     * video counts as valid; onCreate raises it from 15 to 30.
     */
    private int maxFrame = 15;

    /**
     * Run length of consecutive qualifying frames; a non-frontal head angle sets it back to 0
     * inside frameAnalyze.
     */
    private int frameCounter = 0;

    /**
     * Direction of head turn taken from the Euler angles of the chosen face; it picks the caption
     * when the face is in position but not frontal.
     */
    private enum FacePosition {
        NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT
    }

    private FacePosition facePosition = FacePosition.NORMAL;

    /**
     * Passed to the ML Kit detector as its landmark mode in initFaceDetector.
     */
    private int detectionMode = 1;

    /**
     * Result of placing the mapped face box against the outer and center guide rectangles; NONE
     * also covers the case where no sub-case matched.
     */
    private enum Position {
        NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER,
        IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN
    }

    private final String[] PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    /**
     * Request code matched in onRequestPermissionsResult to recognize the camera permission
     * response.
     */
    private static final int PERMISSION_TAG = 10;

    /**
     * Camera side read from the CAMERA_FACING extra and converted by decideCameraFacing when the
     * view is set up.
     */
    private String cameraFacing = "FRONT";
    /**
     * initFaceDetector creates only one of these two detectors, depending on Huawei Mobile
     * Services availability, and setupView attaches the frame processor that uses that same one.
     */
    private com.google.mlkit.vision.face.FaceDetector faceDetector;
    private com.huawei.hms.mlsdk.face.MLFaceAnalyzer analyzer;

    /**
     * Stroke paints for the debug overlay in the HMS analysis: green or blue for the face box, red
     * for the guide boxes and yellow for the centered band.
     */
    final Paint RED_PAINT = new Paint();
    final Paint BLUE_PAINT = new Paint();
    final Paint GREEN_PAINT = new Paint();
    final Paint YELLOW_PAINT = new Paint();

    /**
     * Last accepted recording, stored in onVideoTaken and passed on by the countdown timer's
     * onFinish.
     */
    private VideoResult videoResult;
    protected CameraView cameraView;

    /**
     * Smile-gate thresholds: the ML Kit path needs the smile probability above 0.3 and both
     * eye-open probabilities below 0.4, while the HMS path checks only the smile.
     */
    private final Float EYE_BLINK_PROB = 0.4f;
    private final Float SMILE_PROB = 0.3f;
    /**
     * Head-angle result for the latest analyzed frame, read by the frame processor right after
     * frameAnalyze returns.
     */
    private boolean isFrontalFace;

    /**
     * While false, a frontal face must pass the smile gate before frames are counted; starting at
     * true means counting begins immediately.
     */
    private boolean isBlinkAndSmile = true;

    /**
     * Read from the IF_ENCRYPTION extra; when it is true and keys are configured, the upload
     * response is encrypted before being returned.
     */
    boolean ifEncryption = false;

    /**
     * Language code from the LANGUAGE_CODE extra, passed on to ObraRelApp in onCreate.
     */
    private String selectedLanguage = "en";

    //endregion

    //region View
    RelativeLayout rlRecord;
    Button btnCapture;
    TextView tvCaption, tvRecording, tvCountDown;
    /**
     * Countdown built by setupTimer; its ticks update tvCountDown and take one picture snapshot.
     */
    CountDownTimer myCountDown;
    /**
     * Receives the debug overlay bitmap drawn in the HMS frame analysis.
     */
    ImageView cameraOverlay;
    /**
     * Guide overlay switched between the active and idle scan images as the face enters or leaves
     * position.
     */
    ImageView ivIdScanOverlay;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras and applies the language, then builds the camera view only when
        // camera permission is already granted; otherwise setup waits for
        // onRequestPermissionsResult.
        super.onCreate(savedInstanceState);
        setContentView(DrawableResources.activity_face_liveness);

        mView = findViewById(IdResources.root_layout);

        // These assignments fix the test flag, landmark mode 1 and the 30-frame requirement,
        // whatever the field defaults are.
        this.isFrameTest = true;
        this.detectionMode = 1;
        this.maxFrame = 30;

        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");

        ifEncryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        selectedLanguage = getIntent().getStringExtra("LANGUAGE_CODE");
        ObraRelApp.setLanguageCode(selectedLanguage);

        Log.d(TAG, "Maximum number of Frame : " + String.valueOf(maxFrame));

        // setupPaints runs only on this branch; after a later grant through
        // onRequestPermissionsResult, only setupView runs.
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
            setupView();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }
    }

    /**
     * The camera view exists only after setupView, so each lifecycle hook checks for null before
     * destroying, closing or reopening it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraView != null) cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) cameraView.close();
    }

    /**
     * Handles only this activity's request code; a denial, or any exception while checking, ends
     * the activity through finishWithError.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_TAG) {
            try {
                if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
                    setupView();
                } else {
                    finishWithError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) cameraView.open();
    }

    /**
     * All four paints draw anti-aliased outlines; yellow uses a 4-pixel stroke and the others use
     * 2.
     */
    void setupPaints() {
        RED_PAINT.setAntiAlias(true);
        RED_PAINT.setColor(Color.RED);
        RED_PAINT.setStyle(Paint.Style.STROKE);
        RED_PAINT.setStrokeWidth(2.0f);


        BLUE_PAINT.setAntiAlias(true);
        BLUE_PAINT.setColor(Color.BLUE);
        BLUE_PAINT.setStyle(Paint.Style.STROKE);
        BLUE_PAINT.setStrokeWidth(2.0f);

        GREEN_PAINT.setAntiAlias(true);
        GREEN_PAINT.setColor(Color.GREEN);
        GREEN_PAINT.setStyle(Paint.Style.STROKE);
        GREEN_PAINT.setStrokeWidth(2.0f);

        YELLOW_PAINT.setAntiAlias(true);
        YELLOW_PAINT.setColor(Color.YELLOW);
        YELLOW_PAINT.setStyle(Paint.Style.STROKE);
        YELLOW_PAINT.setStrokeWidth(4.0f);
    }

    //region frame analyze

    private Position frameAnalyze(List<com.google.mlkit.vision.face.Face> faces, com.google.mlkit.vision.common.InputImage image) {
        //No Face Detected
        Position position = Position.NONE;
        // Classifies the widest ML Kit face in one frame and, as side effects, updates
        // isFrontalFace, facePosition and frameCounter, which the caller reads right after. An
        // empty list returns NONE before any of those fields are touched, so a frame with no face
        // does not reset frameCounter.
        if (faces.size() <= 0) return position;

        //Set initial size information
        int viewWidth = (cameraView.getHeight() > cameraView.getWidth()) ? cameraView.getHeight() : cameraView.getWidth();
        int viewHeight = (cameraView.getHeight() > cameraView.getWidth()) ? cameraView.getWidth() : cameraView.getHeight();
        //The fields keep the shorter side as width and the longer side as height
        this.viewWidth = viewHeight;
        this.viewHeight = viewWidth;
        // For a 1080x1920 view, the fields become 1080 and 1920, the outer guide is (50, 240,
        // 1030, 1800) and the center guide is (202, 720, 877, 1320).
        final Rect outerRect = new Rect(50, viewWidth * 2 / 16, viewHeight - 50, viewWidth * 15 / 16);
        final Rect centerRect = new Rect(viewHeight * 3 / 16, viewWidth * 6 / 16, viewHeight * 13 / 16, viewWidth * 11 / 16);

        Rect faceRect = null;

        //Find the biggest/nearest face from the frame
        com.google.mlkit.vision.face.Face bigFace = null;
        // The face is picked by bounding-box width; on equal widths the earlier face wins because
        // the comparison is strict.
        for (com.google.mlkit.vision.face.Face face : faces) {
            if (bigFace == null) bigFace = face;
            if (face.getBoundingBox().width() > bigFace.getBoundingBox().width())
                bigFace = face;
        }

        //Check head angle of X-axis, Y-axis, Z-axis to see if it frontal camera
        if ((bigFace.getHeadEulerAngleX() > -10 && bigFace.getHeadEulerAngleX() < 20) && (bigFace.getHeadEulerAngleY() >= -12.5 && bigFace.getHeadEulerAngleY() <= 12.5) && (bigFace.getHeadEulerAngleZ() >= -7.5 && bigFace.getHeadEulerAngleZ() <= 7.5)) {
            // Frontal window: pitch strictly between -10 and 20, yaw within ±12.5 and roll within
            // ±7.5 degrees. A face at X=5, Y=-3, Z=2 qualifies and, while isBlinkAndSmile is true,
            // adds one to frameCounter.
            isFrontalFace = true;
            facePosition = FacePosition.NORMAL;
            if (!isBlinkAndSmile) {
                // The gate passes on a single frame that meets both thresholds; it then stops any
                // running recording, so onVideoTaken resets the flags and a later in-position
                // frame starts a new one.
                if (bigFace.getSmilingProbability() > SMILE_PROB && bigFace.getLeftEyeOpenProbability() < EYE_BLINK_PROB && bigFace.getRightEyeOpenProbability() < EYE_BLINK_PROB) {
                    isBlinkAndSmile = true;
                    stopVideo();
                }
            }

            if (isBlinkAndSmile) frameCounter++;
        } else {
            isFrontalFace = false;
            // Pitch is tested before yaw, so a face both tilted and turned is reported as DOWNWARD
            // or UPWARD. If only roll is out of range, no branch matches and facePosition keeps
            // its previous value.
            if (bigFace.getHeadEulerAngleX() <= -10) {
                facePosition = FacePosition.DOWNWARD;
            } else if (bigFace.getHeadEulerAngleX() >= 20) {
                facePosition = FacePosition.UPWARD;
            } else if (bigFace.getHeadEulerAngleY() < -12.5) {
                facePosition = FacePosition.LEFT;
            } else if (bigFace.getHeadEulerAngleY() > 12.5) {
                facePosition = FacePosition.RIGHT;
            }
            frameCounter = 0;
        }

        Log.d(TAG, "Euler X : " + String.valueOf(bigFace.getHeadEulerAngleX()));
        Log.d(TAG, "Euler Y : " + String.valueOf(bigFace.getHeadEulerAngleY()));
        Log.d(TAG, "Euler Z : " + String.valueOf(bigFace.getHeadEulerAngleZ()));
        Log.d(TAG, "Frame counter : " + String.valueOf(frameCounter));

        //Calculate current face zone
        float x = translateX(bigFace.getBoundingBox().centerX());
        // Box coordinates are mapped into view space with X mirrored. With a 720x1280 rotated
        // frame the scale is 1.5 on both axes, so a 400x500 box centered at (360, 640) becomes
        // faceRect (240, 585, 840, 1335).
        float y = translateY(bigFace.getBoundingBox().centerY());
        float left = x - scaleX(bigFace.getBoundingBox().width() / 2.0f);
        float top = y - scaleY(bigFace.getBoundingBox().height() / 2.0f);
        float right = x + scaleX(bigFace.getBoundingBox().width() / 2.0f);
        float bottom = y + scaleY(bigFace.getBoundingBox().height() / 2.0f);
        faceRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

        //Check which face zone the user is at
        boolean isInOuterBox = withinRect(faceRect, outerRect);
        // Here the face must lie inside the outer guide and must also contain the whole center
        // guide. In the example, faceRect's left edge at 240 is to the right of the center guide's
        // 202, so only the outer test passes.
        boolean isInCenterBox = withinRect(centerRect, faceRect);
        int isTooLargeInOuter = biggerRect(faceRect, outerRect);
        int isTooLargeInCenter = biggerRect(faceRect, centerRect);

        // When exactly one guide test passes, the size comparisons pick the reason. In the
        // example, biggerRect gives 0 against the outer guide and 1 against the center (taller,
        // 750 > 600, but narrower, 600 < 675), so the result is TOO_SMALL. If no sub-case matches,
        // position stays NONE.
        if (isInOuterBox && isInCenterBox) {
            position = Position.IN_POSITION;
        } else if (isInOuterBox || isInCenterBox) {
            if (isTooLargeInOuter == 0 && isTooLargeInCenter == 2) {
                int overlap;
                // The edge code is taken from the pair of boxes whose containment test failed.
                if (!isInOuterBox) {
                    overlap = overlapRect(faceRect, outerRect);
                } else {
                    overlap = overlapRect(centerRect, faceRect);
                }
                position = Position.NOT_IN_CENTER;
            } else if (isTooLargeInOuter == 2 || isTooLargeInOuter == 1) {
                position = Position.TOO_LARGE;
            } else if (isTooLargeInCenter == 0 || isTooLargeInCenter == 1) {
                position = Position.TOO_SMALL;
            }
            // Any frame that is not fully IN_POSITION breaks the run of consecutive frames in this
            // version.
            frameCounter = 0;
        } else {
            position = Position.NOT_IN_POSITION;
            frameCounter = 0;
        }

        return position;
    }

    /**
     * Same classification for HMS faces, with different rules: the face must fit inside a taller
     * center guide rather than cover it, and the smile gate checks only the smile probability. An
     * empty list returns NONE without touching the shared fields.
     */
    private Position frameAnalyze(List<com.huawei.hms.mlsdk.face.MLFace> faces) {
        //No Face Detected
        Position position = Position.NONE;
        if (faces.size() <= 0) return position;

        //Set initial size information
        int viewWidth = (cameraView.getHeight() > cameraView.getWidth()) ? cameraView.getHeight() : cameraView.getWidth();
        int viewHeight = (cameraView.getHeight() > cameraView.getWidth()) ? cameraView.getWidth() : cameraView.getHeight();
        //The fields keep the shorter side as width and the longer side as height
        this.viewWidth = viewHeight;
        this.viewHeight = viewWidth;
        final Rect outerRect = new Rect(50, viewWidth * 2 / 16, viewHeight - 50, viewWidth * 15 / 16);
        // For the 1080x1920 example, the center guide here is (202, 480, 877, 1560).
        final Rect centerRect = new Rect(viewHeight*3/16, viewWidth*4/16, viewHeight*13/16, viewWidth*13/16);

        // A new bitmap the size of the view is allocated each frame; it is drawn on and shown only
        // when isDebug is true.
        Bitmap overlay = Bitmap.createBitmap(viewHeight, viewWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Rect faceRect = null;

        //Find the biggest/nearest face from the frame
        com.huawei.hms.mlsdk.face.MLFace bigFace = null;
        for (com.huawei.hms.mlsdk.face.MLFace face : faces) {
            if (bigFace == null) bigFace = face;
            if (face.getBorder().width() > bigFace.getBorder().width())
                bigFace = face;
        }

        Log.d(TAG, "Face Smiling Prob" + bigFace.possibilityOfSmiling());
        Log.d(TAG, "Blink with left " + bigFace.opennessOfLeftEye());
        Log.d(TAG, "Blink with right " + bigFace.opennessOfRightEye());

        //Check head angle of X-axis, Y-axis, Z-axis to see if it frontal camera
        if ((bigFace.getRotationAngleX() > -10 && bigFace.getRotationAngleX() < 20) && (bigFace.getRotationAngleY() >= -12.5 && bigFace.getRotationAngleY() <= 12.5) && (bigFace.getRotationAngleZ() >= -7.5 && bigFace.getRotationAngleZ() <= 7.5)) {
            isFrontalFace = true;
            facePosition = FacePosition.NORMAL;
            if (!isBlinkAndSmile) {
                if (bigFace.possibilityOfSmiling() > SMILE_PROB) {
                    isBlinkAndSmile = true;
                    stopVideo();
                }
            }

            if (isBlinkAndSmile) frameCounter++;
        } else {
            isFrontalFace = false;
            // Pitch at or below -10 is reported as UPWARD here and pitch at or above 20 as
            // DOWNWARD. As in the ML Kit path, roll alone out of range leaves facePosition
            // unchanged.
            if (bigFace.getRotationAngleX() <= -10) {
                facePosition = FacePosition.UPWARD;
            } else if (bigFace.getRotationAngleX() >= 20) {
                facePosition = FacePosition.DOWNWARD;
            } else if (bigFace.getRotationAngleY() < -12.5) {
                facePosition = FacePosition.LEFT;
            } else if (bigFace.getRotationAngleY() > 12.5) {
                facePosition = FacePosition.RIGHT;
            }
            frameCounter = 0;
        }

        Log.d(TAG, "Euler X : " + String.valueOf(bigFace.getRotationAngleX()));
        Log.d(TAG, "Euler Y : " + String.valueOf(bigFace.getRotationAngleY()));
        Log.d(TAG, "Euler Z : " + String.valueOf(bigFace.getRotationAngleZ()));
        Log.d(TAG, "Frame counter : " + String.valueOf(frameCounter));

        //Calculate current face zone
        float x = translateX(bigFace.getBorder().centerX());
        float y = translateY(bigFace.getBorder().centerY());
        float left = x - scaleX(bigFace.getBorder().width() / 2.0f);
        float top = y - scaleY(bigFace.getBorder().height() / 2.0f);
        float right = x + scaleX(bigFace.getBorder().width() / 2.0f);
        float bottom = y + scaleY(bigFace.getBorder().height() / 2.0f);
        faceRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

        //Check which face zone the user is at
        boolean isInOuterBox = withinRect(faceRect, outerRect);
        // Both tests require the face to lie inside the guide. With faceRect (240, 585, 840, 1335)
        // and center (202, 480, 877, 1560), both pass and the frame is IN_POSITION.
        boolean isInCenterBox = withinRect(faceRect, centerRect);
        int isTooLargeInOuter = biggerRect(faceRect, outerRect);
        int isTooLargeInCenter = biggerRect(faceRect, centerRect);

        // Placement does not change frameCounter in this method; only a non-frontal head angle
        // resets it here.
        if (isInOuterBox && isInCenterBox){
            position = Position.IN_POSITION;
        } else if (!isInOuterBox && !isInCenterBox) {
            position = Position.NOT_IN_POSITION;
        } else if (isTooLargeInOuter == 0 && isTooLargeInCenter == 2) {
            position = Position.NOT_IN_CENTER;
        } else if (isTooLargeInOuter == 2 || isTooLargeInOuter == 1) {
            position = Position.TOO_LARGE;
        } else if (isTooLargeInCenter == 0 || isTooLargeInCenter == 1) {
            position = Position.TOO_SMALL;
        }

        // The face box is drawn green when IN_POSITION and blue otherwise, and the guides red. The
        // bitmap is posted to cameraOverlay before the yellow band (85% of the width by 30% of the
        // height, centered) is drawn onto the same bitmap.
        if (isDebug) {
            canvas.drawRect(faceRect, (position == Position.IN_POSITION) ? GREEN_PAINT : BLUE_PAINT);
            canvas.drawRect(outerRect, RED_PAINT);
            canvas.drawRect(centerRect, RED_PAINT);
            mActivity.runOnUiThread(() -> cameraOverlay.setImageBitmap(overlay));
            Point center = new Point(viewHeight / 2, viewWidth / 2);
            int boxWidth = viewHeight * 85 / 100;
            int boxHeight = viewWidth * 30 / 100;
            canvas.drawRect(new Rect(center.x - boxWidth / 2, center.y - boxHeight / 2,
                    center.x + boxWidth / 2, center.y + boxHeight / 2), YELLOW_PAINT);
        }

        return position;
    }

    /**
     * Ratio of view size to rotated frame size along each axis, recomputed on every call: with a
     * 1080-wide view and a 720-wide frame, 100 frame pixels become 150 view pixels. The fields are
     * read here, so frameAnalyze must refresh them first.
     */
    private float scaleX(float horizontal) {
        xScale = (float) viewWidth / frameWidth;
        return horizontal * xScale;
    }

    private float scaleY(float vertical) {
        yScale = (float) viewHeight / frameHeight;
        return vertical * yScale;
    }

    /**
     * Mirrors X across the view after scaling: frame x 100 becomes 1080 - 150 = 930 in a 1080-wide
     * view. Y is only scaled.
     */
    private float translateX(float x) {
        return viewWidth - scaleX(x);
    }

    private float translateY(float y) {
        return scaleY(y);
    }

    /**
     * Inclusive containment: true when every edge of rect lies on or inside container, so equal
     * rectangles count as within.
     */
    private boolean withinRect(Rect rect, Rect container) {
        return container.top <= rect.top && container.left <= rect.left && container.right >= rect.right
                && container.bottom >= rect.bottom;
    }

    // 0: not larger than other, 1: larger in one dimension, 2: larger in both dimensions
    private int biggerRect(Rect rect, Rect other) {
        // Compares heights and widths only and ignores position: a 600x750 box against a 675x600
        // box is taller but not wider, so it returns 1.
        boolean isTaller = rect.bottom - rect.top > other.bottom - other.top;
        boolean isWider = rect.right - rect.left > other.right - other.left;
        if (!isTaller && !isWider) {
            return 0;
        }
        if (isTaller && isWider) {
            return 2;
        }
        return 1;
    }

    // Which edge of other lies inside rect: 4 left, 6 right, 8 top, 2 bottom, 0 none
    private int overlapRect(Rect rect, Rect other) {
        // Edges of other are tested in the order left, right, top, bottom with strict bounds, and
        // the first one found strictly inside rect's span decides the code; an edge lying exactly
        // on rect's border does not count.
        if (other.left > rect.left && other.left < rect.right) {
            return 4;
        }
        if (other.right > rect.left && other.right < rect.right) {
            return 6;
        }
        if (other.top > rect.top && other.top < rect.bottom) {
            return 8;
        }
        if (other.bottom > rect.top && other.bottom < rect.bottom) {
            return 2;
        }
        return 0;
    }
//endregion

    //region frame processor

    private com.otaliastudios.cameraview.frame.FrameProcessor getFrameProcessor() {
        // Analyzes frames with ML Kit. Each frame first records the swapped frame size. Analysis
        // runs only when no frame is in progress and recording has not finished, and it blocks
        // until the detector returns. The resulting position then starts or stops recording and
        // sets the caption and overlay.
        return frame -> {
            frameHeight = frame.getSize().getWidth();
            frameWidth = frame.getSize().getHeight();
            if (!isProcessingImage && !isFinishRecording) {
                isProcessingImage = true;
                com.google.mlkit.vision.common.InputImage image = null;
                // NV21 byte arrays and media Images are both accepted, each wrapped with the
                // frame's rotation to the user. Any other data class leaves image null.
                if (frame.getDataClass() == byte[].class) {
                    image = com.google.mlkit.vision.common.InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), ImageFormat.NV21);
                } else if (frame.getDataClass() == Image.class) {
                    Image img = (Image) frame.getData();
                    if (img != null) {
                        image = com.google.mlkit.vision.common.InputImage.fromMediaImage(img, frame.getRotationToUser());
                    }
                }
                try {
                    // Tasks.await blocks this processor thread until detection completes. Any
                    // exception in this block is logged, and the frame is skipped.
                    Position position = frameAnalyze(Tasks.await(faceDetector.process(image)), image);

                    // Rechecked after the blocking call, because the camera listener can set
                    // isFinishRecording in the meantime.
                    if (!isFinishRecording) {
                        if (position == Position.IN_POSITION) {
                            if (isFrontalFace) {
                                if (!isRecordingVideo) {
                                    // Recording starts once per in-position run, and the caption
                                    // shows whether the smile gate has already been passed.
                                    takeVideo();

                                    if (isBlinkAndSmile) {
                                        tvCaption.setText(StringResources.caption_recording);
                                        runOnUiThread(() -> {
                                            ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_active);
                                        });
                                    } else {
                                        tvCaption.setText(StringResources.caption_smile_and_blink);
                                        runOnUiThread(() -> {
                                            ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_active);
                                        });
                                    }
                                }
                                // With maxFrame at 30, the 30th consecutive qualifying frame stops
                                // the recording; onVideoTaken then finds frameCounter >= maxFrame
                                // and accepts the video.
                                if (frameCounter >= maxFrame) {
                                    Log.d(TAG, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                    runOnUiThread(() -> {
                                        rlRecord.setVisibility(View.INVISIBLE);
                                    });
                                    stopVideo();
                                    isRecordingVideo = false;
                                }
                            } else {
                                // The face is in position but the head is turned. The caption
                                // names the direction, falling back to the fit-face text for
                                // NORMAL. The recording stops, and with frameCounter already
                                // reset, onVideoTaken drops it.
                                String msg = getString(StringResources.caption_fit_face);
                                switch (facePosition) {
                                    case LEFT:
                                        msg = getString(StringResources.caption_face_left);
                                        break;
                                    case RIGHT:
                                        msg = getString(StringResources.caption_face_right);
                                        break;
                                    case UPWARD:
                                        msg = getString(StringResources.caption_face_up);
                                        break;
                                    case DOWNWARD:
                                        msg = getString(StringResources.caption_face_down);
                                        break;
                                }
                                tvCaption.setText(msg);
                                runOnUiThread(() -> {
                                    rlRecord.setVisibility(View.INVISIBLE);
                                    ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_idle);
                                });
                                stopVideo();
                            }
                        } else {
                            // NOT_IN_CENTER and the IN_POSITION_ directions have no case here, so
                            // the caption stays as it was while the overlay still goes idle and
                            // recording stops.
                            switch (position) {
                                case NONE:
                                    Log.d(TAG, "Face Outside" + "- no face");
                                    tvCaption.setText(StringResources.caption_fit_face);
                                    break;
                                case NOT_IN_POSITION:
                                    Log.d(TAG, "Face Outside" + "- both fail");
                                    tvCaption.setText(StringResources.caption_fit_face);
                                    break;
                                case TOO_LARGE:
                                    Log.d(TAG, "Face Outside" + "- big box fail");
                                    tvCaption.setText(StringResources.caption_face_too_large);
                                    break;
                                case TOO_SMALL:
                                    Log.d(TAG, "Face Outside" + "- small box fail");
                                    tvCaption.setText(StringResources.caption_face_too_small);
                                    break;
                            }
                            runOnUiThread(() -> {
                                rlRecord.setVisibility(View.INVISIBLE);
                                ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_idle);
                            });
                            stopVideo();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Objects.toString(e.getMessage()));
                }
                // The flag is cleared after the timing log even when this frame failed, so the
                // next arriving frame is analyzed.
                Log.d(TAG, "System Time: " + (System.nanoTime() - curr) / 1000000);
                curr = System.nanoTime();
                isProcessingImage = false;
            }
        };
    }

    /**
     * Starts the upload only after onVideoTaken has marked the recording finished; a call from the
     * timer before that point does nothing.
     */
    private void onFinishRecord(VideoResult video) {
        if (isFinishRecording) {
            tvCaption.setText(StringResources.caption_processing);
            rlRecord.setVisibility(View.INVISIBLE);
            WiseFaceLiveness(video);
        }
    }

    /**
     * Guarded stop used by the ML Kit path: stopVideo is called only while a video is being taken.
     */
    private void stopVideo() {
        if (cameraView.isTakingVideo()) {
            cameraView.stopVideo();
        }
    }

    /**
     * Writes the snapshot to video.mp4 in the app's external files directory, the same path for
     * each attempt, and caps it at maxCount * 1000 = 3000 ms. If the cap ends the recording before
     * maxFrame frames are counted, onVideoTaken calls reset() and the next in-position frame
     * starts another recording.
     */
    private void takeVideo() {
        if (!isRecordingVideo && !isFinishRecording) {
            isRecordingVideo = true;
            if (!cameraView.isTakingVideo()) {
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), maxCount * 1000);
            }
        }
    }

    //endregion

    //region Face Detection

    private int getMLRotation(final int flipRotation) {
        // Converts a rotation in degrees to the HMS quadrant index: 0, 90, 180 and 270 map to 0
        // through 3, and any other value falls back to 0.
        if (flipRotation == 0) {
            return 0;
        } else if (flipRotation == 90) {
            return 1;
        } else if (flipRotation == 180) {
            return 2;
        } else if (flipRotation == 270) {
            return 3;
        }
        return 0;
    }

    /**
     * HMS counterpart of getFrameProcessor with the same flow. It differs in wrapping frames as
     * MLFrame, using a smile-only caption, stopping through the unguarded stopHWVideo, and posting
     * out-of-position captions through runOnUiThread.
     */
    private com.otaliastudios.cameraview.frame.FrameProcessor getHWFrameProcessor() {
        return frame -> {
            frameHeight = frame.getSize().getWidth();
            frameWidth = frame.getSize().getHeight();
            if (!isProcessingImage && !isFinishRecording) {
                isProcessingImage = true;
                com.huawei.hms.mlsdk.common.MLFrame image = null;
                if (frame.getDataClass() == byte[].class) {
                    // NV21 bytes are wrapped in a ByteBuffer without copying and described by
                    // width, height and the quadrant from getMLRotation.
                    image = com.huawei.hms.mlsdk.common.MLFrame.fromByteBuffer(ByteBuffer.wrap((byte[]) frame.getData()),
                            new com.huawei.hms.mlsdk.common.MLFrame.Property.Creator()
                                    .setFormatType(ImageFormat.NV21)
                                    .setWidth(frame.getSize().getWidth())
                                    .setHeight(frame.getSize().getHeight())
                                    .setQuadrant(getMLRotation(frame.getRotationToUser()))
                                    .create());
                } else if (frame.getDataClass() == Image.class) {
                    image = com.huawei.hms.mlsdk.common.MLFrame.fromMediaImage((Image) frame.getData(), getMLRotation(frame.getRotationToUser()));
                }
                try {
                    // Blocks on the HMS task in the same way as the ML Kit path, and failures are
                    // likewise logged and the frame skipped.
                    Position position = frameAnalyze(com.huawei.hmf.tasks.Tasks.await(analyzer.asyncAnalyseFrame(image)));

                    if (!isFinishRecording) {
                        if (position == Position.IN_POSITION) {
                            if (isFrontalFace) {
                                if (!isRecordingVideo) {
                                    takeHWVideo();

                                    if (isBlinkAndSmile) {
                                        tvCaption.setText(StringResources.caption_recording);
                                        runOnUiThread(() -> {
                                            ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_active);
                                        });
                                    } else {
                                        tvCaption.setText(StringResources.caption_smile);
                                        runOnUiThread(() -> {
                                            ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_active);
                                        });
                                    }
                                }
                                // Clearing isRecordingVideo here lets a new recording start if
                                // onVideoTaken rejects this one.
                                if (frameCounter >= maxFrame) {
                                    Log.d(TAG, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                    runOnUiThread(() -> {
                                        rlRecord.setVisibility(View.INVISIBLE);
                                    });
                                    stopHWVideo();
                                    isRecordingVideo = false;
                                }
                            } else {
                                String msg = getString(StringResources.caption_fit_face);
                                switch (facePosition) {
                                    case LEFT:
                                        msg = getString(StringResources.caption_face_left);
                                        break;
                                    case RIGHT:
                                        msg = getString(StringResources.caption_face_right);
                                        break;
                                    case UPWARD:
                                        msg = getString(StringResources.caption_face_up);
                                        break;
                                    case DOWNWARD:
                                        msg = getString(StringResources.caption_face_down);
                                        break;
                                }
                                tvCaption.setText(msg);
                                runOnUiThread(() -> {
                                    rlRecord.setVisibility(View.INVISIBLE);
                                    ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_idle);
                                });
                                stopHWVideo();
                            }
                        } else {
                            // NONE and NOT_IN_POSITION share the no-face caption; NOT_IN_CENTER
                            // has no case and leaves the caption unchanged.
                            switch (position) {
                                case NONE:
                                    Log.d(TAG, "Face Outside" + "- no face");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvCaption.setText(StringResources.hw_caption_no_face);
                                        }
                                    });
                                    break;
                                case NOT_IN_POSITION:
                                    Log.d(TAG, "Face Outside" + "- both fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvCaption.setText(StringResources.hw_caption_no_face);
                                        }
                                    });
                                    break;
                                case TOO_LARGE:
                                    Log.d(TAG, "Face Outside" + "- big box fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvCaption.setText(StringResources.hw_caption_too_large);
                                        }
                                    });
                                    break;
                                case TOO_SMALL:
                                    Log.d(TAG, "Face Outside" + "- small box fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvCaption.setText(StringResources.hw_caption_too_small);
                                        }
                                    });
                                    break;
                            }
                            runOnUiThread(() -> {
                                rlRecord.setVisibility(View.INVISIBLE);
                                ivIdScanOverlay.setImageResource(ColorResources.scan_overlay_idle);
                            });
                            stopHWVideo();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, Objects.toString(e.getMessage()));
                }
                Log.d(TAG, "System Time: " + (System.nanoTime() - curr) / 1000000);
                curr = System.nanoTime();
                isProcessingImage = false;
            }
        };
    }

    /**
     * Repeats the availability check used in setupView, so the detector created here matches the
     * processor already attached. ML Kit is configured with all classifications, so frameAnalyze
     * can read the smiling and eye-open probabilities.
     */
    private void initFaceDetector() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting mlFaceDetectorOptions =
                    new com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting.Factory()
                            .setKeyPointType(1)
                            .setFeatureType(1)
                            .setFeatureType(132)
                            .setShapeType(2)
                            .setTracingAllowed(true, 1)
                            .setPerformanceType(2)
                            .setPoseDisabled(true)
                            .create();
            analyzer = com.huawei.hms.mlsdk.MLAnalyzerFactory.getInstance().getFaceAnalyzer(mlFaceDetectorOptions);
        } else {
            // Face detection with classification
            faceDetector = com.google.mlkit.vision.face.FaceDetection.getClient(
                    new com.google.mlkit.vision.face.FaceDetectorOptions.Builder()
                            .setLandmarkMode(detectionMode)
                            .setClassificationMode(com.google.mlkit.vision.face.FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                            .build());
        }
    }

    /**
     * Unlike takeVideo, this does not check isTakingVideo before starting the snapshot; only
     * isRecordingVideo and isFinishRecording prevent a second start.
     */
    void takeHWVideo() {
        if (!isRecordingVideo && !isFinishRecording) {
            isRecordingVideo = true;
            cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), maxCount * 1000);
        }
    }

    /**
     * Stops without checking isTakingVideo, and is called on every HMS frame that is out of
     * position or not frontal.
     */
    private void stopHWVideo() {
        cameraView.stopVideo();
    }

    /**
     * Ticks every 1200 ms over maxCount * 1200 = 3600 ms. count is decremented inside the posted
     * UI update, and a picture snapshot is taken on the tick where count reads 2. onFinish passes
     * the stored videoResult to onFinishRecord, which acts only after recording has finished.
     */
    void setupTimer() {
        myCountDown = new CountDownTimer(maxCount * 1200, 1200) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "CountDownTimer - " + count);
                runOnUiThread(() -> tvCountDown.setText(getResources().getString(StringResources.countdown_text, --count)));

                if (count == 2) {
                    cameraView.takePictureSnapshot();
                }
            }

            @Override
            public void onFinish() {
                isFinishCount = true;
                onFinishRecord(videoResult);
            }
        };
    }

    /**
     * Returns to waiting for a face by clearing the three gate flags, so frames are analyzed again
     * and a new recording can start. frameCounter is not changed here.
     */
    private void reset() {
        isProcessingImage = false;
        isRecordingVideo = false;
        isFinishRecording = false;
        tvCaption.setText(StringResources.caption_fit_face);
    }

    //endregion

    //region API Call

    private void WiseFaceLiveness(VideoResult videoResult) {
        // Uploads the accepted video. If the shared service is not initialized, the activity ends
        // at once with the localized service-unavailable error.
        if (!Assets.ekycService.isInitialized()) { finishWithError(getResources().getString(StringResources.service_unavailable)); return; }
        ShowProgressDialog("", getString(StringResources.please_wait));
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onCompleted(Object result) {
                DismissProgressDialog();
                try {
                    // The response is treated as a JSON string to which videoPath is added. When
                    // encryption is requested and keys exist, that string is encrypted with the
                    // app's configured key, IV, padding, mode and algorithm, and wrapped as an
                    // object holding sessionId and encryptedResult.
                    String resultText = "";
                    if (ifEncryption) {
                        if(ObraRelApp.hasKeys()) {
                            String encryptedResult = EncryptionHelper.encryptString(Assets.insertProperty((String) result, "videoPath", videoResult.getFile().getAbsolutePath()), ObraRelApp.getEncryptionKey(), ObraRelApp.getEncryptionIv(), ObraRelApp.getEncryptionPadding(), ObraRelApp.getEncryptionMode(), ObraRelApp.getEncryptionAlgorithm());
                            JsonObject encryptedResultJsonObject = new JsonObject();
                            encryptedResultJsonObject.addProperty("sessionId", ObraRelApp.getSessionId());
                            encryptedResultJsonObject.addProperty("encryptedResult", encryptedResult);
                            resultText = encryptedResultJsonObject.toString();
                        } else {
                            resultText = Assets.insertProperty((String) result, "videoPath", videoResult.getFile().getAbsolutePath());
                        }
                    } else {
                        resultText = Assets.insertProperty((String) result, "videoPath", videoResult.getFile().getAbsolutePath());
                    }
                    finishWithSuccess(resultText);
                } catch (Exception e) {
                    // If adding the path, encrypting or wrapping throws, the unencrypted result
                    // with videoPath is still returned as a success.
                    e.printStackTrace();
                    finishWithSuccess(Assets.insertProperty((String) result, "videoPath", videoResult.getFile().getAbsolutePath()));
                }
            }

            @Override
            public void onError(Exception ex) {
                DismissProgressDialog();
                finishWithError(ex.getMessage());
            }
        };

        try {
            // An exception thrown while building or starting the request ends the activity with
            // its message; failures reported later arrive through onError.
            Assets.ekycService.uploadLivenessVideo(videoResult.getFile(), getSdkExtraInfo()).setCallback(listener).execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }
    //endregion

    //region Setup View

    protected void setupView() {
        //Initialize View
        rlRecord = findViewById(IdResources.rl_record);
        // The capture button is hidden because recording is started from frame analysis.
        btnCapture = findViewById(IdResources.btn_capture);
        btnCapture.setVisibility(View.GONE);
        tvCaption = findViewById(IdResources.tv_caption);
        tvRecording = findViewById(IdResources.tv_recording);
        tvCountDown = findViewById(IdResources.tv_count_down);
        cameraOverlay = findViewById(IdResources.camera_overlay);
        tvCaption.setText(StringResources.caption_fit_face);
        cameraView = findViewById(IdResources.camera_view);
        //END

        cameraView.setLifecycleOwner(this);
        // Frame processor selection uses the same availability check as initFaceDetector, so each
        // processor is paired with its own detector type.
        cameraView.setFacing(decideCameraFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            cameraView.addFrameProcessor(getHWFrameProcessor());
        } else {
            cameraView.addFrameProcessor(getFrameProcessor());
        }
        cameraView.addCameraListener(new com.otaliastudios.cameraview.CameraListener() {
            @Override
            public void onCameraError(@NonNull com.otaliastudios.cameraview.CameraException exception) {
                // A camera error clears the gate flags, so frame analysis and recording can start
                // again.
                reset();
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // The recording indicator is shown when the camera reports that recording has
                // started; the frame processors hide it again.
                rlRecord.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult video) {
                super.onVideoTaken(video);
                // A video is accepted only when the run reached maxFrame: the counter is reset,
                // the result is stored, the frame processors are removed so analysis stops, and
                // the upload begins through onFinishRecord. Shorter recordings are dropped through
                // reset().
                if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
                    if (frameCounter >= maxFrame) {
                        frameCounter = 0;
                        videoResult = video;
                        cameraView.clearFrameProcessors();
                        isFinishRecording = true;
                        onFinishRecord(video);
                    } else {
                        reset();
                    }
                    // Only the HMS branch clears isRecordingVideo here; in the other branch it is
                    // cleared by reset() or by the frame processor when it stopped the video.
                    isRecordingVideo = false;
                } else {
                    if (frameCounter >= maxFrame) {
                        frameCounter = 0;
                        videoResult = video;
                        cameraView.clearFrameProcessors();
                        isFinishRecording = true;
                        onFinishRecord(video);
                    } else {
                        reset();
                    }
                }
            }
        });
        ivIdScanOverlay = findViewById(IdResources.iv_id_scan_overlay);
        initFaceDetector();
    }
    //endregion

}
