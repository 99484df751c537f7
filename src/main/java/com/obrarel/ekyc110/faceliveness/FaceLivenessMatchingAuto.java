/*
 * Runs a camera activity that checks each preview frame with ML Kit face detection, guides the
 * user into an on-screen box, then uploads a face video to the eKYC service and finishes with a
 * JSON result. A frame processor drives everything. It converts each frame, calls frameAnalyze for
 * box geometry and head pose, and then either feeds the active-liveness detector (whose trait
 * reports go to analyzeTrait) or runs a passive recording bounded by a three-second timer and a
 * frame count. Shared flags such as mProcessingImage, mFinishRecord, isActiveLivenessConfirmed and
 * initialFaceDetected are read and written from the frame callback, main-looper posts and upload
 * callbacks. Once liveness is confirmed or recording ends, the collected frames are filtered and
 * turned into a converted video. That video goes to an upload method whose callback builds the
 * final result.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.faceliveness.activeliveness.ActiveLivenessDetector;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.ExtractionCallback;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;
import com.obrarel.ekyc110.helper.FileHelper;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Activity behind the whole flow. When ACTIVATE_ACTIVE_LIVENESS is set, the user must perform
 * randomly drawn traits before the upload; otherwise a passive recording runs from the first
 * in-position frame.
 */
public class FaceLivenessMatchingAuto extends BaseActivity {
    //constant
    private static final int PERMISSION_TAG = 10;
    //variables
    boolean mDebug = false;
    CountDownTimer myCountDown;
    /**
     * Set while one frame is being analysed so that frames arriving meanwhile are skipped. It is
     * cleared on each early return and at the end of the processing block, including after the
     * catch.
     */
    Boolean mProcessingImage = Boolean.FALSE;
    Boolean mRecordingVideo = Boolean.FALSE;
    Boolean mFinishCount = Boolean.FALSE;
    /**
     * Once true, the frame processor stops analysing frames. It is set when a passive recording
     * has been taken or when the active-liveness upload starts.
     */
    Boolean mFinishRecord = Boolean.FALSE;
    CameraView mCameraView;
    VideoResult mVideoResult;
    /**
     * Filled only when uploadFaceImage is set; extractImageFrame reads three bitmaps from its
     * middle.
     */
    List<Bitmap> faceList = new ArrayList<>();
    /**
     * Filled by extractImageFrame and sent by WiseFaceImages.
     */
    List<Bitmap> middleFrameBitmapList = new ArrayList<>();
    final int maxCount = 3;
    int count = maxCount;
    final int maxBuffer = 3;
    int countBuffer = maxBuffer;
    /**
     * Raw JSON strings from the service, joined by finishUpload or finishFaceVideoUpload into the
     * activity result.
     */
    String matchingResult, livenessResult, videoMatchingResult;
    /**
     * Timestamp of the previous analysed frame, used to log the gap between analyses in
     * milliseconds.
     */
    long curr = System.nanoTime();
    final Paint RED_PAINT = new Paint();
    final Paint BLUE_PAINT = new Paint();
    final Paint GREEN_PAINT = new Paint();
    final Paint YELLOW_PAINT = new Paint();
    float mRatio = -1.0f;
    /**
     * Frame dimensions with width and height swapped from the camera frame size, so they describe
     * the upright image. They are set on every frame before frameAnalyze uses them for scaling.
     */
    int frameHeight;
    int frameWidth;
    /**
     * Camera view size in portrait terms, shorter side as width. frameAnalyze stores it before it
     * calls the scale helpers.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Last computed view-to-frame ratios; each scale call recomputes them.
     */
    float xScale = 1;
    float yScale = 1;

    ImageView cameraOverlay;
    ImageView ivIdScanOverlay;
    FrameData initialFaceImage, trait1FaceImage, trait2FaceImage;

    TextView tvInstruction;
    TextView tvTips;
    RelativeLayout rlRecord;
    ProgressBar progressBar;

    private final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    private String cameraFacing = "FRONT";
    FaceDetector faceDetector;
    /**
     * Passed to ML Kit as the landmark mode in initFaceDetector.
     */
    private int detectionMode = 1;
    /**
     * Number of counted frontal frames after which the passive recording is stopped.
     */
    private int maxFrame = 60;
    /**
     * Counts frontal frames in frameAnalyze. It returns to zero on a non-frontal face, a badly
     * placed face, a position failure, a reset, or a finished video.
     */
    private int frameCounter = 0;
    /**
     * Head orientation from the latest frameAnalyze run that measured it; it selects the
     * orientation prompt and gates the active-liveness branch.
     */
    private FacePosition facePosition = FacePosition.NORMAL;
    private boolean isFrontalFace;

    /**
     * Thresholds for the smile-and-blink check in frameAnalyze: smile probability above 0.3 with
     * both eye-open probabilities below 0.4.
     */
    private final Float EYE_BLINK_PROB = 0.4f;
    private final Float SMILE_PROB = 0.3f;
    private boolean isBlinkAndSmile = false;
    private FileHelper fileHelper = new FileHelper();
    /**
     * Guards myCountDown so it starts once per recording attempt. stopTimer clears it, and so does
     * the timer's own finish when no frames were counted.
     */
    private boolean isRecordingCountdown = false;
    /**
     * Set only when recording is stopped on purpose; onVideoTaken continues to the upload only
     * when it is true.
     */
    private boolean isCountDownEnd = false;
    /**
     * Set when maxFrame was reached, so a later finish of myCountDown does nothing.
     */
    private boolean isCountdownFinishedAndSuccessRecord = false;
    /**
     * Read from the EXPORT_FACE extra and passed to uploadFaceVideo.
     */
    boolean isExportFace;
    /**
     * Read from the FACE_CHECKING extra, default true, and passed to uploadFaceVideo.
     */
    private boolean isFaceChecking = true;
    boolean activateActiveLiveness;
    /**
     * When true, the upload paths build a converted video from the collected frames before
     * uploading.
     */
    private boolean isExtractFace = true;
    /**
     * Chooses the image-upload path in onFinishRecord. While false, passive frames go to
     * selfieFaceList and the converted-video path runs.
     */
    private boolean uploadFaceImage = false;
    /**
     * Result of the last frame-to-video conversion. The upload methods use the converted file only
     * when it is true.
     */
    private boolean extractionFlag = false;
    /**
     * Frames from the passive recording; they are converted when no active-liveness frames exist.
     */
    private List<FrameData> selfieFaceList = new ArrayList<>();
    /**
     * Frames saved during active liveness, each posted 1.5 seconds after the frame that produced
     * it; trimmed to three before conversion.
     */
    private List<FrameData> activeLivenessFaceList = new ArrayList<>();
    private FaceVideoExtraction faceVideoExtraction = new FaceVideoExtraction();
    /**
     * Counts down livenessDuration seconds while traits are performed, drives progressBar, and
     * opens the retry dialog if time runs out before confirmation.
     */
    CountDownTimer livenessCountDown;
    private int livenessDuration = 20;
    /**
     * How many distinct traits are drawn from ALL_TRAITS per attempt.
     */
    private int traitCombinationCount = 2;
    /**
     * currentRetry counts presses of the retry button; the press that reaches maxRetries ends the
     * activity.
     */
    private int maxRetries = 3;
    private int currentRetry = 0;
    private static final int WARM_UP_FRAME_THRESHOLD = 10;

    /**
     * Trait codes used for the challenge. The detector also reports 0, which analyzeTrait treats
     * as the initial face detection.
     */
    private static final int[] ALL_TRAITS = {
            1, 2, 3, 4, 5
    };
    private List<Integer> excludeTraitList = new ArrayList<>();
    /**
     * Traits the user must perform, in order. The next expected one is at index
     * detectedTraitList.size().
     */
    private List<Integer> currentTraitList = new ArrayList<>();
    /**
     * Traits matched so far. When its size equals that of currentTraitList, active liveness is
     * confirmed.
     */
    private List<Integer> detectedTraitList = new ArrayList<>();
    private ActiveLivenessDetector livenessDetection;
    /**
     * Starts true when active liveness is not requested, so the passive path runs immediately.
     */
    private boolean isActiveLivenessConfirmed = false;
    /**
     * Set by trait 0 in analyzeTrait. While it is set, frameAnalyze skips the small-box test and
     * accepted frames are saved to activeLivenessFaceList.
     */
    private boolean initialFaceDetected = false;
    /**
     * Set when the liveness timer finishes or the face leaves the box; it stops trait detection
     * until a retry clears it.
     */
    boolean activeLivenessStopped = false;
    /**
     * True during the one-second pause between confirmation and the upload; during it the frame
     * processor makes no decisions.
     */
    boolean transitionToPassive;
    private int warmUpFrameCount = 0;
    /**
     * Combined with activateActiveLiveness in onCreate. When true, a confirmed result uploads
     * directly without a passive recording.
     */
    private boolean skipPassiveLiveness = true;
    private int outOfFrameCount = 0;
    private int outOfFrameMaxCount = 5;
    /**
     * Set while the face is off-pose during active liveness; tvTips stays hidden until the face is
     * back.
     */
    private boolean activeLivenessPaused = false;

    /**
     * Set for one second after each accepted trait. During that time analyzeTrait ignores reports,
     * so one gesture is not counted twice.
     */
    private boolean isCooldown = false;



    //Initialize Camera View
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_custom);
        mView = findViewById(R.id.clMain);

        if (!Assets.ekycService.isSessionValid()) {
            finishWithError("Invalid session");
        }

        Intent intent = getIntent();
        isExportFace = intent.getBooleanExtra("EXPORT_FACE", false);

        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        isFaceChecking = getIntent().getBooleanExtra("FACE_CHECKING", true);

        // Forcing this true means the smile-and-blink condition in frameAnalyze is already met, so
        // frameCounter advances on every frontal frame.
        isBlinkAndSmile = true;
        // Without active liveness, the flow starts as already confirmed and goes straight to the
        // passive recording branch.
        isActiveLivenessConfirmed = !activateActiveLiveness;
        // skipPassiveLiveness starts true, so this leaves it equal to activateActiveLiveness.
        skipPassiveLiveness = activateActiveLiveness && skipPassiveLiveness;

        // Setup runs here only if the camera permission is already granted. Otherwise it waits for
        // onRequestPermissionsResult, which runs the same four steps in the same order;
        // setupCamera must precede the frame processor's use of timers and views.
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
            setupView();
            setupCamera();
            setupTimer();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraView != null)
            mCameraView.destroy();
        // Both timers are cancelled so their finish callbacks cannot touch views or open dialogs
        // after destruction.
        if (myCountDown != null) myCountDown.cancel();
        if (livenessCountDown != null) livenessCountDown.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera view is only assigned after permission is granted, hence the null checks here
        // and in onResume.
        if (mCameraView != null)
            mCameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onCreate is handled here. A denied permission or any exception
        // during setup ends the activity with an error.
        if (requestCode == PERMISSION_TAG) {
            try {
                if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
                    setupView();
                    setupCamera();
                    setupTimer();
                    setupPaints();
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
        if (mCameraView != null)
            mCameraView.open();
    }

    //Setup UI
    void setupView() {
        tvInstruction = findViewById(R.id.tvInstruction);
        tvTips = findViewById(R.id.tvTips);
        rlRecord = findViewById(R.id.rlRecord);
        ivIdScanOverlay = findViewById(R.id.id_scan_overlay);
        progressBar = findViewById(R.id.progressBar);
        cameraOverlay = findViewById(R.id.cameraOverlay);
        tvInstruction.setText(R.string.prompt_default_instruction);
        progressBar.setVisibility(View.GONE);
    }

    void setupCamera() {
        // The detector and trait list are needed only while active liveness is pending. This is
        // false here exactly when ACTIVATE_ACTIVE_LIVENESS was set.
        if (!isActiveLivenessConfirmed){
            livenessDetection = new ActiveLivenessDetector();
            livenessDetection.initialize(false);
            generateTraitList();
        }

        mCameraView = findViewById(R.id.cameraView);
        mCameraView.setLifecycleOwner(this);
        mCameraView.setFacing(decideCameraFacing(cameraFacing));
        mCameraView.setMode(Mode.PICTURE);
        // Every preview frame goes to the lambda from getFrameProcessor, where all detection and
        // state changes happen.
        mCameraView.addFrameProcessor(getFrameProcessor());
        mCameraView.setAudio(Audio.OFF);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Combines the biggest-size rule with the display's pixel width and height as upper bounds
        // for the preview stream size.
        SizeSelector mSize = SizeSelectors.and(SizeSelectors.biggest(),
                SizeSelectors.maxWidth(width), SizeSelectors.maxHeight(height));
        mCameraView.setPreviewStreamSize(mSize);
        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException exception) {
                Log.d(TAG, "onCameraError: ");
                // A camera error abandons the current attempt: the record indicator is hidden, the
                // countdown and any recording stop, and recording state is cleared.
                runOnUiThread(() -> rlRecord.setVisibility(View.INVISIBLE));
                stopTimer();
                stopVideo();
                reset();
            }

            @Override
            public void onPictureTaken(final PictureResult result) {

            }

            @Override
            public void onVideoTaken(VideoResult result) {
                Log.d(TAG, "CameraView onVideoTaken: ");
                super.onVideoTaken(result);
                // isCountDownEnd is set only when recording was stopped on purpose, by the timer
                // or on reaching maxFrame. Any other end of the video restarts the attempt through
                // reset.
                if (isCountDownEnd){
                    Log.d(TAG, "onVideoTaken: Video taken and Start Recording");
                    // Removing the frame processors ends all further analysis, since the upload is
                    // about to start.
                    mCameraView.clearFrameProcessors();
                    frameCounter = 0;
                    mVideoResult = result;
                    mFinishRecord = true;
                    onFinishRecord(result);
                }else{
                    Log.d(TAG, "onVideoTaken: Video taken, Failed to start recording");
                    reset();
                }
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                Log.d(TAG, "onVideoRecordingStart: ");
               // Shows the record indicator only once the video snapshot has actually begun.
               runOnUiThread(() -> rlRecord.setVisibility(View.VISIBLE));
            }
        });

        initFaceDetector();
    }

    /**
     * Stroke-only paints for the debug overlay: the face box is green when in position and blue
     * otherwise, and the guide boxes are red.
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

    void setupTimer() {
        // Example: a livenessDuration of 20 gives 20000 ms.
        long livenessMillisecond = livenessDuration * 1000;
        // Three-second recording window for the passive path, started by the frame processor when
        // the face is first accepted.
        myCountDown = new CountDownTimer(3 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Log.d(TAG, "onFinish: Timer End");
                if (!isCountdownFinishedAndSuccessRecord) {
                    // With no frames counted, nothing useful was recorded, so only the start guard
                    // is cleared and the next accepted frame restarts the timer. Otherwise the
                    // video is stopped and onVideoTaken proceeds to the upload.
                    if (frameCounter == 0) {
                        isRecordingCountdown = false;
                    } else if (frameCounter > 0) {
                        isCountDownEnd = true;
                        stopVideo();
                    }
                }

            }
        };
        if (activateActiveLiveness) {
            livenessCountDown = new CountDownTimer(livenessMillisecond, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Fraction of time left. Example: 15000 of 20000 ms gives 0.75, so the bar
                    // shows 75.
                    float progress = ((float) millisUntilFinished / livenessMillisecond);
                    runOnUiThread(() -> progressBar.setProgress((int) (progress * 100)));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Liveness Count Down Timer: finish!!!!!");
                    // Stops trait detection in the frame processor before any retry prompt.
                    activeLivenessStopped = true;
                    ivIdScanOverlay.setImageResource(R.drawable.id_scan_grey);
                    // If confirmation arrived before time ran out, the retry dialog is skipped.
                    if (!isActiveLivenessConfirmed) {
                        retryDetection(getString(R.string.liveness_not_detected));
                    }
                }
            };
            livenessCountDown.start();
        }
    }

    /**
     * Clears recording state so the next accepted frame can start a new recording.
     * activeLivenessFaceList and trait progress are left as they are.
     */
    void reset() {
        mProcessingImage = Boolean.FALSE;
        mRecordingVideo = Boolean.FALSE;
        mFinishRecord = Boolean.FALSE;
        frameCounter = 0;
        selfieFaceList.clear();
        runOnUiThread(() -> tvInstruction.setText(R.string.prompt_keep_position));
    }

    /**
     * mRecordingVideo and mFinishRecord block repeated starts until reset clears them; the
     * snapshot goes to a fixed file name in the app's external files directory.
     */
    void takeVideo(){
        if(!mRecordingVideo && !mFinishRecord) {
            mRecordingVideo = Boolean.TRUE;
            if(!mCameraView.isTakingVideo()){
                mCameraView.takeVideoSnapshot(new File(FaceLivenessMatchingAuto.this.getExternalFilesDir(null), "video.mp4"));
            }
        }

    }

    /**
     * A stop triggers onVideoTaken, which uses isCountDownEnd to choose between upload and reset.
     */
    void stopVideo(){
        if(mCameraView.isTakingVideo()){
            mCameraView.stopVideo();
        }
    }

    /**
     * Runs after a deliberate stop. It takes either the image-upload path or the converted-video
     * path, running the latter on a new thread so the caller is not blocked by filtering and
     * conversion.
     */
    private void onFinishRecord(VideoResult videoResult){
        if(mFinishRecord) {
            runOnUiThread(() -> {
                tvInstruction.setText(R.string.prompt_verifying);
                rlRecord.setVisibility(View.INVISIBLE);
            });

            //Using WiseFaceImage when SDK extract the face frame into array of images
            if (uploadFaceImage) {
                // The middle frames must be picked before WiseFaceImages uploads
                // middleFrameBitmapList.
                extractImageFrame();
                WiseFaceImages(videoResult);
            } else {
                // run the extract video as a thread
                Runnable runnable = () -> {
                    if (isExtractFace) {
                        ShowProgressDialog("", getString(R.string.processing_face));

                        // Every too-dark frame is dropped here however few remain, unlike in
                        // startUploadActiveLivenessVideo.
                        Iterator<FrameData> faceImageIterator = activeLivenessFaceList.iterator();
                        while (faceImageIterator.hasNext()) {
                            FrameData faceImage = faceImageIterator.next();
                            if (fileHelper.isBitmapTooDark(faceImage.getBitmap())) {
                                faceImageIterator.remove(); // Drop frames that are too dark
                            }
                        }

                        // Then create a new list with only the first 3 items
                        int itemsToKeep = Math.min(activeLivenessFaceList.size(), 3);
                        List<FrameData> filteredList = new ArrayList<>(activeLivenessFaceList.subList(0, itemsToKeep));

                        // Clear the original list and add the filtered items
                        activeLivenessFaceList.clear();
                        activeLivenessFaceList.addAll(filteredList);

                        // In the passive flow activeLivenessFaceList stays empty, so the whole
                        // selfieFaceList is converted, without the darkness filter or the
                        // three-frame limit.
                        faceVideoExtraction.extractFrameToVideo(activeLivenessFaceList.size()>0 ? activeLivenessFaceList : selfieFaceList, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ExtractionCallback() {
                            @Override
                            public void onComplete(String successOrError) {
                                // Any result other than the exact string "success" ends the
                                // activity instead of uploading.
                                extractionFlag = successOrError.equals("success");
                                if(extractionFlag) {
                                    DismissProgressDialog();
                                    WiseFaceVideo(videoResult);
                                } else {
                                    //Just stop the upload if encountered problems in the extraction process
                                    finishWithError("Failed to extract face video");
                                }
                            }
                        });
                    }
                };

                // Start the thread
                Thread videoClipThread = new Thread(runnable);
                videoClipThread.start();
            }

        }

    }

    /**
     * Returns active liveness to its starting state with a freshly drawn trait list.
     * detectedTraitList is cleared by the caller only when another attempt is allowed.
     */
    void reEnableActiveLiveness() {
        initialFaceDetected = false;
        initialFaceImage = null;
        trait1FaceImage = null;
        trait2FaceImage = null;
        activeLivenessFaceList.clear();
        activeLivenessStopped = false;
        generateTraitList();
        runOnUiThread(()-> tvTips.setText(""));
    }

    /**
     * The dialog cannot be dismissed except through retry. Example with maxRetries 3: the first
     * press raises currentRetry to 1 and the second to 2, both restarting the timer; the third
     * reaches 3 and ends the activity.
     */
    void retryDetection(String message){
        runOnUiThread(()-> new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialogInterface, i) -> {
                    reEnableActiveLiveness();

                    if (++currentRetry < maxRetries) {
                        detectedTraitList.clear();
                        livenessCountDown.start();
                    } else {
                        finishWithError("Liveness Not Detected");
                    }
                }).show());

    }

    /**
     * Takes three consecutive bitmaps around the middle of faceList. Integer division happens
     * before Math.ceil, so 10 frames give size/2 of 5, frameLocation 4, and indices 3, 4 and 5.
     * With fewer than four frames the first index is negative and the activity finishes with an
     * error.
     */
    void extractImageFrame(){
        int size = faceList.size();
        int middleFrameTime  = (int) Math.ceil((size/2));
        int frameLocation = (middleFrameTime - 1);
        try {
            for (int i = 0; i < 3; i++){
                Bitmap faceBitmap = faceList.get(frameLocation-1);
                middleFrameBitmapList.add(faceBitmap);
                frameLocation++;
            }
        }
        catch (Exception ex){
            finishWithError("Error on retrieving the middle three second image");
        }
    }

    /**
     * Converts a frame x into view pixels; viewWidth and frameWidth must be set first. Example: a
     * 720-wide upright frame in a 1080-wide view gives a scale of 1.5.
     */
    public float scaleX(float x) {
        xScale = viewWidth / (float) frameWidth;
        return x * xScale;
    }

    public float scaleY(float y) {
        yScale = viewHeight / (float) frameHeight;
        return y * yScale;
    }

    /**
     * Mirrors the scaled x across the view width. Example: x 200 at scale 1.5 in a 1080-wide view
     * maps to 1080 - 300 = 780.
     */
    public float translateX(float x) {
        return viewWidth - scaleX(x);
    }

    /**
     * The vertical axis is only scaled, not mirrored.
     */
    public float translateY(float y) {
        return scaleY(y);
    }


    //WISE FACE MATCHING
    private void WiseFaceCompare(Bitmap videoImg) {
        if (!Assets.ekycService.isSessionValid()) {
            finishWithError(getResources().getString(R.string.invalid_session));
        }

        // Stores the response in matchingResult without finishing the activity; an error ends it.
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                matchingResult = (String) response;
            }

            @Override
            public void onError(Exception e) {
                finishWithError(e.getMessage());
            }
        };

        try {
            Assets.ekycService.uploadFrontImage(videoImg, getSdkExtraInfo())
                    .setCallback(responseListener)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    //WISE VIDEO FACE LIVENESS
    private void WiseFaceLiveness(VideoResult videoResult) {
        if (!Assets.ekycService.isSessionValid()) {
            finishWithError(getResources().getString(R.string.invalid_session));
        }
        // The progress dialog stays up until the upload answers, and both callbacks dismiss it.
        ShowProgressDialog("", getString(R.string.please_wait));
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                // The local video path is added to the JSON response under videoPath before
                // finishing with finishUpload.
                livenessResult = Assets.insertProperty((String) response, "videoPath", videoResult.getFile().getAbsolutePath());
                finishUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            Assets.ekycService.uploadLivenessVideo(videoResult.getFile(), getSdkExtraInfo())
                    .setCallback(responseListener)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    //Uploads the recorded video, or the converted one when face extraction succeeded
    private void WiseFaceVideo(VideoResult videoResult) {
        if (!Assets.ekycService.isSessionValid()) {
            finishWithError(getResources().getString(R.string.invalid_session));
        }

        ShowProgressDialog("", getString(R.string.please_wait));
        File videoFile = videoResult.getFile();
        // If extraction failed pass the original video, else pass the converted one
        if (isExtractFace && extractionFlag) {
            videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        }

        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;
                File videoPath = videoResult.getFile();
                // If extraction failed pass the original video, else pass the converted one
                if (isExtractFace && extractionFlag) {
                    videoPath = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                }
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoPath.getAbsolutePath());
                finishFaceVideoUpload();

            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            Assets.ekycService.uploadFaceVideo(videoFile, isExportFace, isExtractFace && extractionFlag, getSdkExtraInfo(), isFaceChecking)
                    .setCallback(responseListener)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    //Uploads the converted video built from the extracted face frames
    private void WiseExtractedFaceVideo() {
        if (!Assets.ekycService.isSessionValid()) {
            finishWithError(getResources().getString(R.string.invalid_session));
        }

        ShowProgressDialog("", getString(R.string.please_wait));
        // Called from startUploadActiveLivenessVideo only after conversion reported success, so
        // the combined flag passed to uploadFaceVideo is true there.
        File videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;
                File videoPath = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoPath.getAbsolutePath());
                finishFaceVideoUpload();

            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            Assets.ekycService.uploadFaceVideo(videoFile, isExportFace, isExtractFace && extractionFlag, getSdkExtraInfo(), isFaceChecking)
                    .setCallback(responseListener)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    //Uploads the middle frame images together with the video file
    private void WiseFaceImages(VideoResult videoResult) {
        if (!Assets.ekycService.isSessionValid()) {
            finishWithError(getResources().getString(R.string.invalid_session));
        }
        ShowProgressDialog("", getString(R.string.please_wait));
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoResult.getFile().getAbsolutePath());
                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            // Sends the middle bitmaps together with the recorded video; videoPath in the result
            // always names the recorded file.
            Assets.ekycService.uploadFaceImages(middleFrameBitmapList, videoResult.getFile())
                    .setCallback(responseListener)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    /**
     * Both JSON strings are inserted unquoted, so each must already be valid JSON text for the
     * result to parse.
     */
    void finishUpload() {
        finishWithSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

    void finishFaceVideoUpload() {
        // Here the livenessResult slot carries videoMatchingResult, the matching response with
        // videoPath added.
        finishWithSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, videoMatchingResult));
    }

    /**
     * Converts the kept active-liveness frames to a video on a new thread and uploads it through
     * WiseExtractedFaceVideo once active liveness is confirmed.
     */
    private void startUploadActiveLivenessVideo() {
        // run the extract video as a thread
        Runnable runnable = () -> {
            if (isExtractFace) {
                ShowProgressDialog("", getString(R.string.processing_face));

                Iterator<FrameData> faceImageIterator = activeLivenessFaceList.iterator();
                int size = activeLivenessFaceList.size();
                // Dark frames are dropped only while more than three remain. Example: five frames
                // with the first three dark remove frames one and two, stop at three, and keep
                // frames three to five.
                while (faceImageIterator.hasNext() && size > 3) {
                    FrameData faceImage = faceImageIterator.next();
                    if (fileHelper.isBitmapTooDark(faceImage.getBitmap())) {
                        faceImageIterator.remove(); // Drop frames that are too dark
                        size--;
                    }
                }

                // Then create a new list with only the first 3 items
                int itemsToKeep = Math.min(activeLivenessFaceList.size(), 3);
                List<FrameData> filteredList = new ArrayList<>(activeLivenessFaceList.subList(0, itemsToKeep));

                // Clear the original list and add the filtered items
                activeLivenessFaceList.clear();
                activeLivenessFaceList.addAll(filteredList);

                // Unlike onFinishRecord, there is no fallback to selfieFaceList here.
                faceVideoExtraction.extractFrameToVideo(activeLivenessFaceList, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ExtractionCallback() {
                    @Override
                    public void onComplete(String successOrError) {
                        extractionFlag = successOrError.equals("success");
                        if(extractionFlag) {
                            DismissProgressDialog();
                            WiseExtractedFaceVideo();
                        } else {
                            //Just stop the upload if encountered problems in the extraction process
                            finishWithError("Failed to extract face video");
                        }
                    }
                });
            }
        };

        // Start the thread
        Thread videoClipThread = new Thread(runnable);
        videoClipThread.start();
    }

    /**
     * Pressing OK resets recording state for another attempt.
     */
    private void showErrorMessage(String errorMsg){
        new AlertDialog.Builder(FaceLivenessMatchingAuto.this).setTitle("Error")
                .setMessage(errorMsg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> reset()).create().show();
    }

    /**
     * Cancels the passive countdown and clears faceList. Clearing isRecordingCountdown lets the
     * next accepted frame restart the countdown. myCountDown must exist, which setupTimer ensures
     * after permission.
     */
    private void stopTimer() {
        myCountDown.cancel();
        faceList.clear();
        isRecordingCountdown = false;
    }

    /**
     * Classification mode ALL supplies the smile and eye-open probabilities that frameAnalyze
     * reads.
     */
    private void initFaceDetector() {
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setLandmarkMode(detectionMode)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .build();

        faceDetector = FaceDetection.getClient(options);
    }

    /**
     * Builds the per-frame callback that drives the flow. Each frame that is not skipped is
     * converted, waited on through face detection, and classified for position and pose. It then
     * takes the active-liveness, passive-recording or failure branch.
     */
    private FrameProcessor getFrameProcessor() {
        return frame -> {
            if (mDebug) {
                Log.d(TAG, "FRAME HEIGHT:" + frame.getSize().getHeight());
                Log.d(TAG, "FRAME WIDTH: " + frame.getSize().getWidth());
            }
            // Width and height are swapped so frameWidth and frameHeight describe the upright
            // image used for scaling.
            frameHeight = frame.getSize().getWidth();
            frameWidth = frame.getSize().getHeight();

            // Frames that arrive while another is being analysed, or after recording finished, are
            // dropped rather than queued.
            if (!mProcessingImage && !mFinishRecord) {
                mProcessingImage = true;

                // firstly convert the frame to InputImage
                InputImage inputImage = null;
                Bitmap faceBitmap = null;
                // Frames arrive either as NV21 byte arrays or as media Images. Each is turned into
                // an ML Kit input for detection and a bitmap kept for later upload.
                if (frame.getDataClass() == byte[].class) {
                    inputImage = InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), ImageFormat.NV21);
                    faceBitmap = fileHelper.convertFrameDataToBitmap(frame);
                } else if (frame.getDataClass() == Image.class) {
                    Image image = (Image) frame.getData();
                    inputImage = InputImage.fromMediaImage(image, frame.getRotationToUser());
                    faceBitmap = fileHelper.convertImageToBitMap(image);
                }

                try {

                    // 使用ML kit探测放进去的照片
                    List<Face> detectedFaces = Tasks.await(faceDetector.process(inputImage));

                    // 探测检查人脸
                    Position position = frameAnalyze(detectedFaces, inputImage);
                    // checkFacePosition also updates the instruction text; it returns true for
                    // IN_POSITION and NOT_IN_CENTER.
                    boolean result = checkFacePosition(position);
                    boolean isNormalFace = facePosition.equals(FacePosition.NORMAL);
                    int rotation = frame.getRotationToUser();
                    int width = Math.max(mCameraView.getHeight(), mCameraView.getWidth());
                    int height = Math.min(mCameraView.getHeight(), mCameraView.getWidth());

                    // No decisions are made after recording has finished or during the pause
                    // between confirmation and upload.
                    if(!mFinishRecord && !transitionToPassive) {
                        if (position == Position.IN_POSITION) { //Face In Position
                            if (isFrontalFace) { // Face Is Frontal
                                if (!isActiveLivenessConfirmed) { // Active liveness not confirmed yet
                                    if (!activeLivenessStopped) {

                                        if (!result || !isNormalFace) { // User is not in position or Face is not normal
                                            // The flag makes the hide happen once per pause rather
                                            // than on every off-pose frame.
                                            if (!activeLivenessPaused) {
                                                activeLivenessPaused = true;
                                                runOnUiThread(() -> tvTips.setVisibility(View.GONE));
                                            }
                                            showFaceOrientationMessage(facePosition);

                                            // The processing flag must be cleared before an early
                                            // return, or no later frame would be analysed.
                                            mProcessingImage = false;
                                            return;
                                        } else if (activeLivenessPaused) {
                                            activeLivenessPaused = false;
                                            runOnUiThread(() -> tvTips.setVisibility(View.VISIBLE));
                                        }
                                        // The bitmap, rotation and this frame's checks are
                                        // captured now, but initialFaceDetected is read when the
                                        // post runs 1.5 seconds later.
                                        Bitmap finalFaceBitmap1 = faceBitmap;
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            if (initialFaceDetected && result && isNormalFace) {
                                                activeLivenessFaceList.add(new FrameData(finalFaceBitmap1, rotation));
                                                fileHelper.keepThreeFrames(activeLivenessFaceList);
                                            }
                                        }, 1500);

                                        if (activeLivenessPaused) {
                                            mProcessingImage = false;
                                            return;
                                        }
                                        // Trait reports from the detector go to analyzeTrait
                                        // together with this frame's bitmap and rotation.
                                        livenessDetection.detect(inputImage, trait -> {
                                            analyzeTrait(finalFaceBitmap1, rotation, trait);
                                        });
                                    }
                                } else { //Active Liveness Confirmed
                                    if (skipPassiveLiveness) {
                                        // Setting mFinishRecord before starting the upload keeps
                                        // later frames from starting a second one.
                                        mFinishRecord = true;
                                        startUploadActiveLivenessVideo();
                                    } else {
                                        // The three-second timer and the recording each start once
                                        // per attempt; later frames only add bitmaps and advance
                                        // the count.
                                        if (!isRecordingCountdown) {
                                            isRecordingCountdown = true;
                                            myCountDown.start();
                                        }
                                        if (!mRecordingVideo) {
                                            takeVideo();

                                            runOnUiThread(() -> {
                                                tvInstruction.setText(R.string.prompt_hold_position);
                                                ivIdScanOverlay.setImageResource(R.drawable.id_scan_orange);
                                            });
                                        }

                                        // track the face image (bitmap) into faceList and selfieFaceList
                                        if (faceBitmap != null) {
                                            if (uploadFaceImage) {
                                                faceList.add(faceBitmap);
                                            } else {
                                                selfieFaceList.add(new FrameData(faceBitmap, frame.getRotationToUser()));
                                            }
                                        }


                                        if (frameCounter >= maxFrame) { //After maxFrame frames, stop recording and processing the video
                                            // Marks success so the timer's own finish cannot act
                                            // on this attempt. Stopping the video then sends
                                            // onVideoTaken to the upload, because isCountDownEnd
                                            // is set.
                                            isCountdownFinishedAndSuccessRecord = true;
                                            myCountDown.cancel();
                                            faceList.clear();
                                            Log.d(TAG, "CameraView - Stop Recording Video at Frame " + frameCounter);
                                            runOnUiThread(() -> {
                                                rlRecord.setVisibility(View.INVISIBLE);
                                            });
                                            mRecordingVideo = Boolean.FALSE;
                                            isCountDownEnd = true;
                                            stopVideo();
                                        }
                                    }
                                }

                            } else { // Face Is Not Frontal
                                if (!activeLivenessPaused) {
                                    activeLivenessPaused = true;
                                    runOnUiThread(() -> tvTips.setVisibility(View.GONE));
                                }
                                showFaceOrientationMessage(facePosition);
                                // A non-frontal face stops the passive timer and any recording;
                                // active-liveness progress is only paused, not reset.
                                stopTimer();
                                stopVideo();
                            }

                        } else { //Face Is Not In Position
                            // During active liveness, a face leaving the box after the initial
                            // detection ends the attempt. Trait detection stops, the timer is
                            // cancelled and the retry dialog opens once, guarded by
                            // activeLivenessStopped. Before the initial detection nothing happens.
                            if (!isActiveLivenessConfirmed) {
                                if (initialFaceDetected) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvInstruction.setText(R.string.prompt_keep_position);
                                            tvTips.setText("");
                                            ivIdScanOverlay.setImageResource(R.drawable.id_scan_grey);
                                        }
                                    });
                                    if (!activeLivenessStopped) {
                                        activeLivenessStopped = true;
                                        livenessCountDown.cancel();
                                        retryDetection("Face not detected, please try again");
                                    }
                                }
                            } else {
                                // In the passive flow, a misplaced face resets counting and stops
                                // the timer and recording.
                                handleFacePositionFailure(position);
                            }
                        }
                    }

                } catch (Exception ex) { //Handling Exception
                    // Any failure in detection or analysis abandons the current recording attempt,
                    // the same way a camera error does.
                    runOnUiThread(() -> {
                        rlRecord.setVisibility(View.INVISIBLE);
                    });
                    stopTimer();
                    stopVideo();
                    reset();
                }

                // Logs the milliseconds since the previous analysed frame.
                long curr2 = System.nanoTime();
                Log.d(TAG, "System Time: " + (curr2 - curr) / 1000000);
                curr = System.nanoTime();

                mProcessingImage = false;
            }
        };
    }



    /**
     * Handles one trait report. Trait 0 registers the initial face and shows the first tip; any
     * other trait counts only if it equals the next expected entry. Example with currentTraitList
     * [3, 1]: a report of 1 is ignored, 3 is added, and after the one-second cooldown 1 is added
     * and liveness is confirmed.
     */
    private void analyzeTrait(Bitmap finalFaceBitmap, int rotation, int trait) {
        // Reports are ignored once confirmed, which also keeps the currentTraitList lookup below
        // within range, and during the cooldown.
        if (isActiveLivenessConfirmed || isCooldown) {
            return;
        }

        String traitName = ActiveLivenessDetector.getTraitName(trait);

        // Trait 0: initial face detection
        if (trait == 0) {
            runOnUiThread(() -> {
                tvInstruction.setText("");
                ivIdScanOverlay.setImageResource(R.drawable.id_scan_orange);
            });
            // Only the first trait 0 starts the challenge; later ones only refresh the instruction
            // and overlay.
            if (!initialFaceDetected) {
                updateTraitTips();
                initialFaceDetected = true;

                // Start cool down period
                isCooldown = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    isCooldown = false;
                }, 1000);

            }

        } else {
            // Not first, that means move to next trait
            // Check if the detected trait is the current trait index from current trait list
            if (trait > 0 && trait == currentTraitList.get(detectedTraitList.size())) {
                Log.i(TAG, "Added " + traitName + " into detectedTraitList");
                detectedTraitList.add(trait);

                // Start cool down period
                isCooldown = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    isCooldown = false;
                }, 1000);

                // All expected traits are matched. Clearing initialFaceDetected takes frameAnalyze
                // out of its active-liveness shortcuts, and transitionToPassive holds frame
                // decisions until the delayed upload starts.
                if (detectedTraitList.size() == currentTraitList.size()) {
                    isActiveLivenessConfirmed = true;
                    initialFaceDetected = false;
                    transitionToPassive = true;
                    // stopTimer cancels the passive countdown, not livenessCountDown; when that
                    // one finishes, it skips the retry because confirmation is set.
                    stopTimer();
                    progressBar.setVisibility(View.GONE);
                    runOnUiThread(() -> {
                        fadeText(tvTips, getString(R.string.action_passed));
                        // Start cool down period
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // After one second, mFinishRecord stops frame analysis and the
                            // active-liveness frames are converted and uploaded.
                            transitionToPassive = false;
                            mFinishRecord = true;
                            startUploadActiveLivenessVideo();

                        }, 1000);

                    });

                } else {
                    updateTraitTips();
                }
            }
        }
    }

    /**
     * Classifies the largest detected face against two guide boxes scaled to the camera view, and
     * records head pose in isFrontalFace and facePosition. A face must fit inside the big box
     * while covering the small box to count as IN_POSITION. Partial cases become NOT_IN_CENTER,
     * TOO_LARGE or TOO_SMALL. It also counts frontal frames and, in debug mode, draws the boxes.
     */
    private Position frameAnalyze(List<Face> faceList, InputImage inputImage) {
        Position position = Position.NONE;
        if (!isActiveLivenessConfirmed && initialFaceDetected) {
            int currentTrait = currentTraitList.get(detectedTraitList.size());
            // While head-movement trait 4 is expected, every frame counts as in position, even
            // with no face, so the head turn is not rejected by the box or pose checks.
            // isFrontalFace and facePosition keep their last values.
            if (currentTrait == 4) {
                position = Position.IN_POSITION;

                return position;
            }
        }

        // No face gives NONE and leaves frameCounter and pose unchanged.
        if (faceList.size() <= 0) {
            return position;
        }

        // The longer side is treated as height, so the boxes assume a portrait layout.
        int height = Math.max(mCameraView.getHeight(), mCameraView.getWidth());
        int width = Math.min(mCameraView.getHeight(), mCameraView.getWidth());

        float viewSizeRatio = (float) height / width;
        if (mDebug) {
            Log.d(TAG, "CAMERA VIEW HEIGHT: " + height);
            Log.d(TAG, "CAMERA VIEW WIDTH: " + width);
            Log.d(TAG, "CAMERA VIEW RATIO: " + viewSizeRatio);
        }

        this.viewHeight = height;
        this.viewWidth = width;

        // Taller screens get a shorter small box. Example for a 1080x1920 view at ratio 1.78: the
        // big box is (50, 240, 1030, 1800) and the small box (270, 720, 810, 1320). At ratio 2 or
        // more, the small box spans 7/16 to 10/16 of the height.
        int topRatio = viewSizeRatio < 2 ? 6 : 7;
        int bottomRatio = viewSizeRatio < 2 ? 11 : 10;
        if (mDebug) {
            Log.d(TAG, "Top ratio " + topRatio);
            Log.d(TAG, "Bottom ratio " + bottomRatio);
        }

        //frame from screen
        Rect bigRect = new Rect(50, height * 2 / 16, width - 50, height * 15 / 16);

        //ML kit rect
        Rect smallRect = new Rect(width * 4 / 16, topRatio * height / 16, width * 12 / 16, bottomRatio * height / 16);

        // The face with the widest bounding box is used; on ties the earlier one stays.
        Face face = null;
        for (Face f : faceList) {
            if (face == null) {
                face = f;
            }
            if (f.getBoundingBox().width() > face.getBoundingBox().width()) {
                face = f;
            }
        }

        //region Checking turn head
        if (face.getHeadEulerAngleX() > -10 && face.getHeadEulerAngleX() < 20
                && face.getHeadEulerAngleY() >= -12.5 && face.getHeadEulerAngleY() <= 12.5
                && face.getHeadEulerAngleZ() >= -7.5 && face.getHeadEulerAngleZ() <= 7.5) {

            // Frontal means pitch X strictly between -10 and 20, yaw Y within ±12.5 and roll Z
            // within ±7.5 degrees.
            isFrontalFace = true;
            facePosition = FacePosition.NORMAL;

            if (!isBlinkAndSmile && face.getSmilingProbability() > SMILE_PROB && face.getLeftEyeOpenProbability() < EYE_BLINK_PROB && face.getRightEyeOpenProbability() < EYE_BLINK_PROB) {
                isBlinkAndSmile = true;
                stopVideo();
            }

            if (isBlinkAndSmile) {
                frameCounter += 1;
            }
        } else {
            // Pitch is checked before yaw, so a face both tilted down and turned left reports
            // DOWNWARD. When only roll Z is out of range, none of these match and facePosition
            // keeps its previous value.
            if (face.getHeadEulerAngleX() <= -10) {
                facePosition = FacePosition.DOWNWARD;
            } else if (face.getHeadEulerAngleX() >= 20) {
                facePosition = FacePosition.UPWARD;
            } else if (face.getHeadEulerAngleY() < -12.5) {
                facePosition = FacePosition.LEFT;
            } else if (face.getHeadEulerAngleY() > 12.5) {
                facePosition = FacePosition.RIGHT;
            }

            // Any non-frontal frame restarts the frontal-frame count.
            frameCounter = 0;
            isFrontalFace = false;
        }

        //endregion
        Log.d(TAG, "Frame counter : " + String.valueOf(frameCounter));

        // The overlay bitmap is sized to the view so the debug boxes line up with the preview.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The face box is moved into mirrored view coordinates and rebuilt around its centre, so
        // its size is scaled as well.
        float y = translateY(face.getBoundingBox().centerY());
        float x = translateX(face.getBoundingBox().centerX());
        float halfWidth = scaleX(face.getBoundingBox().width() / 2.0f);
        float halfHeight = scaleY(face.getBoundingBox().height() / 2.0f);
        Rect faceRect = new Rect((int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight));

        // withinBox means the face lies inside the big box. overlap means the small box lies
        // inside the face, so the face is large enough and covers the centre. biggerRect gives 0,
        // 1 or 2 for how many dimensions of the face exceed each box.
        boolean withinBox = withinRect(faceRect, bigRect);
        boolean overlap = withinRect(smallRect, faceRect);
        int biggerBoxOne = biggerRect(faceRect, bigRect);
        int biggerBoxTwo = biggerRect(faceRect, smallRect);

        // After the initial face, only the big box is enforced, so head movements during traits do
        // not fail the small-box test.
        if (!isActiveLivenessConfirmed && initialFaceDetected) {
            overlap = true;
        }

        if (mDebug) {
            Log.d(TAG, "BIG BOX's RECT: " + bigRect.top + " " + bigRect.bottom + " " + bigRect.left + " " + bigRect.right);
            Log.d(TAG, "FACE's RECT: " + faceRect.top + " " + faceRect.bottom + " " + faceRect.left + " " + faceRect.right);
            Log.d(TAG, "SMALL BOX's RECT: " + smallRect.top + " " + smallRect.bottom + " " + smallRect.left + " " + smallRect.right);
            Log.d(TAG, "WITHIN BIG BOX ? " + (withinBox ? "YES" : "NO"));
            Log.d(TAG, "WITHIN SMALL BOX ? " + (overlap ? "YES" : "NO"));
            Log.d(TAG, "SKIP SMALL BOX CHECKING ? " + (!isActiveLivenessConfirmed && initialFaceDetected));
        }


        if (withinBox && overlap) {
            position = Position.IN_POSITION;
        } else if (!withinBox && !overlap) {
            position = Position.NOT_IN_POSITION;
            frameCounter = 0;
        } else if (withinBox || overlap) {
            if (mDebug) {
                Log.d(TAG, "BIG BOX INDICATOR : " + biggerBoxOne);
                Log.d(TAG, "SMALL BOX INDICATOR : " + biggerBoxTwo);
            }

            if (biggerBoxOne == 0 && biggerBoxTwo == 2) { // The face size fits but it is off-centre
                if (!withinBox) {
                    overlapRect(faceRect, bigRect);
                } else {
                    overlapRect(smallRect, faceRect);
                }
                position = Position.NOT_IN_CENTER;
            } else if (biggerBoxOne == 2 || biggerBoxOne == 1) { // The face is too large
                position = Position.TOO_LARGE;
            } else {
                if (biggerBoxTwo == 0 || biggerBoxTwo == 1) { // The face is too small
                    position = Position.TOO_SMALL;
                }
            }
            // Any partial result restarts the frontal-frame count.
            frameCounter = 0;
        }

        if (mDebug) {
            // This extra red rectangle is only drawn; it takes no part in the decision.
            Rect boundingBoxRect = new Rect(50, height * 3 / 16, width - 50, height * 13 / 16);

            canvas.drawRect(faceRect, position == Position.IN_POSITION ? GREEN_PAINT : BLUE_PAINT);
            canvas.drawRect(bigRect, RED_PAINT);
            canvas.drawRect(boundingBoxRect, RED_PAINT);
            canvas.drawRect(smallRect, RED_PAINT);

            mActivity.runOnUiThread(() -> cameraOverlay.setImageBitmap(bitmap));
        }


        return position;
    }

    /**
     * Clamps the rectangle to the bitmap before cropping. A rectangle wholly outside the bitmap
     * leaves a zero or negative size, which Bitmap.createBitmap rejects with an exception.
     */
    public InputImage cropInputImage(Bitmap bitmap, int rotation, Rect rect) {
        Rect actualRect = new Rect(
                Math.max(0, rect.left),
                Math.max(0, rect.top),
                Math.min(bitmap.getWidth(), rect.right),
                Math.min(bitmap.getHeight(), rect.bottom)
        );
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, actualRect.left, actualRect.top,
                actualRect.width(), actualRect.height());

        return InputImage.fromBitmap(croppedBitmap, rotation);

    }

    /**
     * Mirrors the rectangle across x equal to width and keeps top and bottom. Example: width 540
     * maps left 100 and right 200 to 880 and 980.
     */
    private Rect flipHorizontal(Rect rect, int width) {
        return new Rect(width * 2 - rect.right, rect.top, width * 2 - rect.left, rect.bottom);
    }

    /**
     * Narrows each side by half the width times (ratio - 1) and scales top and bottom by ratio.
     * Integer division halves the width before the float multiply. Example: left 100, right 300
     * and ratio 1.2 give an offset of 20, so 120 to 280.
     */
    private Rect throughRatio(Rect rect, float ratio) {
        int offset = (int) ((rect.right - rect.left) / 2 * (ratio - 1.0f));
        return new Rect(rect.left + offset, (int) (rect.top * ratio), rect.right - offset, (int) (rect.bottom * ratio));
    }

    /**
     * frameAnalyze returns NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL or
     * NOT_IN_CENTER.
     */
    private enum Position {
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

    /**
     * Head orientation set by frameAnalyze and turned into a prompt by showFaceOrientationMessage.
     */
    private enum FacePosition {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT
    }

    /**
     * Shows the prompt for a failed placement and reports whether the placement is acceptable.
     * IN_POSITION and NOT_IN_CENTER fall to the default and return true without changing the text.
     */
    private boolean checkFacePosition(Position position) {
        switch (position) {
            case NONE:
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_keep_position));
                return false;
            case NOT_IN_POSITION:
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_keep_position));
                return false;
            case TOO_LARGE:
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_move_far_away));
                return false;
            case TOO_SMALL:
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_move_closer));
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Used in the passive flow for a misplaced face. It clears counting and collected bitmaps,
     * shows the matching prompt, greys the overlay, and stops the timer and any recording.
     * NOT_IN_CENTER lands in the default case and only logs before the same cleanup.
     */
    private void handleFacePositionFailure(Position position) {
        frameCounter = 0;
        faceList.clear();

        switch (position) {
            case NONE:
                Log.d(TAG,"Face Outside" + "- no face");
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_keep_position));
                break;
            case NOT_IN_POSITION:
                Log.d(TAG,"Face Outside" + "- both fail");
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_keep_position));
                break;
            case TOO_LARGE:
                Log.d(TAG,"Face Outside" + "- big box fail");
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_move_far_away));
                break;
            case TOO_SMALL:
                Log.d(TAG,"Face Outside" + "- small box fail");
                runOnUiThread(() -> tvInstruction.setText(R.string.prompt_move_closer));
                break;
            default:
                Log.d(TAG,"Face Outside" + "- default case ");
                break;
        }

        runOnUiThread(() -> {
            rlRecord.setVisibility(View.INVISIBLE);
            ivIdScanOverlay.setImageResource(R.drawable.id_scan_grey);
        });
        stopTimer();
        stopVideo();
    }

    /**
     * NORMAL keeps the default instruction. The prompt is shown with the record indicator hidden
     * and the overlay greyed.
     */
    private void showFaceOrientationMessage(FacePosition position) {
        String instruction = getString(R.string.prompt_default_instruction);

        switch (position) {
            case DOWNWARD:
                instruction = getString(R.string.prompt_facing_down);
                break;
            case UPWARD:
                instruction = getString(R.string.prompt_facing_up);
                break;
            case LEFT:
                instruction = getString(R.string.prompt_facing_left);
                break;
            case RIGHT:
                instruction = getString(R.string.prompt_facing_right);
                break;
        }

        String finalInstruction = instruction;
        runOnUiThread(() -> {
            tvInstruction.setText(finalInstruction);
            rlRecord.setVisibility(View.INVISIBLE);
            ivIdScanOverlay.setImageResource(R.drawable.id_scan_grey);
        });
    }

    /**
     * Reports which edge of rect2 lies strictly inside rect1's span on its axis. Edges are tested
     * left, right, top, then bottom, returning 4, 6, 8 or 2 for the first hit, or 0 when none
     * does. Example: rect1 spanning x 0 to 100 and rect2 with left at 50 gives 4.
     */
    private int overlapRect(Rect rect1, Rect rect2) {
        if (rect2.left > rect1.left && rect2.left < rect1.right) {
            return 4;  // left
        } else if (rect2.right > rect1.left && rect2.right < rect1.right) {
            return 6;  // right
        } else if (rect2.top > rect1.top && rect2.top < rect1.bottom) {
            return 8;  // top
        } else if (rect2.bottom > rect1.top && rect2.bottom < rect1.bottom) {
            return 2;  // bottom
        }

        return 0;
    }

    /**
     * True when rect1 lies inside rect2; touching edges are allowed.
     */
    private boolean withinRect(Rect rect1, Rect rect2) {
        return (rect2.top <= rect1.top && rect2.left <= rect1.left && rect2.right >= rect1.right && rect2.bottom >= rect1.bottom);
    }

    /**
     * Compares sizes only, not positions. Example: rect1 200x300 against rect2 250x250 is taller
     * but not wider, so the result is 1.
     */
    private int biggerRect(Rect rect1, Rect rect2) {
        // Calculate heights
        boolean verticalCheck = ((rect1.bottom - rect1.top) > (rect2.bottom - rect2.top));

        // Calculate widths
        boolean horizontalCheck = ((rect1.right - rect1.left) > (rect2.right - rect2.left));

        // Determine which is bigger
        if (!verticalCheck && !horizontalCheck) {
            return 0; // First rectangle is smaller or equal in both dimensions
        } else if (verticalCheck && horizontalCheck) {
            return 2; // First rectangle is larger in both dimensions
        } else {
            // First rectangle is larger in either the vertical or horizontal dimension
            return 1;
        }

    }

    /**
     * Must run on the UI thread. The view becomes visible at zero alpha and fades in over 300 ms.
     */
    private void fadeText(TextView tv, String text) {
        tv.setAlpha(0f);
        tv.setVisibility(View.VISIBLE);
        tv.setText(text);
        tv.animate().alpha(1f).setDuration(300).setListener(null);
    }

    /**
     * Shows a generic start prompt, then half a second later the prompt for the trait at index
     * detectedTraitList.size(). The index is read again when the delay ends, so it reflects any
     * trait matched meanwhile.
     */
    private void updateTraitTips() {
        Log.i(TAG, "Set text to " + ActiveLivenessDetector.getTraitName(currentTraitList.get(detectedTraitList.size())));
        tvTips.setText(R.string.action_started);

        runOnUiThread(() -> {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                int trait = currentTraitList.get(detectedTraitList.size());
                switch (trait) {
                    case 1:
                        fadeText(tvTips, getString(R.string.action_eye_close_long));
                        break;

                    case 2:
                        fadeText(tvTips, getString(R.string.action_eye_open_long));
                        break;

                    case 3:
                        fadeText(tvTips, getString(R.string.action_eye_close_short));
                        break;

                    case 4:
                        fadeText(tvTips, getString(R.string.action_head_move_long));
                        break;

                    case 5:
                        fadeText(tvTips, getString(R.string.action_face_straight));
                        break;
                    default:
                        tvTips.setText("");
                        break;
                }
            }, 500);
        });
    }

    /**
     * Maps 0, 90, 180 and 270 degrees to 0 through 3; any other value maps to 0.
     */
    private int getMLRotation(int rotation) {
        switch (rotation) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }

        return 0;
    }

    /**
     * Draws traitCombinationCount distinct traits in random order and replaces currentTraitList
     * with a new list. Example: a shuffle of [3, 1, 5, 2, 4] with a count of 2 gives [3, 1], so
     * trait 3 must come before trait 1.
     */
    private void generateTraitList() {
        currentTraitList.clear();
        List<Integer> allTraitList = new ArrayList<>();
        for (int trait : ALL_TRAITS) {
            allTraitList.add(trait);
        }

        Collections.shuffle(allTraitList);
        currentTraitList = new ArrayList<>(allTraitList.subList(0, Math.min(traitCombinationCount, allTraitList.size())));
    }
}
