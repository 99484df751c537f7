/*
 * Runs an active face liveness check: each camera analyzer frame is converted to an upright Bitmap
 * and sent to a face landmarker, whose landmarks are mapped into overlay pixels and tested against
 * two guide rectangles. While the face sits between those rectangles, its blendshapes go to a
 * gesture detector that checks the next trait of a shuffled two-trait list, and processTrait
 * advances through that list with cooldowns between steps. A countdown timer, or losing the face
 * after it was first placed, stops the attempt and opens a retry dialog, up to a retry limit. When
 * every trait is matched, frames captured during the attempt are filtered, written to a video file
 * and uploaded, and the service response is returned as JSON. Shared flags (initialFaceDetected,
 * isCooldown, activeLivenessStopped, isActiveLivenessConfirmed) gate each stage and are reset by
 * the retry dialog.
 */
package com.obrarel.ekyc110.faceliveness;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.obrarel.ekyc110.ColorResources;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.StyleResources;
import com.obrarel.ekyc110_face_verify.faceliveness.landmarker.FaceLandmarkerHelper;
import com.obrarel.ekyc110_face_verify.faceliveness.landmarker.FaceOverlayView;
import com.obrarel.ekyc110.faceliveness.landmarker.LandmarkerAdapter;
import com.obrarel.ekyc110.faceliveness.landmarker.LivenessGestureDetector;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.ExtractionCallback;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;
import com.obrarel.ekyc110.helper.FileHelper;
import com.obrarel.ekyc110.helper.StrokeTextView;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110_face_verify.model.FaceFrameResult;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FaceActiveLiveness extends BaseActivity {

    /**
     * Raw response string from the upload service; finishFaceVideoUpload inserts it into the
     * result JSON as is, together with videoMatchingResult.
     */
    String matchingResult;
    /**
     * Same response with a videoPath property added by Assets.insertProperty; emitted under the
     * livenessResult key of the final JSON.
     */
    String videoMatchingResult;
    String livenessResult;
    /**
     * Read from the intent in onCreate; when false the timer is never created and the check counts
     * as confirmed from the start.
     */
    boolean activateActiveLiveness;
    /**
     * Forwarded to uploadFaceVideo as its export flag.
     */
    boolean isExportFace;
    /**
     * Hosts the camera preview and delivers ImageProxy frames to the analyzer listener registered
     * in setupCamera; lifecycle calls are forwarded to it by hand.
     */
    private com.ai.face.base.view.CameraXFragment cameraXFragment;
    private android.os.Handler traitDisplayHandler;
    private Runnable traitDisplayRunnable;
    /**
     * Debug switch: shows the prediction label, draws landmarks, face box and guide boxes on
     * faceOverlay, and puts a blank bitmap on cameraOverlay.
     */
    boolean mDebug = false;
    boolean enableAnimation = false;
    /**
     * Gates frame filtering and video extraction in startUploadActiveLivenessVideo and, combined
     * with extractionFlag, the extraction flag passed to the upload.
     */
    private boolean isExtractFace = true;
    /**
     * Set from the extraction callback: true only when the callback reports exactly "success".
     */
    private boolean extractionFlag = false;
    /**
     * Overwritten from the CAMERA_FACING extra in onCreate; the value "FRONT" makes
     * imageProxyToBitmap mirror rotated frames.
     */
    private String cameraFacing = "FRONT";
    private boolean isBlinkAndSmile = false;

    /*! ----------------------------------------------------------------------------------------- !*/
    private final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    /**
     * Request code matched in onRequestPermissionsResult so only this camera request triggers the
     * setup path.
     */
    private static final int PERMISSION_TAG = 10;
    CountDownTimer livenessCountDown;
    /**
     * Attempt length in seconds; setupTimer multiplies by 1000 for a 20000 ms countdown with 1000
     * ms ticks.
     */
    private static final int livenessDuration = 20;                 //! seconds
    private final float silentLivenessPassScore = 0.85f;
    /**
     * Retry limit checked after each retry dialog: currentRetry goes 1, 2, 3, so the first two
     * dialogs restart the attempt and the third finishes with an error.
     */
    private final int maxRetries = 3;
    private int currentRetry = 0;

    /*! ----------------------------------------------------------------------------------------- !*/
    final Paint RED_PAINT = new Paint();
    /**
     * Stroke paints configured in setupPaints; yellow uses a 4 px stroke, the others 2 px.
     */
    final Paint BLUE_PAINT = new Paint();
    final Paint GREEN_PAINT = new Paint();
    final Paint YELLOW_PAINT = new Paint();
    final float RECT_TOP = 0.25f;
    final float RECT_BOTTOM = 0.75f;
    final float RECT_LEFT = 0.2f;
    final float RECT_RIGHT = 0.8f;

    /*! ----------------------------------------------------------------------------------------- !*/
    ProgressBar progressBar;
    StrokeTextView tvPrediction;
    StrokeTextView tvInstruction;
    StrokeTextView tvTips;
    TextView tvCountDown;
    ImageView cameraOverlay;
    ImageView ivIdScanOverlay;
    LottieAnimationView traitAnimation;
    private RecyclerView recyclerView;
    private LandmarkerAdapter adapter;
    private FaceOverlayView faceOverlay;

    /*! ----------------------------------------------------------------------------------------- !*/
    private FaceLandmarkerHelper faceLandmarker;
    /**
     * Rotation stored in each captured FrameData; onCreate and imageProxyToBitmap declare their
     * own local rotation, so within this class this field is only ever 0, and captured bitmaps are
     * already rotated upright.
     */
    private int rotation;
    /**
     * Latest converted frame, replaced on every analyzer callback; the delayed capture reads it
     * when its runnable fires, not when it was scheduled.
     */
    private Bitmap currentBitmap;

    /*! ----------------------------------------------------------------------------------------- !*/
    private FileHelper fileHelper = new FileHelper();
    /**
     * Number of traits the user must perform per attempt; with five available traits each attempt
     * asks for two distinct ones.
     */
    private static final int traitCombinationCount = 2;
    /**
     * Trait codes 1 to 5, named in getTraitDisplayName as open mouth, smile, blink, shake head and
     * nod head.
     */
    private static final int[] ALL_TRAITS = {1, 2, 3, 4, 5};
    /**
     * Fixed 52-slot list that onResult overwrites in place from the first face's blendshapes; only
     * the first min(n, 52) slots are replaced, so slots beyond a shorter result keep earlier
     * values or null.
     */
    private List<Category> categories = new ArrayList<>(Collections.nCopies(52, null));
    /**
     * Required trait order for the current attempt; detectedTraitList holds the traits matched so
     * far, and its size is the index of the next expected trait.
     */
    private List<Integer> currentTraitList = new ArrayList<>();
    private List<Integer> detectedTraitList = new ArrayList<>();
    /**
     * Frames captured for the uploaded video; cleared on retry and trimmed to at most three before
     * extraction.
     */
    private List<FrameData> activeLivenessFaceList = new ArrayList<FrameData>();
    private FaceVideoExtraction faceVideoExtraction = new FaceVideoExtraction();
    private LivenessGestureDetector gestureDetector;

    /*! ----------------------------------------------------------------------------------------- !*/
    private boolean isActiveLivenessConfirmed = false;
    /**
     * Becomes true on the first "in position, no gesture" result (trait value 0); before that,
     * face loss (-1) is ignored instead of failing the attempt.
     */
    private boolean initialFaceDetected = false;
    /**
     * Set on timeout or face loss; both onResult and processTrait return early until the retry
     * dialog clears it.
     */
    boolean activeLivenessStopped = false;
    /**
     * While true, processTrait ignores all results; set after the initial placement (1500 ms) and
     * after each matched trait (1000 ms, or 2000 ms for nod).
     */
    private boolean isCooldown = false;

    /*! ----------------------------------------------------------------------------------------- !*/
    private String currentDetectedTrait = "NO_TRAIT";
    /**
     * Holds the label of the latest prediction; written only in debug mode.
     */
    private int currentTraitNeeded = 0;

    /*! ----------------------------------------------------------------------------------------- !*/
    RectF bigRect, smallRect, faceBoundingBox;
    /**
     * Guide boxes in overlay pixels set by initGuideRects or nodGuideRects; faceBoundingBox is
     * rebuilt for every face in every result.
     */
    private boolean skipPassiveLiveness = true;
    /**
     * Read from the FACE_CHECKING extra, default true, and forwarded to the upload call.
     */
    private boolean isFaceChecking = false;
    /**
     * Outcomes of checkFacePosition; only IN_POSITION lets the frame's blendshapes reach the
     * gesture detector.
     */
    private enum Position {
        NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN
    }
    /**
     * Set inside the delayed capture runnable, so until the first capture fires each in-position
     * result after initial detection posts another delayed capture.
     */
    private boolean delayedCaptureScheduled = false;
    private boolean multipleFaceDetected = false;

    /*! ----------------------------------------------------------------------------------------- !*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads intent options, builds and attaches the camera fragment, then runs setup at once
        // if the camera permission is held, or waits for the permission result.
        super.onCreate(savedInstanceState);
        setContentView(DrawableResources.layoutFaceActiveLiveness);
        mView = findViewById(IdResources.rootView);

        /*! ------------------------------------------------------------------------------------- !*/
        Intent intent = getIntent();
        // EXPORT_FACE defaults to false; CAMERA_FACING has no default and replaces the field's
        // "FRONT" value.
        isExportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        isBlinkAndSmile = true;
        // When active liveness is off the check is treated as confirmed from the start, so
        // onResult returns immediately and the analyzer stops converting frames.
        isActiveLivenessConfirmed = !activateActiveLiveness;
        isFaceChecking = getIntent().getBooleanExtra("FACE_CHECKING", true);
        skipPassiveLiveness = activateActiveLiveness && skipPassiveLiveness;

        /*! ------------------------------------------------------------------------------------- !*/
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Lens facing is fixed to 0 here rather than taken from cameraFacing; the builder also
        // gets a near-zero linear zoom and the display rotation.
        cameraXFragment = com.ai.face.base.view.CameraXFragment.newInstance(
                new com.ai.face.base.view.camera.CameraXBuilder.Builder()
                        .setCameraLensFacing(0)
                        .setLinearZoom(0.0001f)
                        .setRotation(rotation)
                        .setSize(com.ai.face.base.view.CameraXFragment.SIZE.DEFAULT)
                        .create());
        /*! ------------------------------------------------------------------------------------- !*/
        getSupportFragmentManager()
                .beginTransaction()
                .replace(IdResources.cameraContainer, cameraXFragment)
                .commit();

        /*! ------------------------------------------------------------------------------------- !*/
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
            // Setup order matters: setupView finds the views the listeners and timer use, and
            // setupCamera generates the trait list before frames arrive.
            setupView();
            setupCamera();
            setupTimer();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(FaceActiveLiveness.this, PERMISSIONS, PERMISSION_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending callbacks, cancels the countdown and closes the landmarker so no further
        // results reach views of a destroyed activity.
        if (traitDisplayHandler != null && traitDisplayRunnable != null) {
            traitDisplayHandler.removeCallbacks(traitDisplayRunnable);
        }

        if (cameraXFragment != null) {
            cameraXFragment.onDestroy();
        }

        if (livenessCountDown != null) {
            stopTimer();
        }

        if (faceLandmarker != null) {
            faceLandmarker.close();
        }
    }

    /**
     * Runs the same setup as onCreate once the camera permission is granted; a refusal or any
     * exception thrown during setup ends the activity with an error message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_TAG) {
            try {
                if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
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
        // Forwards resume to the fragment so the camera restarts after the activity returns to the
        // foreground.
        super.onResume();
        if (cameraXFragment != null) {
            cameraXFragment.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards stop to the fragment so the camera is released while the activity is not
        // visible.
        if (cameraXFragment != null) {
            cameraXFragment.onStop();
        }
    }

    /**
     * Creates and starts the attempt countdown only in active mode; retryDetection and showSuccess
     * restart this same timer object.
     */
    void setupTimer() {
        if (activateActiveLiveness) {
            livenessCountDown = new CountDownTimer(livenessDuration * 1000, 1000) {
                // Example: 7400 ms left gives progress 0.37 (bar at 37) and ceil(7.4) = 8 shown in
                // white; 4200 ms shows 5 in yellow; 2900 ms shows 3 in red.
                @Override
                public void onTick(long millisUntilFinished) {
                    float progress = (float) millisUntilFinished / (livenessDuration * 1000);
                    int currentSecond = (int) Math.ceil(millisUntilFinished / 1000.0);
                    runOnUiThread(() -> {
                        progressBar.setProgress((int) (progress * 100));
                        tvCountDown.setText(String.valueOf(currentSecond));
                        if (currentSecond <= 3) {
                            tvCountDown.setTextColor(Color.RED);
                        } else if (currentSecond <= 5) {
                            tvCountDown.setTextColor(Color.YELLOW);
                        } else {
                            tvCountDown.setTextColor(Color.WHITE);
                        }
                    });
                }

                // Timeout: marks the attempt stopped so listeners ignore frames, and if the traits
                // are not all matched, opens the retry dialog one second later.
                @Override
                public void onFinish() {
                    activeLivenessStopped = true;

                    ivIdScanOverlay.setImageResource(ColorResources.scanIconDefault);

                    if (!isActiveLivenessConfirmed) {
                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            retryDetection(getString(StringResources.retryTimeoutMessage));
                        }, 1000);
                    }
                }
            };

            livenessCountDown.start();
        }
    }

    /**
     * Binds the views, gives the three stroke labels a black 10 px outline and adds a full-screen
     * face overlay on top of the layout.
     */
    void setupView() {
        tvPrediction = (StrokeTextView) findViewById(IdResources.predictionText);
        tvPrediction.setStrokeColor(Color.BLACK);
        tvPrediction.setStrokeWidth(10);

        progressBar = (ProgressBar) findViewById(IdResources.progressBar);

        tvInstruction = (StrokeTextView) findViewById(IdResources.instructionText);
        tvInstruction.setStrokeColor(Color.BLACK);
        tvInstruction.setStrokeWidth(10);

        tvCountDown = (TextView) findViewById(IdResources.countdownText);

        tvTips = (StrokeTextView) findViewById(IdResources.tipsText);
        tvTips.setStrokeColor(Color.BLACK);
        tvTips.setStrokeWidth(10);

        cameraOverlay = (ImageView) findViewById(IdResources.cameraOverlay);
        ivIdScanOverlay = (ImageView) findViewById(IdResources.scanOverlay);
        traitAnimation = (LottieAnimationView) findViewById(IdResources.traitAnimation);

        /*! ------------------------------------------------------------------------------------- !*/
        if (mDebug) {
            // The prediction label is visible only in debug mode; updateTraitPrediction writes to
            // it only then.
            tvPrediction.setVisibility(View.VISIBLE);
        }

        /*! ------------------------------------------------------------------------------------- !*/
        cameraOverlay.post(() -> {
            // Posted so it runs after layout, when the overlay has its real size; guide rectangles
            // computed before layout would be zero-sized.
            int width = cameraOverlay.getWidth();
            int height = cameraOverlay.getHeight();

            initGuideRects(width, height);

            if (mDebug) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                runOnUiThread(() -> {
                    cameraOverlay.setImageBitmap(bitmap);
                });
            }
        });

        tvInstruction.setText(StringResources.instructionStart);

        /*! ------------------------------------------------------------------------------------- !*/
        faceOverlay = new FaceOverlayView(mContext);
        // Added last so it draws above every view of the layout.
        addContentView(faceOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Initialize guide boxes with relative dimensions
     */
    private void initGuideRects(int width, int height) {
        // Example for a 1080x1920 overlay: bigRect is (54, 288, 1026, 1632) and smallRect (378,
        // 864, 702, 1056); a face box counts as placed when it lies inside the big box and fully
        // contains the small one.
        bigRect = new RectF(
                0.05f * width,               // left: 5% from edge
                0.15f * height,              // top:  15% from edge
                0.95f * width,               // right: 5% from edge
                0.85f * height               // bottom: 15% from edge
        );

        smallRect = new RectF(
                0.35f * width,
                0.45f * height,
                0.65f * width,
                0.55f * height
        );
    }

    /**
     * Same big box as initGuideRects but the small box sits lower, at 50% to 60% of the height:
     * (378, 960, 702, 1152) on a 1080x1920 overlay.
     */
    private void nodGuideRects(int width, int height) {
        bigRect = new RectF(
                0.05f * width,               // left: 5% from edge
                0.15f * height,              // top:  15% from edge
                0.95f * width,               // right: 5% from edge
                0.85f * height               // bottom: 15% from edge
        );

        smallRect = new RectF(
                0.35f * width,
                0.5f * height,
                0.65f * width,
                0.6f * height
        );
    }

    /**
     * Configures four stroke paints; they are not otherwise referenced in this class.
     */
    void setupPaints() {
        RED_PAINT.setAntiAlias(true);
        RED_PAINT.setColor(Color.RED);
        RED_PAINT.setStyle(Paint.Style.STROKE);
        RED_PAINT.setStrokeWidth(2f);

        BLUE_PAINT.setAntiAlias(true);
        BLUE_PAINT.setColor(Color.BLUE);
        BLUE_PAINT.setStyle(Paint.Style.STROKE);
        BLUE_PAINT.setStrokeWidth(2f);

        GREEN_PAINT.setAntiAlias(true);
        GREEN_PAINT.setColor(Color.GREEN);
        GREEN_PAINT.setStyle(Paint.Style.STROKE);
        GREEN_PAINT.setStrokeWidth(2f);

        YELLOW_PAINT.setAntiAlias(true);
        YELLOW_PAINT.setColor(Color.YELLOW);
        YELLOW_PAINT.setStyle(Paint.Style.STROKE);
        YELLOW_PAINT.setStrokeWidth(4f);
    }

    /**
     * Resets per-attempt capture state, wires landmarker results to the trait logic and feeds
     * every camera frame to the landmarker.
     */
    void setupCamera() {
        generateTraitList();
        /*! ------------------------------------------------------------------------------------- !*/
        gestureDetector = new LivenessGestureDetector();
        gestureDetector.setDebug(mDebug);

        /*! ------------------------------------------------------------------------------------- !*/
        faceLandmarker = new FaceLandmarkerHelper(mContext);
        this.initialFaceDetected = false;
        this.delayedCaptureScheduled = false;
        this.activeLivenessFaceList = new ArrayList<FrameData>();
        // Callbacks may arrive off the main thread; UI changes in the handlers below go through
        // runOnUiThread or main-looper handlers.
        faceLandmarker.setListener(new FaceLandmarkerHelper.LandmarkListener() {
            // No face in the frame is reported as trait -1, which fails the attempt once the face
            // has been placed.
            @Override
            public void onEmpty() {
                faceOverlay.clear();
                processTrait(-1);
            }

            @Override
            public void onError(String error) {
            }

            // Maps each detected face into overlay pixels, checks its placement, schedules a frame
            // capture and passes blendshapes to the trait logic; each face in the result calls
            // processTrait once.
            @Override
            public void onResult(FaceFrameResult resultBundle) {
                // Once the attempt is stopped or confirmed, further results are dropped.
                if (activeLivenessStopped || isActiveLivenessConfirmed) {
                    return;
                }

                /*! ----------------------------------------------------------------------------- !*/
                final FaceLandmarkerResult result = resultBundle.getLandmarkerResult();
                final long timestamp = result.timestampMs();
                // The larger view side is taken as height and the smaller as width, so the mapping
                // treats the overlay as portrait whatever its orientation.
                final int h = Math.max(cameraOverlay.getHeight(), cameraOverlay.getWidth());
                final int w = Math.min(cameraOverlay.getHeight(), cameraOverlay.getWidth());

                int imageWidth = resultBundle.getWidth();
                int imageHeight = resultBundle.getHeight();

                // Center-crop fill: the larger ratio makes the image cover the view. Example:
                // overlay 1080x1920, image 480x640 gives max(2.25, 3.0) = 3.0, a 1440x1920 scaled
                // image, offsetX = -180 and offsetY = 0.
                float scaleFactor = Math.max(w * 1.f / imageWidth, h * 1.f / imageHeight);

                float scaledImageWidth = imageWidth * scaleFactor;
                float scaledImageHeight = imageHeight * scaleFactor;
                float offsetX = (w - scaledImageWidth) / 2f;
                float offsetY = (h - scaledImageHeight) / 2f;

                /*! ----------------------------------------------------------------------------- !*/

                for (List<NormalizedLandmark> nl : result.faceLandmarks()) {
                    // Bounding box of all landmarks in normalized image coordinates, found by one
                    // pass over the face's points.
                    float minX = Float.MAX_VALUE;
                    float maxX = Float.MIN_VALUE;
                    float minY = Float.MAX_VALUE;
                    float maxY = Float.MIN_VALUE;

                    for (NormalizedLandmark l : nl) {
                        if (l.x() < minX) minX = l.x();
                        if (l.y() < minY) minY = l.y();
                        if (l.x() > maxX) maxX = l.x();
                        if (l.y() > maxY) maxY = l.y();
                    }

                    if (mDebug) {
                        faceOverlay.setLandmarks(nl, offsetX, offsetY, scaleFactor, imageWidth, imageHeight);
                        faceOverlay.setFaceBox(minX, minY, maxX, maxY, offsetX, offsetY, scaleFactor, imageWidth, imageHeight);
                        faceOverlay.setSmallGuidanceBox(smallRect);
                        faceOverlay.setBigGuidanceBox(bigRect);
                    }

                    // Converts normalized bounds to overlay pixels: with the example above, minX
                    // 0.3 gives -180 + 0.3 * 480 * 3.0 = 252.
                    float left = offsetX + (minX * imageWidth * scaleFactor);
                    float top = offsetY + (minY * imageHeight * scaleFactor);
                    float right = offsetX + (maxX * imageWidth * scaleFactor);
                    float bottom = offsetY + (maxY * imageHeight * scaleFactor);
                    faceBoundingBox = new RectF(left, top, right, bottom);

                    final Position currentPosition = checkFacePosition(faceBoundingBox);
                    final boolean foundPositionTrue = (currentPosition == Position.IN_POSITION);

                    // After initial placement and while no capture has fired, a capture is posted
                    // for one second later; the runnable stores whatever frame is current at that
                    // moment.
                    if (initialFaceDetected && foundPositionTrue && !delayedCaptureScheduled) {
                        android.os.Handler goodPositionHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                        goodPositionHandler.postDelayed(() -> {
                            if (initialFaceDetected && foundPositionTrue && currentBitmap != null) {
                                delayedCaptureScheduled = true;
                                FrameData initialFaceImage = new FrameData(currentBitmap, rotation);
                                activeLivenessFaceList.add(initialFaceImage);
                            }
                        }, 1000);
                    }

                    // Only an in-position face is analysed; blendshapes come from the first face
                    // in the result while landmarks come from the face of this loop.
                    if (foundPositionTrue) {
                        if (result.faceBlendshapes().isPresent()) {
                            List<List<Category>> blendshapes = result.faceBlendshapes().get();
                            if (!blendshapes.isEmpty()) {
                                /*! ----------------------------------------------------------- !*/
                                List<Category> categoryList = new ArrayList<>(blendshapes.get(0));
                                // Bounded by both sizes so a longer or shorter blendshape list
                                // cannot index past either list.
                                int size = Math.min(categoryList.size(), categories.size());
                                for (int i = 0; i < size; i++) {
                                    categories.set(i, categoryList.get(i));
                                }

                                int traitValue = analyzeTraitAll(categories, nl, timestamp);
                                processTrait(traitValue);
                            }
                        }
                    } else {
                        // A face outside the guide boxes counts like no face: trait -1.
                        processTrait(-1);
                    }
                }
            }
        });

        /*! ------------------------------------------------------------------------------------- !*/
        cameraXFragment.setOnAnalyzerListener(image -> {
            // Frame conversion stops once the activity is finishing or the check is confirmed; the
            // wall-clock time becomes the detection timestamp.
            if (!isDestroyed() && !isFinishing() && !isActiveLivenessConfirmed) {
                currentBitmap = imageProxyToBitmap(image);
                faceLandmarker.detectAsync(currentBitmap, image, System.currentTimeMillis());
            }
        });
    }

    /**
     * Converts a YUV camera frame to a Bitmap through an NV21 array and a quality-100 JPEG, then
     * rotates it by the frame's rotation degrees; returns null when the ImageProxy holds no image.
     */
    private Bitmap imageProxyToBitmap(ImageProxy image) {
        Image img = image.getImage();
        int rotation = image.getImageInfo().getRotationDegrees();
        if (img == null)
            return null;

        int width = img.getWidth();
        int height = img.getHeight();

        Image.Plane yPlane = img.getPlanes()[0];
        Image.Plane uPlane = img.getPlanes()[1];
        Image.Plane vPlane = img.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // Sized as the total remaining bytes of the three plane buffers; the Y plane is copied
        // first, then the V and U buffers back to back.
        byte[] nv21 = new byte[ySize + uSize + vSize];

        // NV21 format: Y plane, then interleaved V and U
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        // YuvImage can only compress to JPEG, so the frame goes through a JPEG round trip before
        // BitmapFactory decodes it.
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] imageBytes = out.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        // Mirroring for the front camera happens only inside this branch, so a frame with 0
        // rotation degrees is returned unmirrored.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (cameraFacing.equals("FRONT")) {
                matrix.postScale(-1f, 1f);
                matrix.postTranslate(bitmap.getWidth(), 0f);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Shuffles codes 1 to 5 and keeps the first two, so the pair never repeats a trait; e.g. a
     * shuffle of [3, 5, 1, 4, 2] asks for blink, then nod.
     */
    void generateTraitList() {
        List<Integer> availableTraits = new ArrayList<>();

        for (int trait : ALL_TRAITS) {
            availableTraits.add(trait);
        }

        Collections.shuffle(availableTraits);

        int traitsNeeded = Math.min(traitCombinationCount, availableTraits.size());
        currentTraitList = new ArrayList<>(availableTraits.subList(0, traitsNeeded));
    }

    int analyzeTraitAll(List<Category> categoryList, List<NormalizedLandmark> nl, long timestamp) {
        /*! ------------------------------------------------------------------------------------- !*/
        int traitToCheckInt = 5;
        // The next expected trait is at index detectedTraitList.size(); when every trait is
        // already matched the detector is asked about trait 5.
        if (detectedTraitList.size() < currentTraitList.size()) {
            traitToCheckInt = currentTraitList.get(detectedTraitList.size());
        }

        // The detector returns -1, 0 or a trait code; processTrait interprets the value.
        int traitValue = gestureDetector.detectGesture(categoryList, traitToCheckInt, nl);

        if (mDebug) {
            updateTraitPrediction(traitValue);
        }

        return traitValue;
    }

    /**
     * Drives an attempt from trait values: -1 is face loss, 0 is face placed without a gesture, a
     * positive value is compared with the next expected trait. Results during cooldown, after
     * stopping or after confirmation are ignored.
     */
    private void processTrait(int traitValue) {
        if (isActiveLivenessConfirmed || activeLivenessStopped || isCooldown) {
            return;
        }

        /*! ------------------------------------------------------------------------------------- !*/
        if (traitValue == -1) {
            // Before initial placement a missing face only resets the scan icon; afterwards it
            // stops the attempt.
            runOnUiThread(() -> {
                ivIdScanOverlay.setImageResource(ColorResources.scanIconDefault);
            });

            if (!initialFaceDetected) {
                return;
            }

            faceOverlay.clear();
            // Set at once so later results are ignored; the timer is cancelled after 500 ms and
            // the retry dialog opens one second after that.
            activeLivenessStopped = true;
            android.os.Handler noTraitHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            noTraitHandler.postDelayed(() -> {
                stopTimer();

                ivIdScanOverlay.setImageResource(ColorResources.scanIconDefault);

                if (!isActiveLivenessConfirmed) {
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        retryDetection(getString(StringResources.retryTimeoutMessage));
                    }, 1000);
                }
            }, 500);
            return;

        } else if (traitValue == 0) {
            // Every in-position result clears the instruction and lights the scan icon; only the
            // first one starts the trait sequence.
            runOnUiThread(() -> {
                tvInstruction.setText("");
                ivIdScanOverlay.setImageResource(ColorResources.scanIconActive);
            });

            if (initialFaceDetected) {
                return;
            }

            // Shows the tip for the first required trait and blocks results for 1500 ms so the
            // user can read it before gestures count.
            updateTraitTips();
            initialFaceDetected = true;

            isCooldown = true;
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                isCooldown = false;
            }, 1500);

            return;
        }

        /*! ------------------------------------------------------------------------------------- !*/
        if (traitValue > 0) {
            // A value that is not the expected trait is ignored, not counted as a failure; codes
            // 31 and 32 never match because the list holds only 1 to 5.
            int expectedTrait = currentTraitList.get(detectedTraitList.size());
            if (traitValue == expectedTrait) {
                detectedTraitList.add(traitValue);

                // Cooldown keeps one held gesture from being counted again for the next step; nod
                // uses 2000 ms.
                isCooldown = true;
                int traitSpecificCooldown = 1000;
                if (traitValue == 5) {    //! NOD
                    traitSpecificCooldown = 2000;               //! Longer cooldown for NOD
                }
                android.os.Handler handler1 = new android.os.Handler(Looper.getMainLooper());
                handler1.postDelayed(() -> {
                    isCooldown = false;
                }, traitSpecificCooldown);

                // With the last trait matched, the attempt is confirmed, which also stops frame
                // conversion in the analyzer; the upload starts one second after the completion
                // tip appears.
                if (detectedTraitList.size() == currentTraitList.size()) {
                    isActiveLivenessConfirmed = true;
                    initialFaceDetected = false;

                    stopTimer();
                    runOnUiThread(() -> {
                        if (enableAnimation) {
                            traitAnimation.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                        tvInstruction.setText("");
                        fadeText(tvTips, getString(StringResources.tipsCompleted));
                        android.os.Handler animationHandler = new android.os.Handler(Looper.getMainLooper());
                        animationHandler.postDelayed(() -> {
                            startUploadActiveLivenessVideo();
                        }, 1000);
                    });
                } else {
                    // More traits remain, so the tip for the new next trait is shown.
                    updateTraitTips();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog; pressing OK resets capture state, picks a new trait pair the
     * same way generateTraitList does and, below the retry limit, restarts the countdown; at the
     * limit the activity finishes with an error.
     */
    void retryDetection(String msg) {
        runOnUiThread(() -> {
            if (enableAnimation) {
                traitAnimation.cancelAnimation();
                traitAnimation.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(FaceActiveLiveness.this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(StringResources.dialogOk, (dialog, which) -> {
                        tvInstruction.setText(StringResources.instructionStart);
                        initialFaceDetected = false;
                        activeLivenessFaceList.clear();

                        activeLivenessStopped = false;
                        multipleFaceDetected = false;
                        delayedCaptureScheduled = false;
                        currentBitmap = null;
                        rotation = 0;
                        currentTraitList.clear();

                        List<Integer> availableTraits = new ArrayList<>();

                        for (int trait : ALL_TRAITS) {
                            availableTraits.add(trait);
                        }
                        Collections.shuffle(availableTraits);
                        int traitsNeeded = Math.min(traitCombinationCount, availableTraits.size());
                        currentTraitList = new ArrayList<>(availableTraits.subList(0, traitsNeeded));

                        runOnUiThread(() -> {
                            tvTips.setText("");
                        });

                        // detectedTraitList is cleared only when another attempt follows, since
                        // the activity is finishing otherwise.
                        currentRetry++;
                        if (currentRetry < maxRetries) {
                            detectedTraitList.clear();
                            livenessCountDown.start();
                        } else {
                            finishWithError("Liveness Not Detected.");
                        }
                    });
            builder.show();
        });
    }

    /**
     * Cancels the countdown so onFinish does not fire after the attempt already ended.
     */
    private void stopTimer() {
        livenessCountDown.cancel();
    }

    /**
     * Shows a pass dialog whose OK starts a fresh round: confirmation and capture state are
     * cleared, a new pair is drawn, the retry count returns to 0 and the timer restarts.
     */
    private void showSuccess() {
        runOnUiThread(() -> {
            if (enableAnimation) {
                traitAnimation.cancelAnimation();
                traitAnimation.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("Active liveness pass")
                    .setCancelable(false)
                    .setPositiveButton(StringResources.dialogOk, (dialog, which) -> {
                        progressBar.setVisibility(View.VISIBLE);
                        this.initialFaceDetected = false;
                        this.activeLivenessFaceList.clear();
                        activeLivenessStopped = false;
                        isActiveLivenessConfirmed = false;

                        currentTraitList.clear();
                        List<Integer> availableTraits = new ArrayList<>();
                        for (int trait : ALL_TRAITS) {
                            availableTraits.add(trait);
                        }
                        Collections.shuffle(availableTraits);
                        int traitsNeeded = Math.min(traitCombinationCount, availableTraits.size());
                        currentTraitList = new ArrayList<>(availableTraits.subList(0, traitsNeeded));

                        runOnUiThread(() -> {
                            tvTips.setText("");
                        });

                        currentRetry = 0;
                        detectedTraitList.clear();
                        livenessCountDown.start();
                    });
            builder.show();
        });
    }

    /**
     * Fade in text animation for smooth transitions
     */
    private void fadeText(TextView textView, String newText) {
        // Fades the text in over 300 ms; the null listener drops any listener left on the view's
        // shared animator by an earlier animation.
        textView.setAlpha(0f);
        textView.setVisibility(View.VISIBLE);
        textView.setText(newText);
        textView.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(null);
    }

    /**
     * Debug-only label update: the trait name goes to tvPrediction on the UI thread, coloured per
     * trait code, white for unknown codes.
     */
    private void updateTraitPrediction(int traitValue) {
        String traitName = getTraitDisplayName(traitValue);
        currentDetectedTrait = traitName;

        runOnUiThread(() -> {
            if (tvPrediction != null) {
                tvPrediction.setText("Prediction: " + traitName);

                switch (traitValue) {
                    case -1:
                        tvPrediction.setTextColor(Color.RED);
                        break;
                    case 1:
                        tvPrediction.setTextColor(Color.BLUE);
                        break;
                    case 2:
                        tvPrediction.setTextColor(Color.GREEN);
                        break;
                    case 3:
                        tvPrediction.setTextColor(Color.YELLOW);
                        break;
                    case 4:
                        tvPrediction.setTextColor(Color.MAGENTA);
                        break;
                    case 5:
                        tvPrediction.setTextColor(Color.CYAN);
                        break;
                    case 31:
                        tvPrediction.setTextColor(Color.GREEN);
                        break;
                    case 32:
                        tvPrediction.setTextColor(Color.RED);
                        break;
                    default:
                        tvPrediction.setTextColor(Color.WHITE);
                        break;
                }
            }
        });
    }

    /**
     * Display names for detector codes, including -1, 0 and the head turn codes 31 and 32.
     */
    private String getTraitDisplayName(int traitValue) {
        switch (traitValue) {
            case -1:
                return "NO_FACE_FOUND";
            case 0:
                return "NO_TRAIT";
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
            case 31:
                return "Head Left";
            case 32:
                return "Head Right";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Shows a hold-still tip at once, then after 500 ms the tip (and optional animation) for the
     * next expected trait, resetting the guide boxes; nod uses the lower small box from
     * nodGuideRects.
     */
    private void updateTraitTips() {
        // Overlay size is read when the tips are scheduled and reused for the guide boxes 500 ms
        // later.
        int width = cameraOverlay.getWidth();
        int height = cameraOverlay.getHeight();
        tvTips.setText(StringResources.tipsHoldStill);

        runOnUiThread(() -> {
            android.os.Handler stageHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            stageHandler.postDelayed(() -> {
                if (enableAnimation) {
                    traitAnimation.setVisibility(View.VISIBLE);
                }

                // Indexed by the matched count; processTrait calls this only while fewer traits
                // are matched than required.
                switch (currentTraitList.get(detectedTraitList.size())) {
                    case 1: //! OPEN CLOSE MOUTH
                        fadeText(tvTips, getString(StringResources.tipsOpenMouth));
                        if (enableAnimation) {
                            traitAnimation.setAnimation(StyleResources.animOpenMouth);
                        }
                        initGuideRects(width, height);
                        break;

                    case 2: //! SMILE
                        fadeText(tvTips, getString(StringResources.tipsSmile));
                        if (enableAnimation) {
                            traitAnimation.setAnimation(StyleResources.animSmile);
                        }
                        initGuideRects(width, height);
                        break;

                    case 3: //! BLINK
                        fadeText(tvTips, getString(StringResources.tipsBlink));
                        if (enableAnimation) {
                            traitAnimation.setAnimation(StyleResources.animBlink);
                        }
                        initGuideRects(width, height);
                        break;

                    case 4: //! SHAKE HEAD
                        fadeText(tvTips, getString(StringResources.tipsShake));
                        if (enableAnimation) {
                            traitAnimation.setAnimation(StyleResources.animShake);
                        }
                        initGuideRects(width, height);
                        break;

                    case 5: //! NOD
                        fadeText(tvTips, getString(StringResources.tipsNod));
                        if (enableAnimation) {
                            traitAnimation.setAnimation(StyleResources.animNod);
                        }
                        nodGuideRects(width, height);
                        break;

                    case 31:
                        fadeText(tvTips, getString(StringResources.tipsHeadLeft));
                        initGuideRects(width, height);
                        break;

                    case 32:
                        fadeText(tvTips, getString(StringResources.tipsHeadRight));
                        initGuideRects(width, height);
                        break;

                    default:
                        tvTips.setText("");
                        initGuideRects(width, height);
                        break;
                }

                if (enableAnimation) {
                    traitAnimation.playAnimation();
                }
            }, 500);
        });
    }

    /**
     * Classifies the face box against the guide boxes: IN_POSITION needs the face inside bigRect
     * and containing smallRect. Example on 1080x1920: face (300, 700, 800, 1300) is inside (54,
     * 288, 1026, 1632) and contains (378, 864, 702, 1056), so it is in position.
     */
    private Position checkFacePosition(RectF faceBoundingBox) {
        Position currentPosition = Position.NONE;

        if (faceBoundingBox.width() < smallRect.width() || faceBoundingBox.height() < smallRect.height()) {
            currentPosition = Position.TOO_SMALL;
        }
        if (faceBoundingBox.width() > bigRect.width() || faceBoundingBox.height() > bigRect.height()) {
            currentPosition = Position.TOO_LARGE;
        }

        // Argument order differs: the face must lie inside the big box, while the small box must
        // lie inside the face.
        boolean foundBigRect = withinRect(faceBoundingBox, bigRect);
        boolean foundSmallRect = withinRect(smallRect, faceBoundingBox);
        int bigBoxMargin = biggerRect(faceBoundingBox, bigRect);
        int smallBoxMargin = biggerRect(faceBoundingBox, smallRect);

        if (foundBigRect && foundSmallRect) {
            currentPosition = Position.IN_POSITION;
        } else if (!foundBigRect && !foundSmallRect) {
            currentPosition = Position.NOT_IN_POSITION;
        } else {
            // Example: face (100, 200, 900, 1100) pokes above the big box (200 < 288) but contains
            // the small one; it is smaller than the big box in both sides (margin 0) and larger
            // than the small box in both (margin 2), giving NOT_IN_CENTER.
            if (bigBoxMargin == 0 && smallBoxMargin == 2) {
                currentPosition = Position.NOT_IN_CENTER;
                if (!foundBigRect) {
                    overlapRect(faceBoundingBox, bigRect);
                } else {
                    overlapRect(smallRect, faceBoundingBox);
                }
            } else if (bigBoxMargin == 2 || bigBoxMargin == 1) {
                currentPosition = Position.TOO_LARGE;
            } else if (smallBoxMargin == 0 || smallBoxMargin == 1) {
                currentPosition = Position.TOO_SMALL;
            }
        }

        return currentPosition;
    }

    /**
     * Returns a readable label for a Position; NONE uses a string resource, the rest fixed English
     * text.
     */
    private String mapPosition(Position pos) {
        switch (pos) {
            case NONE: return getString(StringResources.positionNone);
            case IN_POSITION: return "In Position";
            case NOT_IN_POSITION: return "Not In Position";
            case TOO_LARGE: return "Too Large";
            case TOO_SMALL: return "Too Small";
            case NOT_IN_CENTER: return  "Not In Center";
            case IN_POSITION_LEFT: return "In Position Left";
            case IN_POSITION_RIGHT: return "In Position Right";
            case IN_POSITION_UP: return "In Position Up";
            case IN_POSITION_DOWN: return "In Position Down";
        }

        return "";
    }

    /**
     * Returns 0 when r1 is larger than r2 in neither side, 1 when larger in exactly one of width
     * and height, and 2 when larger in both; equal sizes count as not larger.
     */
    private int biggerRect(RectF r1, RectF r2) {
        float height1 = (r1.bottom - r1.top);
        float height2 = (r2.bottom - r2.top);
        boolean foundHeight = (height1 > height2);
        float width1 = (r1.right - r1.left);
        float width2 = (r2.right - r2.left);
        boolean foundWidth = (width1 > width2);

        if (!foundHeight && !foundWidth) {
            return 0;
        } else if (!foundHeight || !foundWidth) {
            return 1;
        }
        return 2;
    }

    /**
     * True when r1 lies entirely inside r2, edges included.
     */
    private boolean withinRect(RectF r1, RectF r2) {
        return (r2.top <= r1.top &&
                r2.left <= r1.left &&
                r2.right >= r1.right &&
                r2.bottom >= r1.bottom);
    }

    /**
     * Checks whether an edge of r2 lies strictly inside r1, testing left and right against r1's
     * horizontal span, then top and bottom against its vertical span, and returns 4, 6, 8 or 2 for
     * the first match, or 0.
     */
    private int overlapRect(RectF r1, RectF r2) {
        float r1left = r1.left;
        float r1right = r1.right;

        if (r2.left > r1left && r2.left < r1right) {
            return 4;
        } else if (r2.right > r1left && r2.right < r1right) {
            return 6;
        } else if (r2.top > r1.top && r2.top < r1.bottom) {
            return 8;
        } else if (r2.bottom > r1.top && r2.bottom < r1.bottom) {
            return 2;
        }

        return 0;
    }

    /**
     * The two strings are inserted unquoted, so each must already be valid JSON for the result to
     * parse.
     */
    void finishFaceVideoUpload() {
        String jsonResult = String.format("{\"matchingResult\": %s, \"livenessResult\": %s}",
                matchingResult, videoMatchingResult);
        finishWithSuccess(jsonResult);
    }

    /**
     * Uploads the extracted video when the service is initialized, then merges the response with
     * the local video path and returns it; errors from the callback or from starting the call end
     * the activity with the error message.
     */
    private void WiseExtractedFaceVideo() {
        if (!Assets.ekycService.isInitialized()) {
            finishWithError(getResources().getString(StringResources.errorServiceUnavailable));
            return;
        }
        ShowProgressDialog("", getString(StringResources.progressUploading));
        // Same path that startUploadActiveLivenessVideo writes the extracted video to.
        final File videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        ResponseListener responseListener = new ResponseListener () {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String)response;
                File videoFile = new File(
                        getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoFile.getAbsolutePath());
                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception excpt) {
                DismissProgressDialog();
                finishWithError(excpt.getMessage());
            }
        };

        try {
            // The extraction flag is true only when extraction is enabled and the last extraction
            // reported success.
            Assets.ekycService.uploadFaceVideo(videoFile,
                            isExportFace, isExtractFace && extractionFlag,
                        getSdkExtraInfo(), isFaceChecking)
                    .setCallback(responseListener).execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    private void startUploadActiveLivenessVideo() {
        // Runs filtering and extraction off the main thread; the upload starts from the extraction
        // callback.
        Thread feVideoThread = new Thread(() -> {
            long timeCounter = System.currentTimeMillis();

            if (isExtractFace) {
                ShowProgressDialog("", getString(StringResources.progressExtracting));

                //! WARNING: Removing too dark face
                Iterator<FrameData> iterator = activeLivenessFaceList.iterator();
                // Removes too-dark frames only while more than three remain. Example: five frames
                // with the first and third dark: removing the first leaves 4, the second is kept,
                // removing the third leaves 3 and the loop stops.
                int size = activeLivenessFaceList.size();

                while (iterator.hasNext() && size > 3) {
                    FrameData faceImage = iterator.next();

                    if (fileHelper.isBitmapTooDark(faceImage.getBitmap())) {
                        iterator.remove();
                        size--;
                    }
                }

                // Keeps the first frames only, at most three; a list that was already shorter is
                // left whole.
                int requiredLength = Math.min(activeLivenessFaceList.size(), 3);
                List<FrameData> paddedList = new ArrayList<>(activeLivenessFaceList.subList(0, requiredLength));

                activeLivenessFaceList.clear();
                activeLivenessFaceList.addAll(paddedList);

                // On "success" the progress dialog is dismissed and the upload begins; any other
                // result ends the activity with an extraction error.
                faceVideoExtraction.extractFrameToVideo(activeLivenessFaceList, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ExtractionCallback() {
                    @Override
                    public void onComplete(String isSuccess) {
                        extractionFlag = isSuccess.equals("success");

                        if (extractionFlag) {
                            DismissProgressDialog();
                            WiseExtractedFaceVideo();
                        } else {
                            finishWithError("Failed to extract face video");
                        }
                    }
                });
            }

        });
        feVideoThread.start();
    }
}
