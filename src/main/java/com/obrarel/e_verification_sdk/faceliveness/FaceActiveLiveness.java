/*
 * Runs the face liveness screen: it checks that the user's face sits inside on-screen guide boxes,
 * asks for two randomly drawn facial actions in order within a 20-second countdown, then turns the
 * captured frames into a short video and sends it to a middleware service. Camera frames come in
 * through the analyzer listener, become bitmaps and go to the landmark helper. The helper's
 * listener maps the face box into view pixels, grades its position and passes a trait code to
 * processTrait. processTrait drives the shared flags (traitPending, cooldown, timedOut,
 * traitsComplete) and the detectedTraits list, prompting each next action and starting the upload
 * once every action has matched. The upload submits the video for liveness, verifies the returned
 * feature vector, and mergeResults joins both JSON answers before finishing.
 */
package com.obrarel.e_verification_sdk.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.obrarel.e_verification_sdk.SdkAnimations;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.SdkDrawables;
import com.obrarel.e_verification_sdk.SdkIds;
import com.obrarel.e_verification_sdk.SdkLayouts;
import com.obrarel.e_verification_sdk.SdkResources;
import com.obrarel.e_verification_sdk.helper.ConversionCallback;
import com.obrarel.e_verification_sdk.helper.FrameConverter;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.e_verification_sdk.helper.VideoConverter;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.e_verification_sdk.root.BaseVerificationActivity;
import com.obrarel.ekyc110_face_verify.faceliveness.activeliveness.LivenessActionNames;
import com.obrarel.ekyc110_face_verify.faceliveness.landmarker.FaceLandmarkerHelper;
import com.obrarel.ekyc110_face_verify.faceliveness.landmarker.FaceOverlayView;
import com.obrarel.ekyc110_face_verify.faceliveness.landmarker.LivenessGestureDetector;
import com.obrarel.ekyc110_face_verify.model.FaceFrameResult;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context, contentView, className, progress-dialog and finish helpers used below are not
 * declared in this class, so they come from the BaseVerificationActivity chain.
 */
public class FaceActiveLiveness extends BaseVerificationActivity {

    /**
     * When true, the prediction label is shown, the box geometry is logged, and landmarks and
     * guide boxes are drawn on the overlay. It starts false and no code in this class changes it.
     */
    boolean debugMode = false;
    /**
     * Every use of tipAnimation is guarded by this flag, so while it is false the animation view
     * is never shown, loaded or played.
     */
    boolean hasTipAnimation = false;
    /**
     * Read from the EXPORT_FACE extra, defaulting to false when the extra is absent.
     */
    boolean exportFace;

    private Handler handler;
    private Runnable handlerRunnable;

    /**
     * Gates the frame filtering and video conversion in startUploadActiveLivenessVideo, and is one
     * of the two conditions used when the video path is chosen in fvCallback.
     */
    private boolean captureEnabled = true;
    /**
     * Set from the video converter's callback: true only when it reports the exact string
     * "success".
     */
    private boolean uploadSuccess = false;

    String sessionId;
    String userName;
    String icNumber;
    String flowType;
    String verifyMethod;
    boolean activateLiveness;
    boolean skipRegServer;
    /**
     * Overwritten in onCreate from the CAMERA_FACING extra. imageProxyToBitmap compares it with
     * "FRONT" to decide whether a rotated frame is also mirrored.
     */
    private String cameraFacing = "FRONT";
    private boolean initialized = false;

    private final float faceThreshold = 0.85f;
    /**
     * retryDetection increments retryCount before it compares, so with a limit of 3 the counts go
     * 1 and 2, each restarting the timer, and the third retry ends the screen with an error: two
     * restarts in all.
     */
    private final int maxRetries = 3;
    private int retryCount = 0;

    private FaceOverlayView overlayView;
    TextView predictionText;
    ProgressBar progressBar;
    TextView statusText;
    TextView countdownText;
    TextView tipText;
    ImageView previewImage;
    ImageView statusIcon;
    LottieAnimationView tipAnimation;

    private com.ai.face.base.view.CameraXFragment cameraFragment;
    /**
     * Given the blendshape scores, the action currently expected and the landmarks, it returns one
     * trait code that analyzeTraitAll hands to processTrait.
     */
    private LivenessGestureDetector classifier;
    private FaceLandmarkerHelper landmarkerHelper;

    // below timer for whole active liveness detection process
    CountDownTimer countDownTimer;

    // Target face box in the center of the preview screen
    RectF smallGuideRect;
    /**
     * Both guide boxes are in view pixels of previewImage and are replaced by initGuideRects or
     * nodGuideRects each time a new step is prompted.
     */
    RectF bigGuideRect;
    /**
     * The latest face box mapped into view pixels. With several faces in one result it ends up
     * holding the last one.
     */
    RectF faceRect;

    /**
     * setupPaints gives the red, blue and green paints a 2-pixel anti-aliased stroke and the
     * yellow paint a 4-pixel stroke.
     */
    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();


    final float topRatio = 0.25f;
    final float bottomRatio = 0.75f;
    final float leftRatio = 0.2f;
    final float rightRatio = 0.8f;

    /**
     * Its isInvalidFrame check decides which captured frames are dropped before the video is
     * built.
     */
    private FrameConverter faceFilter = new FrameConverter();

    // related to trait detection and classification
    private List<Category> blendshapeCategories = new ArrayList<>(Collections.nCopies(52, null));
    /**
     * Holds the two codes drawn from TRAIT_CODES. The action expected next is always
     * targetTraits.get(detectedTraits.size()), so the order in this list is the order the user
     * must follow.
     */
    private List<Integer> targetTraits = new ArrayList<>();
    // Each trait can only be captured once
    private List<Integer> detectedTraits = new ArrayList<>();

    // should store valid frames for face extraction
    private List<FrameData> capturedFaces = new ArrayList<>();
    /**
     * Overwritten by the analyzer on every frame. A delayed captureInitialFace stores whatever
     * frame is current when it runs, which is up to a second newer than the frame that triggered
     * it.
     */
    private Bitmap latestBitmap;
    private int frameCount;

    // Open mouth, smile, blink, shake head, nod head
    private static final int[] TRAIT_CODES = new int[]{1, 2, 3, 4, 5};

    private VideoConverter videoWriter = new VideoConverter();

    /**
     * True once every target action has matched, and also from the start when active liveness is
     * off. While it is set, the landmark listener, the analyzer and processTrait all return early.
     */
    private boolean traitsComplete = false;
    /**
     * Set when the first step is prompted and cleared only on completion or retry. While it is
     * set, losing the face ends the attempt, and in-position frames schedule face captures.
     */
    private boolean traitPending = false;
    /**
     * Set by the timer's onFinish or by face loss during a prompt. It blocks the listener and
     * processTrait until a retry clears it.
     */
    boolean timedOut = false;
    /**
     * While set, processTrait ignores every code, including the no-face code: for 1.5 s after a
     * prompt and for 1 s after each matched action.
     */
    private boolean cooldown = false;
    /**
     * Set only when a delayed capture actually runs, so every qualifying frame that arrives within
     * that second schedules its own capture. This is how capturedFaces can end up with more than
     * one frame.
     */
    private boolean faceCaptured = false;
    /**
     * Only updated by updateTraitPrediction, which runs in debug mode.
     */
    private String lastTraitName = "NO_TRAIT";
    private int currentFaceCount = 0;
    /**
     * Starts true, so the assignment in onCreate leaves it equal to the active-liveness extra.
     */
    private boolean passiveMode = true;

    private boolean isFaceInFrame = false;

    /**
     * Requested with request code 10, the same code onRequestPermissionsResult checks for.
     */
    private final String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Raw JSON text that finishFaceVideoUpload inserts unquoted into a result object, so both
     * values must already be valid JSON.
     */
    String livenessResult;
    String matchingResult;

    String featureVector;

    /**
     * Set by fvCallback after a successful liveness response. mergeResults needs it together with
     * faceResultReady.
     */
    private boolean livenessDetected = false;
    private String livenessJson = null;
    /**
     * Set by matchingCallback. Whichever of the two responses arrives second triggers the merge.
     */
    private boolean faceResultReady = false;
    private String faceResultJson = null;

    String livenessJsonValue = "";

    public FaceActiveLiveness() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, so the method stops before
        // inflating the layout or reading extras.
        if (isFinishing()) return;
        setContentView(SdkLayouts.ACTIVITY_FACE_LIVENESS);
        contentView = findViewById(SdkIds.ROOT_LAYOUT);

        Intent intent = getIntent();
        verifyMethod = intent.getStringExtra("FACE_VERIFY_METHOD");
        // Name, IC number and session id are read only for the face verification method. For any
        // other method they stay null, and WiseExtractedFaceVideo sends no submission.
        if (SdkConfig.METHOD_FACE_VERIFICATION.equals(verifyMethod)) {
            userName = intent.getStringExtra("NAME");
            icNumber = intent.getStringExtra("IC_NUMBER");
            sessionId = intent.getStringExtra("FV_SESSION_ID");
        }
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        // Without the ACTIVATE_ACTIVE_LIVENESS extra, traitsComplete starts true and no timer is
        // created, so the analyzer and landmark listener drop every frame.
        boolean activate = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        activateLiveness = activate;
        initialized = true;
        traitsComplete = !activate;
        // With passiveMode starting true, this reduces to passiveMode = activate.
        passiveMode = activate && passiveMode;
        skipRegServer = intent.getBooleanExtra("SKIP_REG_SERVER", false);
        flowType = intent.getStringExtra("FLOW_TYPE");

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // The camera fragment receives the current display rotation and replaces whatever is in
        // the camera container.
        cameraFragment = com.ai.face.base.view.CameraXFragment.newInstance(new com.ai.face.base.view.camera.CameraXBuilder.Builder().setCameraLensFacing(0).setLinearZoom(0.0001F).setRotation(rotation)
                .setSize(com.ai.face.base.view.CameraXFragment.SIZE.DEFAULT).create());
        getSupportFragmentManager().beginTransaction().replace(SdkIds.CAMERA_CONTAINER, cameraFragment).commit();

        // With permission already granted, setup runs now. Otherwise the same four setup calls run
        // from onRequestPermissionsResult after the user answers request code 10.
        if (SdkHelper.hasPermissions(context, cameraPermissions)) {
            setupView();
            setupCamera();
            setupTimer();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, cameraPermissions, 10);
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks are needed because setup never runs if camera permission was refused,
        // which leaves the fragment's listener, the timer and the landmarker unset.
        super.onDestroy();
        if (handler != null && handlerRunnable != null) {
            handler.removeCallbacks(handlerRunnable);
        }
        if (cameraFragment != null) {
            cameraFragment.onDestroy();
        }
        if (countDownTimer != null) {
            stopTimer();
        }
        if (landmarkerHelper != null) {
            landmarkerHelper.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 10 is handled. A refusal, or any exception thrown during setup,
        // finishes the screen with an error message.
        if (requestCode == 10) {
            try {
                if (SdkHelper.hasPermissions(context, cameraPermissions)) {
                    setupPaints();
                    setupView();
                    setupCamera();
                    setupTimer();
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
        // The activity forwards its resume and stop events to the camera fragment by calling them
        // directly.
        if (cameraFragment != null) {
            cameraFragment.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cameraFragment != null) {
            cameraFragment.onStop();
        }
    }

    void setupView() {
        predictionText = findViewById(SdkIds.PREDICTION_TEXT);
        progressBar = findViewById(SdkIds.PROGRESS_BAR);
        statusText = findViewById(SdkIds.STATUS_TEXT);
        countdownText = findViewById(SdkIds.COUNTDOWN_TEXT);
        tipText = findViewById(SdkIds.TIP_TEXT);
        previewImage = findViewById(SdkIds.PREVIEW_IMAGE);
        statusIcon = findViewById(SdkIds.STATUS_ICON);
        tipAnimation = findViewById(SdkIds.TIP_ANIMATION);
        // The prediction label stays hidden unless debug mode is on.
        if (debugMode) {
            predictionText.setVisibility(View.VISIBLE);
        }

        // Guide rectangles need the laid-out preview size
        previewImage.post(() -> {
            int width = previewImage.getWidth();
            int height = previewImage.getHeight();
            initGuideRects(width, height);
            if (debugMode) {
                Log.i("HLV", "Height: " + height + ", width: " + width);
                // In debug mode the preview image is filled with a blank bitmap the size of the
                // laid-out view.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                runOnUiThread(() -> previewImage.setImageBitmap(bitmap));
            }
        });
        statusText.setText(SdkResources.PROMPT_START);
        // The overlay covers the whole window above the content. It draws landmarks and boxes in
        // debug mode and is told to skip a frame when no face is seen.
        addContentView(overlayView = new FaceOverlayView(context),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setupPaints() {
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2.0f);
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2.0f);
        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2.0f);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0f);
    }

    /**
     * Grades a face box against the two guide boxes. It returns IN_POSITION when the face lies
     * inside the big box and fully covers the small one. At a 1000x2000 view, a face at
     * (300,700)-(700,1300) passes both tests and is in position. The caller only distinguishes
     * IN_POSITION from every other value.
     */
    private FacePosition getFacePosition(RectF faceBox) {
        FacePosition position = FacePosition.NONE;
        // These size-only results are provisional: the later branches overwrite them whenever both
        // containment tests agree, and in most mixed cases.
        if (faceBox.width() < smallGuideRect.width() || faceBox.height() < smallGuideRect.height()) {
            position = FacePosition.TOO_SMALL;
        }
        if (faceBox.width() > bigGuideRect.width() || faceBox.height() > bigGuideRect.height()) {
            position = FacePosition.TOO_LARGE;
        }
        // Argument order differs between the two calls: the first asks whether the face lies
        // inside the big box, the second whether the small box lies inside the face.
        boolean withinBig = withinRect(faceBox, bigGuideRect);
        boolean withinSmall = withinRect(smallGuideRect, faceBox);
        int bigIndicator = biggerRect(faceBox, bigGuideRect);
        int smallIndicator = biggerRect(faceBox, smallGuideRect);
        if (debugMode) {
            Log.i("HLV", "BIG BOX's RECT: " + bigGuideRect.top + " " + bigGuideRect.bottom + " " + bigGuideRect.left + " " + bigGuideRect.right);
            Log.i("HLV", "FACE's RECT: " + faceBox.top + " " + faceBox.bottom + " " + faceBox.left + " " + faceBox.right);
            Log.i("HLV", "SMALL BOX's RECT: " + smallGuideRect.top + " " + smallGuideRect.bottom + " " + smallGuideRect.left + " " + smallGuideRect.right);
            Log.i("HLV", "WITHIN BIG BOX ? " + (withinBig ? "YES" : "NO"));
            Log.i("HLV", "WITHIN SMALL BOX ? " + (!withinSmall ? "NO" : "YES"));
            Log.i("HLV", "SKIP SMALL BOX CHECKING ? " + (!traitsComplete && traitPending));
        }

        // Both containment tests failing means the face is outside the big box and does not cover
        // the small box at the same time.
        if (withinBig && withinSmall) {
            position = FacePosition.IN_POSITION;
        } else if (!withinBig && !withinSmall) {
            position = FacePosition.NOT_IN_POSITION;
        } else {
            if (debugMode) {
                Log.i("HLV", "BIG BOX INDICATOR : " + bigIndicator);
                Log.i("HLV", "SMALL BOX INDICATOR : " + smallIndicator);
            }
            // A face no larger than the big box in either dimension but larger than the small box
            // in both has a good size and a bad placement. The overlapRect results are not kept.
            if (bigIndicator == 0 && smallIndicator == 2) {
                if (!withinBig) {
                    overlapRect(faceBox, bigGuideRect);
                } else {
                    overlapRect(smallGuideRect, faceBox);
                }
                position = FacePosition.NOT_IN_CENTER;
            } else if (bigIndicator != 2 && bigIndicator != 1) {
                if (smallIndicator == 0 || smallIndicator == 1) {
                    position = FacePosition.TOO_SMALL;
                }
            } else {
                position = FacePosition.TOO_LARGE;
            }
        }
        return position;
    }

    /**
     * The set of labels a face placement can be given. getFacePosition picks among these, and only
     * IN_POSITION lets detection go on.
     */
    private enum FacePosition {
        NONE,
        IN_POSITION,
        NOT_IN_POSITION,
        TOO_LARGE,
        TOO_SMALL,
        NOT_IN_CENTER,
        IN_POSITION_LEFT,
        IN_POSITION_RIGHT,
        IN_POSITION_UP,
        IN_POSITION_DOWN
    }


    void retryDetection(String message) {
        // Runs on the UI thread because callers include the main-looper timeout path and the
        // landmark listener's thread. The dialog cannot be dismissed without pressing Retry.
        runOnUiThread(() -> {
            if(hasTipAnimation) {
                tipAnimation.cancelAnimation();
                tipAnimation.setVisibility(View.GONE);
            }
            // Show an AlertDialog asking for confirmation
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(SdkResources.BUTTON_RETRY, (dialog, which) -> {
                        // Resets every per-attempt field. cooldown and traitsComplete are left as
                        // they are.
                        statusText.setText(SdkResources.PROMPT_START);
                        // Restart the detection state
                        traitPending = false;
                        capturedFaces.clear();
                        timedOut = false;
                        faceCaptured = false;
                        latestBitmap = null;
                        frameCount = 0;

                        // A retry draws a fresh pair of actions rather than repeating the previous
                        // pair.
                        targetTraits.clear();

                        List<Integer> traitCodeList = new ArrayList<>();
                        for (int i : TRAIT_CODES) {
                            traitCodeList.add(i);
                        }
                        Collections.shuffle(traitCodeList);
                        // Shuffling the five codes and keeping the first two gives two different
                        // actions, for example [4,2,5,1,3] becomes shake head then smile.
                        targetTraits = new ArrayList<>(traitCodeList.subList(0, Math.min(2, traitCodeList.size())));

                        runOnUiThread(() -> tipText.setText(""));
                        // Counted before the comparison, so the first retry makes it 1 and the
                        // third reaches maxRetries and ends the screen.
                        retryCount++;
                        if (retryCount < maxRetries) {
                            detectedTraits.clear();
                            // Calling start again on the same CountDownTimer begins a new
                            // 20-second count. timedOut was already cleared above, so frames flow
                            // into the listener again.
                            countDownTimer.start();
                        }
                        else {
                            finishWithError("Liveness Not Detected.");
                        }
                    })
                    .show();
        });

    }

    /**
     * Compares sizes only: it returns 0 when rect1 is no taller and no wider than rect2, 2 when it
     * is both taller and wider, and 1 when exactly one holds. A 400x600 face against a 300x200 box
     * gives 2.
     */
    private int biggerRect(RectF rect1, RectF rect2){
        boolean heightCheck = (rect1.bottom-rect1.top) > (rect2.bottom-rect2.top);
        boolean widthCheck = (rect1.right-rect1.left) > (rect2.right-rect2.left);
        if(!heightCheck && !widthCheck){
            return 0;
        }

        if(heightCheck && widthCheck){
            return 2;
        }

        return 1;
    }

    /**
     * Reports the first edge of rect2 that falls strictly inside rect1's span on the same axis,
     * testing left (4), right (6), top (8) and bottom (2) in that order, and returns 0 when none
     * does.
     */
    private int overlapRect(RectF rect1, RectF rect2){

        if(rect2.left > rect1.left && rect2.left < rect1.right){
            return 4;
        }
        if(rect2.right > rect1.left && rect2.right < rect1.right){
            return 6;
        }
        if(rect2.top> rect1.top && rect2.top < rect1.bottom){
            return 8;
        }
        if(rect2.bottom > rect1.top && rect2.bottom < rect1.bottom){
            return 2;
        }
        return 0;
    }

    // True when rect1 lies completely inside rect2
    private boolean withinRect(RectF rect1, RectF rect2) {
        // Edges are compared inclusively, so a rectangle counts as within an identical rectangle.
        return rect2.top <= rect1.top && rect2.left <= rect1.left && rect2.right >= rect1.right && rect2.bottom >= rect1.bottom;
    }

    void setupCamera() {
        // The action pair is drawn first so that analyzeTraitAll and updateTraitTips can index
        // targetTraits as soon as frames arrive.
        generateTraitList();

        classifier = new LivenessGestureDetector();
        classifier.setDebug(debugMode);

        landmarkerHelper = new FaceLandmarkerHelper(context);

        // Resets the capture state before the listener is attached, so no frame can see leftovers
        // from an earlier run.
        traitPending = false;
        faceCaptured = false;
        capturedFaces = new ArrayList<>();

        // The listener is attached before the analyzer, so the first detectAsync result already
        // has a receiver.
        landmarkerHelper.setListener(
                new FaceLandmarkerHelper.LandmarkListener() {
                    @Override
                    public void onResult(FaceFrameResult faceFrameResult) {
                        // After a timeout or completion, results are dropped until a retry clears
                        // timedOut.
                        if (timedOut || traitsComplete) {
                            return;
                        }

                        FaceLandmarkerResult result = faceFrameResult.getLandmarkerResult();
                        long timestamp = result.timestampMs();

                        // Taking the larger side as height and the smaller as width treats the
                        // preview as portrait whatever getWidth and getHeight report.
                        int height = Math.max(previewImage.getHeight(), previewImage.getWidth());
                        int width = Math.min(previewImage.getHeight(), previewImage.getWidth());
                        // Scale to fit
                        Log.i("HLV", "Height: " + height);
                        Log.i("HLV", "Width: " + width);

                        int imageWidth = faceFrameResult.getWidth();
                        int imageHeight = faceFrameResult.getHeight();
                        Log.i("HLV", "imageWidth: " + imageWidth);
                        Log.i("HLV", "imageHeight: " + imageHeight);

                        // Scales the image to cover the view, like a centre crop, so one offset
                        // becomes negative. For a 1000x2000 view and a 480x640 image the ratios
                        // are 2.083 and 3.125, the scale is 3.125, the scaled image is 1500x2000,
                        // offsetX is -250 and offsetY is 0.
                        float scaleFactor = Math.max(width*1f/imageWidth, 1f*height/imageHeight);
                        Log.i("HLV", "scaleFactor: " + scaleFactor);
                        Float scaledImageWidth = imageWidth * scaleFactor;
                        Float scaledImageHeight = imageHeight * scaleFactor;
                        Float offsetX = (width - scaledImageWidth) / 2f;
                        Float offsetY = (height - scaledImageHeight) / 2f;

                        Log.i("HLV", "scaledImageWidth: " + scaledImageWidth);
                        Log.i("HLV", "scaledImageHeight: " + scaledImageHeight);
                        Log.i("HLV", "offsetX: " + offsetX);
                        Log.i("HLV", "offsetY: " + offsetY);

                        // Each detected face goes through positioning and trait processing, so two
                        // faces produce two processTrait calls for one frame.
                        for (List<NormalizedLandmark> faceLandmark : result.faceLandmarks()) {
                            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                            float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;

                            for (NormalizedLandmark landmark : faceLandmark) {
                                if (landmark.x() < minX) minX = landmark.x();
                                if (landmark.y() < minY) minY = landmark.y();
                                if (landmark.x() > maxX) maxX = landmark.x();
                                if (landmark.y() > maxY) maxY = landmark.y();
                            }


                            if(debugMode) {
                                overlayView.setLandmarks(faceLandmark, offsetX, offsetY, scaleFactor, imageWidth, imageHeight);
                                overlayView.setFaceBox(minX, minY, maxX, maxY, offsetX, offsetY, scaleFactor, imageWidth, imageHeight);
                                overlayView.setSmallGuidanceBox(smallGuideRect);
                                overlayView.setBigGuidanceBox(bigGuideRect);
                            }

                            // Map the normalized face box to view coordinates, translated by the offset
                            float correctedLeftX = offsetX + minX * imageWidth * scaleFactor;
                            float correctedLeftY = offsetY + minY * imageHeight * scaleFactor;
                            float correctedRightX = offsetX + maxX * imageWidth * scaleFactor;
                            float correctedRightY = offsetY + maxY * imageHeight * scaleFactor;

                            faceRect = new RectF(correctedLeftX, correctedLeftY, correctedRightX, correctedRightY);

                            FacePosition facePosition = getFacePosition(faceRect);

                            // Only an exact IN_POSITION lets the frame reach trait analysis. Every
                            // other placement counts as no face.
                            boolean inPosition = facePosition == FacePosition.IN_POSITION;

                            // Capture the first in-position frame after a short delay
                            if (traitPending && inPosition && !faceCaptured) {
                                boolean finalInPosition = inPosition;
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    captureInitialFace(finalInPosition, true);
                                }, 1000);
                            }

                            if (inPosition) {
                                // When blendshapes are absent or empty, an in-position frame
                                // produces no trait call at all.
                                boolean haveBlend = result.faceBlendshapes().isPresent();
                                Log.i("HLV", "Is blendshapes present?: "+String.valueOf(haveBlend));
                                if(haveBlend) {
                                    List<List<Category>> catg = result.faceBlendshapes().get();
                                    Log.i("HLV", "Is blendshapes empty?: "+String.valueOf(!catg.isEmpty()));
                                    if(!catg.isEmpty()){
                                        // Copies the first face's blendshape scores into the fixed
                                        // 52-slot list by index. Slots past the returned list's
                                        // length keep their previous values, which are null at the
                                        // start.
                                        List<Category> list = new ArrayList<>(catg.get(0));
                                        int loopLength = Math.min(list.size(), blendshapeCategories.size());
                                        for(int i=0; i< loopLength; i++){
                                            blendshapeCategories.set(i, list.get(i));
                                        }

                                        int traitCode = analyzeTraitAll(blendshapeCategories, faceLandmark, timestamp);
                                        processTrait(traitCode);

                                    }

                                }
                            } else {
                                // An out-of-position face is reported with the same -1 code as a
                                // missing face, so after a prompt it ends the attempt just as
                                // losing the face does.
                                processTrait(-1); // NO_FACE_FOUND
                            }
                        }

                    }

                    @Override
                    public void onEmpty() {
                        // No face in the frame: the overlay drops its next drawing and -1 is sent,
                        // which ends the attempt if a prompt is pending.
                        overlayView.skipNextFrame();
                        processTrait(-1);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("HLV", "Landmarker error: " + error);
                    }
                }
        );
        // Converting every frame to a bitmap here keeps latestBitmap current for delayed captures.
        // Frames stop being processed once the traits are complete or the activity is going away.
        cameraFragment.setOnAnalyzerListener((imageProxy) -> {
            if(isDestroyed() || isFinishing()||traitsComplete) return;
            // imageProxyToBitmap returns null when the proxy holds no image, and that null goes on
            // to detectAsync unchanged.
            latestBitmap = imageProxyToBitmap(imageProxy);

            long timestamp = System.currentTimeMillis();
            landmarkerHelper.detectAsync(latestBitmap, imageProxy, timestamp);
        });
    }

    private void captureInitialFace(boolean inPosition, boolean allowGoodPosition) {
        // traitPending is read when the capture runs, not when it was scheduled, so a capture that
        // fires after completion cleared the flag adds nothing.
        if(traitPending && inPosition && allowGoodPosition) {
            // Only here does faceCaptured become true, and the frame is stored together with the
            // current frameCount.
            if(latestBitmap != null) {
                faceCaptured = true;
                capturedFaces.add(new FrameData(latestBitmap, frameCount));
                Log.i("HLV", "Initial delayed bitmap capture completed. Total faces: " + capturedFaces.size());
            }
        }
    }

    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        // The rotation is read before the null check, and the check stops the conversion when the
        // proxy has no image.
        Image image = imageProxy.getImage();
        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

        // A null image yields a null bitmap instead of an exception.
        if (image == null) return null;

        // Convert the YUV planes to an NV21 byte array
        int width = image.getWidth();
        int height = image.getHeight();

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // Sized to the bytes remaining in all three plane buffers, and filled Y first, then V,
        // then U.
        byte[] nv21 = new byte[ySize + uSize + vSize];

        // Copy Y
        yBuffer.get(nv21, 0, ySize);

        // NV21 expects V then U
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        // The crop rectangle covers the whole frame, so the JPEG keeps the full image size.
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame reaches a Bitmap through a quality-100 JPEG encode and decode.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpegBytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

        // Rotate the bitmap based on the imageProxy's rotation
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            if(cameraFacing.equals("FRONT")) {
                // If using front camera, scale for mirror image
                matrix.postScale(-1f, 1f);
                // The negative x-scale flips the image into negative coordinates, and this
                // translation moves it back to positive x.
                matrix.postTranslate(bitmap.getWidth(), 0f);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Creates and starts the timer only when active liveness is on. Every path that stops or
     * restarts it runs only in that mode, because traitsComplete starts false only then.
     */
    void setupTimer() {
        // Setup Timer
        if(activateLiveness) {
            // A 20-second countdown that ticks once per second.
            countDownTimer = new CountDownTimer(20000, 1000) { // 20 seconds total, ticks every second
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(className, "Countdown tick");

                    // Calculate progress percentage (0 to 1)
                    final float progress = (float) millisUntilFinished / 20000;
                    // With 12,400 ms left, progress is 0.62, so the bar shows 62, and the label
                    // shows ceil(12.4) = 13.
                    final int seconds = (int) Math.ceil(millisUntilFinished / 1000.0);

                    runOnUiThread(() -> updateCountdown(progress, seconds));
                }

                @Override
                public void onFinish() {
                    Log.d(className, "Countdown finished!");
                    // Setting timedOut first stops the listener and processTrait at once. The
                    // retry dialog follows one second later only if the actions were not all done.
                    timedOut = true;
                    statusIcon.setImageResource(SdkDrawables.ICON_NEUTRAL);

                    if(!traitsComplete) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> notifyTimeout(), 1000);
                    }

                }

                private void updateCountdown(float progress, int seconds) {
                    // 1. Update progress bar
                    progressBar.setProgress((int) (progress * 100));

                    // 2. Update circular countdown number
                    countdownText.setText(String.valueOf(seconds));
                    // The label turns red at 3 seconds or less, yellow at 4 or 5, and is white
                    // otherwise.
                    if (seconds <= 3) {
                        countdownText.setTextColor(Color.RED);
                    } else if (seconds <= 5) {
                        countdownText.setTextColor(Color.YELLOW);
                    } else {
                        countdownText.setTextColor(Color.WHITE);
                    }

                }

                private void notifyTimeout() {
                    retryDetection(getString(SdkResources.TIMEOUT_MESSAGE));
                }

            }.start();
        }
    }

    /**
     * countDownTimer is not null here, because every caller runs only in active mode, where
     * setupTimer has created it.
     */
    private void stopTimer(){
        countDownTimer.cancel();
    }

    private String getTraitDisplayName(int traitCode) {
        // Maps trait codes to the labels shown in debug mode. The codes 1 to 5 match TRAIT_CODES,
        // and any code not listed becomes "UNKNOWN".
        switch (traitCode) {
            case 1:
                return "OPEN_MOUTH";
            case 2:
                return "SMILE";
            case 3:
                return "BLINK";
            case 4:
                return "SHAKE_HEAD";
            case 5:
                return "NOD_HEAD";
            case -1:
                return "NO_FACE_FOUND";
            case 0:
                return "NO_TRAIT";
            case 31:
                return "Head Left";
            case 32:
                return "Head Right";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Called only in debug mode. It records the label and colours it by code, with white for any
     * code not listed.
     */
    private void updateTraitPrediction(int traitCode) {
        String traitName = getTraitDisplayName(traitCode);
        lastTraitName = traitName;
        runOnUiThread(() -> {
            if (predictionText != null) {
                predictionText.setText("Prediction: " + traitName);

                switch (traitCode) {
                    case 1: // open mouth
                        predictionText.setTextColor(Color.BLUE);
                        break;
                    case 2: // smile
                        predictionText.setTextColor(Color.GREEN);
                        break;
                    case 3: // blink
                        predictionText.setTextColor(Color.YELLOW);
                        break;
                    case 4: // shake head
                        predictionText.setTextColor(Color.MAGENTA);
                        break;
                    case 5: // nod head
                        predictionText.setTextColor(Color.CYAN);
                        break;
                    case -1: // no face found
                        predictionText.setTextColor(Color.RED);
                        break;
                    case 31: // head left
                        predictionText.setTextColor(Color.GREEN);
                        break;
                    case 32: // head right
                        predictionText.setTextColor(Color.RED);
                        break;
                    default:
                        predictionText.setTextColor(Color.WHITE);
                }
            }
        });

        Log.i("HLV", "Updated prediction: " + traitName);
    }

    int analyzeTraitAll(List<Category> categories, List<NormalizedLandmark> landmarks, long timestamp) {
        // The action expected next is passed to the detector, falling back to code 5 once every
        // target action has been collected.
        int targetTrait = detectedTraits.size() < targetTraits.size() ? targetTraits.get(detectedTraits.size()) : 5;
        int traitCode = classifier.detect(categories, targetTrait, landmarks);
        if (debugMode) {
            updateTraitPrediction(traitCode);
        }
        return traitCode;
    }

    // Generate trait list
    void generateTraitList(){
        // Shuffling all five codes and keeping the first two gives two different actions. For
        // example, [3,1,5,2,4] asks for a blink, then an open mouth.
        List<Integer> pool = new ArrayList<>();
        for (int t : TRAIT_CODES)
            pool.add(t);
        Collections.shuffle(pool);
        targetTraits = new ArrayList<>(pool.subList(0, Math.min(2, pool.size())));
    }

    /**
     * Updates tip text and animation based on the current trait,
     * ensuring that guide rectangles are reset properly.
     */
    private void updateTraitTips() {
        // targetTraits.get(detectedTraits.size()) assumes at least one action is still
        // outstanding. processTrait calls this only before the first prompt or after a match that
        // left steps remaining.
        Log.i("HLVV", "Set text to "+LivenessActionNames.traitName(targetTraits.get(detectedTraits.size())));
        // The view size is read now, but the guide boxes are rebuilt half a second later inside
        // the delayed runnable.
        int width = previewImage.getWidth(), height = previewImage.getHeight();
        runOnUiThread(() -> tipText.setText(SdkResources.TIP_STEP));

        // Short delay to allow any previous text/animation fade-out
        runOnUiThread(() -> {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(hasTipAnimation) tipAnimation.setVisibility(View.VISIBLE);
                // The step index is read when the delayed runnable runs, not when it was
                // scheduled.
                switch (targetTraits.get(detectedTraits.size())) {
                    case 1: // open mouth
                        fadeText(tipText, getString(SdkResources.TIP_OPEN_MOUTH));
                        if(hasTipAnimation) tipAnimation.setAnimation(SdkAnimations.ANIM_OPEN_MOUTH);
                        initGuideRects(width, height);
                        break;
                    case 2: // smile
                        fadeText(tipText, getString(SdkResources.TIP_SMILE));
                        if(hasTipAnimation) tipAnimation.setAnimation(SdkAnimations.ANIM_SMILE);
                        initGuideRects(width, height);
                        break;
                    case 3: // blink
                        fadeText(tipText, getString(SdkResources.TIP_BLINK));
                        if(hasTipAnimation) tipAnimation.setAnimation(SdkAnimations.ANIM_BLINK);
                        initGuideRects(width, height);
                        break;
                    case 4: // shake head
                        fadeText(tipText, getString(SdkResources.TIP_SHAKE_HEAD));
                        if(hasTipAnimation) tipAnimation.setAnimation(SdkAnimations.ANIM_SHAKE_HEAD);
                        initGuideRects(width, height);
                        break;
                    case 5: // nod head
                        fadeText(tipText, getString(SdkResources.TIP_NOD_HEAD));
                        if(hasTipAnimation) tipAnimation.setAnimation(SdkAnimations.ANIM_NOD_HEAD);
                        // Only the nod step moves the small guide box lower. Every other step
                        // restores the default boxes.
                        nodGuideRects(width, height);
                        break;
                    // The list only contains types above
                    case 31: // head left
                        fadeText(tipText, getString(SdkResources.TIP_HEAD_LEFT));
                        initGuideRects(width, height);
                        break;
                    case 32: // head right
                        fadeText(tipText, getString(SdkResources.TIP_HEAD_RIGHT));
                        initGuideRects(width, height);
                        break;


                    default:
                        tipText.setText("");
                }
                if(hasTipAnimation) tipAnimation.playAnimation();
            }, 500);
        });
    }

    // Helper to fade text in gradually
    private void fadeText(TextView textView, String message) {
        // Resetting alpha to 0 makes each new message fade in over 300 ms even if the previous one
        // is still showing. Passing a null listener removes any listener left on the view's
        // animator.
        textView.setAlpha(0f); // Start invisible
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        textView.animate().alpha(1f).setDuration(300).setListener(null);
    }

    /**
     * At a 1000x2000 view the big box is (50,300)-(950,1700) and the small box is
     * (350,900)-(650,1100).
     */
    private void initGuideRects(int width, int height) {
        // Big
        bigGuideRect = new RectF(width * 0.05f, height * 0.15f, width * 0.95f, height * 0.85f);
        // Small rectangle in the middle of the preview
        smallGuideRect = new RectF(
                width * 0.35f, height * 0.45f,
                width * 0.65f, height * 0.55f
        );
    }

    /**
     * The big box is the same as the default one. The small box spans 50 to 60 percent of the
     * height instead of 45 to 55, so at a height of 2000 it runs from 1000 to 1200 instead of 900
     * to 1100.
     */
    private void nodGuideRects(int width, int height) {
    // Big
        bigGuideRect = new RectF(width * 0.05f, height * 0.15f, width * 0.95f, height * 0.85f);
    // Small rectangle placed slightly lower than the default one
        float top = 0.5f, left = 0.35f, right = 0.65f, bottom = 0.6f;
        smallGuideRect = new RectF(
            width * left, height * top,
            width * (right), height * (bottom)
        );
    }

    // When we receive this trait code, it indicates we have completed it
    private void processTrait(int traitCode) {
        // Codes that arrive after completion or timeout are dropped.
        if(traitsComplete||timedOut){
            return;
        }
        // During cooldown even the no-face code is ignored, so briefly losing the face right after
        // a prompt or a match does not end the attempt.
        if(cooldown){
            return;
        }

        String traitName = LivenessActionNames.traitName(traitCode);
        Log.i("HLV", "Detected: " + traitName);

        // Checks in order of heaviness
        if (traitCode == -1) {
            // Before the first prompt, losing the face only resets the icon. Once a prompt is
            // pending, the attempt ends.
            runOnUiThread(() -> {
                statusIcon.setImageResource(SdkDrawables.ICON_NEUTRAL);
            });
            // timedOut is set immediately to block further codes. 500 ms later the timer is
            // cancelled, and one second after that the retry dialog appears.
            if (traitPending) {
                overlayView.skipNextFrame();
                timedOut = true;

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    stopTimer();
                    statusIcon.setImageResource(SdkDrawables.ICON_NEUTRAL);

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        retryDetection(getString(SdkResources.TIMEOUT_MESSAGE));
                    }, 1000);

                }, 500);
            }
            return;
        }

        // No trait case
        if (traitCode == 0) {
            // A neutral face that is in position starts the sequence. The first one prompts the
            // first action, and later ones only refresh the status icon.
            runOnUiThread(() -> {
                    statusText.setText("");
                    statusIcon.setImageResource(SdkDrawables.ICON_ALERT);
            });

            // Once a prompt is showing, further neutral frames change nothing besides the status
            // text and icon.
            if (traitPending) return;

            // prompt next trait
            updateTraitTips();

            // Marks a prompt as showing and holds off every code for 1.5 s, so the user has time
            // to read the tip.
            traitPending = true;
            cooldown = true;

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                cooldown = false;
            }, 1500);
            return;
        }


        // If not the correct order → ignore
        if(traitCode>0 && traitCode == targetTraits.get(detectedTraits.size())){
            Log.i("HLV", "Added "+traitName+" into detectedTraitList");
            // Only the code expected at this step counts. Any other action, including a correct
            // one given out of order, falls through to the final else and is ignored.
            detectedTraits.add(traitCode);

            // start short refractory to prevent duplicates
            cooldown = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                cooldown = false;
            }, 1000);

            // If all collected → finish
            if (detectedTraits.size() == targetTraits.size()) {
                // Completion stops the analyzer and listener through traitsComplete and cancels
                // the timer. The upload starts one second after the processing message appears.
                traitsComplete = true;
                traitPending = false;
                stopTimer();

                runOnUiThread(() -> {
                    if(hasTipAnimation) tipAnimation.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    statusText.setText("");
                    fadeText(tipText, getString(SdkResources.TIP_PROCESSING));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startUploadActiveLivenessVideo();
                    }, 1000);
                });
            }
            else {
                // More steps remain, so the next tip is shown. The 1 s cooldown set above keeps
                // the same action from being counted twice.
                updateTraitTips();
                return;
            }
            return;

        }
        else {
            return;
        }
    }

    private void startUploadActiveLivenessVideo(){

        // Filtering, conversion and the upload calls start on a background thread. The progress
        // dialog helpers are called from that thread.
        new Thread(() -> {

            if (captureEnabled) {
                ShowProgressDialog("", getString(SdkResources.PROGRESS_EXTRACTING));
                // filter out our-of-range frames
                Iterator<FrameData> iter = capturedFaces.iterator();
                // The counter follows the list size, so filtering stops once three frames remain,
                // even if some of those three are invalid. With five frames where the 2nd and 4th
                // are invalid, both are removed and the loop stops at three.
                int extraFramesCount = capturedFaces.size();
                while (iter.hasNext() && extraFramesCount > 3) {
                    FrameData fd = iter.next();
                    if (faceFilter.isInvalidFrame(fd.getBitmap())) {
                        iter.remove();
                        extraFramesCount--;
                    }
                }

                // use first 3 valid frames
                int need = Math.min(capturedFaces.size(), 3);
                // The first three frames are copied into a new list before the clear, because a
                // subList view of capturedFaces would not survive the clear.
                List<FrameData> fd = new ArrayList<>(capturedFaces.subList(0, need));
                capturedFaces.clear();
                capturedFaces.addAll(fd);
                // The video is written to a fixed file name in the app's external files folder,
                // and the upload and merge steps rebuild the same path.
                videoWriter.convertToVideo(
                    capturedFaces,
                    getExternalFilesDir(null).getPath() + "/video_converted.mp4",
                        new ConversionCallback() {
                            @Override
                            public void onComplete(String result) {
                                // Only the exact result "success" leads on to the upload. Any
                                // other result finishes the screen with an error.
                                uploadSuccess = result.equals("success");

                                if (uploadSuccess) {
                                    DismissProgressDialog();
                                    WiseExtractedFaceVideo();
                                } else {
                                    finishWithError("Failed to extract face video");
                                }
                            }
                        }
                );
            }

        }).start();
    }

    void finishFaceVideoUpload() {
        // The two stored values are inserted as raw text, not as quoted strings, so they must
        // already be valid JSON values.
        finishWithSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

    // Uploads the extracted face video to the middleware for liveness and feature vector checks
    private void WiseExtractedFaceVideo() {
        // Without a middleware token no request is attempted, and the screen finishes with the
        // generic error message.
        if (!SdkHelper.middlewareService.hasToken()) {
            finishWithError(getResources().getString(SdkResources.ERROR_MESSAGE));
            return;
        }

        ShowProgressDialog("", getString(SdkResources.PROGRESS_UPLOADING));
        File videoFile = new File(getExternalFilesDir(null).getPath()+"/video_converted.mp4");

        // Liveness Detection Callback
        ResponseListener livenessCallback = new ResponseListener() {
            // Stores the response as the matching result, copies it with the video path added as
            // the liveness result, and finishes with both.
            @Override
            public void onCompleted(Object o) {
                DismissProgressDialog();
                matchingResult = (String) o;
                File videoFile = new File(getExternalFilesDir(null).getPath()+"/video_converted.mp4");

                livenessResult = SdkHelper.putJsonValue((String) o, "videoPath", videoFile.getAbsolutePath());
                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };


        // Second stage: receives the feature-vector verification response, marks it ready and
        // tries the merge.
        ResponseListener matchingCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object o) {
                Log.d(className, "Middleware Callback: " + o);
                DismissProgressDialog();
                faceResultJson = (String) o;
                faceResultReady = true;

                mergeResults();

            }

            @Override
            public void onError(Exception e) {
                Log.d(className, "Error Middleware Callback: " + e.getMessage());
                DismissProgressDialog();
                finishWithError("Error on verifyFeatureVector: " + e.getMessage());
            }
        };

        // FaceLiveness Callback
        ResponseListener fvCallback = new ResponseListener() {
            // First stage: parses the liveness response. On success it stores the result with the
            // video path, then starts feature-vector verification.
            @Override
            public void onCompleted(Object o) {
                // dismiss progress
                DismissProgressDialog();

                try {
                    // A body that is not JSON lands in the JSONException handler below and
                    // finishes with a format error.
                    JSONObject topLevel = new JSONObject((String) o);
                    JSONObject data = topLevel.optJSONObject("data");

                    // A missing data object, or a missing or false livenessDetected flag, counts
                    // as a liveness failure.
                    boolean livenessDetected = data != null && data.optBoolean("livenessDetected", false);
                    String featureVector = data != null ? data.optString("featureVector") : null;

                    if (!livenessDetected) {
                        finishWithError("Liveness detection failed or status not success.");
                        return;
                    }

                    // store for later use
                    FaceActiveLiveness.this.featureVector = featureVector;
                    // The raw response is kept as the matching result, and livenessResult gets a
                    // copy with videoPath added.
                    matchingResult = (String) o;
                    File videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                    File videoFileFinal = captureEnabled && uploadSuccess ? new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4") : videoFile;

                    livenessResult = SdkHelper.putJsonValue((String) o, "videoPath", videoFileFinal.getAbsolutePath());
                    // Marks the liveness half of the merge as ready.
                    FaceActiveLiveness.this.livenessDetected = true;
                    livenessJson = livenessResult;
                    // The verification request has not been sent yet at this point, so this call
                    // returns at once. The real merge happens when matchingCallback completes.
                    mergeResults();

                    // Only proceed if liveness is successful
                    try {
                        // The request carries two session ids: the one from the intent and the
                        // middleware service's own.
                        SdkHelper.middlewareService.verifyFeatureVector(
                                sessionId,
                                SdkHelper.middlewareService.getSessionId(),
                                userName,
                                icNumber,
                                featureVector,
                                skipRegServer,
                                flowType
                        ).setCallback(matchingCallback).execute();

                    } catch (Exception e) {
                        finishWithError(e.getMessage());
                    }

                } catch (JSONException e) {
                    finishWithError("Invalid response format.");
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(className, "Error ON fvCallBack: " + e.getMessage());
                DismissProgressDialog();
                finishWithError("Error on faceLiveness: " + e.getMessage());
            }
        };

        // Set callback
        try {
            // Only the face verification method submits the video. For any other method no request
            // is made here.
            if (SdkConfig.METHOD_FACE_VERIFICATION.equals(verifyMethod)) {
                SdkHelper.middlewareService.submitLiveness(userName, icNumber, videoFile, getSdkExtraInfo())
                        .setCallback(fvCallback)
                        .execute();
            }
        }catch (Exception e){
            finishWithError(e.getMessage());
        }
    }


    private void mergeResults() {
        // Waits until both the liveness half and the verification half are ready. Whichever
        // response arrives first returns here.
        if (!faceResultReady || !livenessDetected) return;

        try {
            // Both parts must be valid JSON, otherwise the catch below finishes with a merge
            // error.
            JSONObject livenessTop = new JSONObject(livenessJson);
            JSONObject livenessData = livenessTop.optJSONObject("data");

            JSONObject fvTop = new JSONObject(faceResultJson);
            JSONObject fvData = fvTop.optJSONObject("data");


            // When either response has no data object, the liveness message is preferred, then the
            // verification message, then the generic text.
            if (livenessData == null || fvData == null) {
                String errorMessage = "";
                String fvMessage = "";

                if (livenessTop.has("message")) {
                    errorMessage = livenessTop.getString("message");
                }

                if (fvTop.has("message")) {
                    fvMessage = fvTop.getString("message");
                }


                if (errorMessage.isEmpty()) {
                    errorMessage = !fvMessage.isEmpty() ? fvMessage : "Invalid data in one or both results.";
                }
                finishWithError(errorMessage);
                return;
            }

            // Merge liveness fields into fvData
            Iterator<String> keys = livenessData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Liveness data fields are copied over the verification data, replacing any field
                // with the same name, except featureVector and livenessEnabled. For example,
                // {livenessDetected:true, featureVector:...} merged into {score:0.9} gives
                // {score:0.9, livenessDetected:true}.
                if (!"featureVector".equals(key) && !"livenessEnabled".equals(key)) {
                    fvData.put(key, livenessData.get(key));
                }
            }

            // Overwrite fvTop's data with merged fvData
            if(livenessTop.has("sessionId")) {
                // The liveness response's top-level sessionId replaces the verification one when
                // it is present.
                fvTop.put("sessionId", livenessTop.optString("sessionId"));
            }
            File videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
            // The video path is added at the top level of the face result, next to the merged
            // data.
            fvTop.put("videoPath", videoFile.getAbsolutePath());
            fvTop.put("data", fvData);

            JSONObject wrapJson = new JSONObject();
            // The final result has the shape {"faceResult": {...}}.
            wrapJson.put("faceResult", fvTop);

            Object status = fvTop.opt("status");
            // Only a status equal to the string "success" passes. A missing status, or a
            // non-string value such as boolean true, finishes with an error.
            if (!"success".equals(status)) {
                Log.e("Status", "Status not successful: " + status);
                finishWithError("Invalid status, unable to send user info.");
            } else {
                // The user-info update is sent without waiting for its answer, and the screen
                // finishes with the merged result right away.
                sendUserInfo(fvData);
                finishWithSuccess(wrapJson.toString());
            }

        } catch (JSONException e) {
            finishWithError("Error merging results: " + e.getMessage());
        }
    }

    private void sendUserInfo(JSONObject fvData) {
        // Both outcomes are only logged, so a failed update never changes the result the screen
        // has already returned.
        ResponseListener callback = new ResponseListener() {
            @Override
            public void onCompleted(Object o) {
                Log.i("UserInfo", "Callback UserInfo" +o);
            }

            @Override
            public void onError(Exception e) {
                Log.i("UserInfo", "Error UserInfo" +e.getMessage());
            }
        };

        try {

            // Extract values with safe defaults
            Boolean faceIsMatch = null;
            // faceIsMatch stays null unless the field holds an actual boolean. A string such as
            // "true" is not accepted.
            Object faceIsMatchObj = fvData.opt("faceIsMatch");
            if (faceIsMatchObj instanceof Boolean) {
                faceIsMatch = (Boolean) faceIsMatchObj;
            }

            // Any numeric type is widened to double, while a missing field or a score sent as text
            // leaves score null.
            Double score = null;
            Object scoreObj = fvData.opt("score");
            if (scoreObj instanceof Number) {
                score = ((Number) scoreObj).doubleValue();
            }

            // Sends the middleware service's own session id together with the name and IC number
            // from the intent.
            SdkHelper.middlewareService.updateUserInfo(userName, icNumber, SdkHelper.middlewareService.getSessionId(), score, faceIsMatch)
                    .setCallback(callback)
                    .execute();

        } catch (Exception e) {
            // Exceptions from building or sending the request are logged and not rethrown, so
            // finishing carries on either way.
            Log.i("Check tag", "Error calling sendUserInfo: " + e.getMessage());
        }
    }

}
