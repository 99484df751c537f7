/*
 * Runs a camera-driven face liveness check and face-video upload on the HMS ML face analyzer, fed
 * by CameraView preview frames. Each frame becomes an MLFrame and a Bitmap, the analyzer finds
 * faces, and frameAnalyze grades the widest face by head angles and by how its scaled box sits
 * against two guide rectangles. With active liveness the frame processor feeds
 * ActiveLivenessChecker, and analyzeTrait matches the reported gestures against a shuffled
 * challenge under a timed countdown with retry dialogs. Otherwise a short countdown records a
 * video snapshot and collects frames. The collected frames are then encoded into a video, uploaded
 * through Assets.ekycService, and the response is returned as JSON. The camera frame thread,
 * main-thread handlers, timers and upload callbacks all read and write the same boolean flags.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.huawei.hmf.tasks.Tasks;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.ColorResources;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.faceliveness.activeliveness.ActiveLivenessChecker;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.ExtractionCallback;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;
import com.obrarel.ekyc110.helper.FileHelper;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110.root.BaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FaceLivenessMatchingHMS extends BaseActivity {
    /**
     * Built once in initFaceDetector and reused for every frame the processor analyzes.
     */
    com.huawei.hms.mlsdk.face.MLFaceAnalyzer analyzer;
    boolean mDebug = false;
    /**
     * Set while a frame is being analyzed so that frames arriving meanwhile are dropped; every
     * exit path of the frame processor must clear it, or analysis stops for good.
     */
    boolean mProcessingImage = false;
    boolean mRecordingVideo = false;
    boolean mFinishCount = false;
    /**
     * Once true, the frame processor ignores every frame; only reset() clears it again.
     */
    boolean mFinishRecord = false;
    final int maxCount = 3;
    int count = 3;
    final int maxBuffer = 3;
    int countBuffer = 3;
    /**
     * Timestamp of the previous frame, used only to log how many milliseconds each frame took.
     */
    long curr = System.nanoTime();
    final Paint RED_PAINT = new Paint();
    final Paint BLUE_PAINT = new Paint();
    final Paint GREEN_PAINT = new Paint();
    final Paint YELLOW_PAINT = new Paint();
    /**
     * frameWidth and frameHeight hold the frame size with its axes swapped, while viewWidth and
     * viewHeight are refreshed by frameAnalyze; scaleX and scaleY divide the one by the other.
     */
    int frameWidth = 0, frameHeight = 0, viewWidth = 0, viewHeight = 0;
    float xScale = 1, yScale = 1;
    private static final int PERMISSION_TAG = 10;
    private static final int WARM_UP_FRAME_THRESHOLD = 10;
    private final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    private String cameraFacing = "FRONT"; // Default camera
    /**
     * Count of frontal, well-placed frames that ends passive recording early, before the countdown
     * runs out.
     */
    private int maxFrame = 60;
    /**
     * Incremented by frameAnalyze for each frontal face and set back to zero whenever the face
     * turns away or leaves the guide boxes.
     */
    private int frameCounter = 0;
    CountDownTimer myCountDown;
    CameraView mCameraView;
    RelativeLayout rlRecord;
    ImageView ivIdScanOverlay;
    Button btnCapture;
    TextView tvInstruction;
    private FileHelper fileHelper = new FileHelper();
    List<Bitmap> faceMlList = new ArrayList<>();
    ImageView cameraOverlay;
    private FacePosition facePosition = FacePosition.NORMAL;
    /**
     * A face counts as blinking when both eye-openness values fall below this and as smiling when
     * the smile probability rises above SMILE_PROB.
     */
    private final Float EYE_BLINK_PROB = 0.4f;
    private final Float SMILE_PROB = 0.3f;
    private boolean isFrontalFace;
    /**
     * Forced to true in onCreate, so frames count toward frameCounter from the start and the
     * blink-and-smile gate in frameAnalyze is passed over.
     */
    private boolean isBlinkAndSmile = false;
    TextView tvTips;
    VideoResult mVideoResult;
    /**
     * matchingResult holds the raw server response and videoMatchingResult the same JSON with a
     * videoPath property added; finishFaceVideoUpload combines them.
     */
    String matchingResult, videoMatchingResult, livenessResult;
    boolean activateActiveLiveness, isExportFace;
    private boolean isCountDownEnd = false;
    private boolean isRecordingCountdown = false;
    ProgressBar progressBar;
    List<Bitmap> middleFrameBitmapList = new ArrayList<>();
    /**
     * isExtractFace gates encoding the collected frames into a video, and uploadFaceImage chooses
     * between image upload and video upload in onFinishRecord.
     */
    private boolean isExtractFace = true;
    private boolean uploadFaceImage = false;
    private boolean extractionFlag = false;
    /**
     * Frames gathered during passive recording, with their rotation, for encoding into the
     * uploaded video.
     */
    private List<FrameData> selfieFaceList = new ArrayList<>();
    private FaceVideoExtraction faceVideoExtraction = new FaceVideoExtraction();

    //new liveness
    private int livenessDuration = 20;
    CountDownTimer livenessCountDown;
    /**
     * Number of distinct traits drawn from ALL_TRAITS for each attempt, so each challenge asks for
     * two gestures.
     */
    private int traitCombinationCount = 2;
    /**
     * currentRetry counts dismissed retry dialogs; when it reaches maxRetries the activity
     * finishes with an error.
     */
    private int maxRetries = 3;
    private int currentRetry = 0;
    private List<Integer> excludeTraitList = new ArrayList<>();
    /**
     * currentTraitList is the ordered challenge for this attempt, and detectedTraitList is the
     * prefix matched so far; its size is the index of the next expected trait.
     */
    private List<Integer> currentTraitList = new ArrayList<>();
    private List<Integer> detectedTraitList = new ArrayList<>();
    private final static int[] ALL_TRAITS={1,2,3,4,5};
    private ActiveLivenessChecker livenessDetection;
    /**
     * Starts as the inverse of the ACTIVATE_ACTIVE_LIVENESS extra, so without active liveness the
     * frame processor goes straight to the passive recording branch.
     */
    private boolean isActiveLivenessConfirmed = false;
    /**
     * Becomes true once ActiveLivenessChecker reports code 0 for the first time; until then trait
     * codes still count, but lost-face handling and the delayed frame capture are skipped.
     */
    private boolean initialFaceDetected = false;

    FrameData initialFaceImage = null;
    FrameData trait1FaceImage = null;
    FrameData trait2FaceImage = null;
    /**
     * Set when the liveness timer expires or the face is lost too often; it halts trait detection
     * until the retry dialog is accepted.
     */
    boolean activeLivenessStopped = false;
    /**
     * While true, analyzeTrait ignores results, giving a short pause after each accepted
     * detection.
     */
    private boolean isCooldown = false;
    /**
     * True during the one-second gap between confirming all traits and starting the upload; the
     * frame processor skips all work in that gap.
     */
    boolean transitionToPassive = false;
    private int warmUpFrameCount = 0;
    /**
     * After onCreate this is true only when active liveness is on, in which case a confirmed
     * challenge uploads straight away instead of recording a passive video.
     */
    private boolean skipPassiveLiveness = true;
    /**
     * Frames captured during the active challenge; startUploadActiveLivenessVideo trims them to
     * three before encoding.
     */
    private List<FrameData> activeLivenessFaceList = new ArrayList<>();
    /**
     * Set when frameCounter reaches maxFrame, so that myCountDown's onFinish does nothing once
     * recording has already been stopped.
     */
    private boolean isCountdownFinishedAndSuccessRecord = false;
    List<Bitmap> faceList = new ArrayList<>();
    private int outOfFrameCount = 0, outOfFrameMaxCount = 5;
    private boolean isFaceChecking = true;
    /**
     * Counts frames during the challenge with the face out of position; it is cleared only in
     * retryDetection, so misses build up over an attempt.
     */
    private int faceUndetectedMaxCount = 2;
    private int faceUndetectedCount = 0;
    /**
     * Marks that the challenge is on hold because the face turned away; tips are hidden while it
     * is set and shown again when it clears.
     */
    private boolean activeLivenessPaused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById can resolve any of the views used below.
        super.onCreate(savedInstanceState);
        setContentView(DrawableResources.g);
        mView = findViewById(IdResources.M);

        if (!Assets.ekycService.isSessionValid())
            finishWithError("Invalid session");

        Intent intent = getIntent();
        isExportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        isFaceChecking = getIntent().getBooleanExtra("FACE_CHECKING", true);
        isBlinkAndSmile = true;
        // Without active liveness there is nothing to confirm, so the flag starts true and the
        // passive branch runs from the first in-position frame.
        isActiveLivenessConfirmed = !activateActiveLiveness;
        skipPassiveLiveness = activateActiveLiveness && skipPassiveLiveness;

        // The four setup calls run in this order in both places: setupView must come before
        // setupTimer, because the liveness timer starts at once and its ticks update progressBar.
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
            setupCamera();
            setupView();
            setupTimer();
            setupPaints();
        } else {
            // If permission is missing, setup waits for onRequestPermissionsResult, which repeats
            // the same calls.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and cancels both timers so that no tick or finish callback runs
        // against a destroyed activity.
        if (mCameraView != null)
            mCameraView.destroy();
        if (myCountDown != null) myCountDown.cancel();
        if (livenessCountDown != null) livenessCountDown.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing on pause and opening on resume keeps the camera held only while the activity is
        // in the foreground.
        if (mCameraView != null) mCameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraView != null) mCameraView.open();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_TAG) {
            try {
                // Any exception thrown during setup is turned into an error finish instead of
                // leaving a half-built screen.
                if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
                    setupCamera();
                    setupView();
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

    void setupCamera() {
        // The challenge checker and a random trait list are prepared only when active liveness is
        // still to be confirmed.
        if (!isActiveLivenessConfirmed) {
            livenessDetection = new ActiveLivenessChecker();
            livenessDetection.configure(false);

            generateTraitList();
        }

        mCameraView = findViewById(IdResources.g);
        mCameraView.setLifecycleOwner(this);
        mCameraView.setFacing(decideCameraFacing(cameraFacing));
        mCameraView.setMode(Mode.PICTURE);
        // The frame processor does all detection; setupView runs after this, but the views are
        // only used once frames arrive.
        mCameraView.addFrameProcessor(getFrameProcessor());
        mCameraView.setAudio(Audio.OFF);

        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);

                // isCountDownEnd separates a finished recording (countdown ended or maxFrame
                // reached) from a stop caused by the face moving away, which only resets the
                // state.
                if (isCountDownEnd) { // count down timer or max frame
                    // Removing the processors stops any further analysis while the video is
                    // processed and uploaded.
                    mCameraView.clearFrameProcessors();
                    mVideoResult = result;
                    frameCounter = 0; // reset more-frame protection
                    mFinishRecord = true;
                    // mFinishRecord is set first because onFinishRecord does nothing unless it is
                    // true.
                    onFinishRecord(result);
                } else { // user aborted process
                    reset();
                }
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                runOnUiThread(() -> rlRecord.setVisibility(View.VISIBLE));
            }

            @Override
            public void onPictureTaken(PictureResult result) {
            }

            @Override
            public void onCameraError(CameraException exception) {
                // On any camera error the recording UI is hidden, the countdown and video are
                // stopped, and the flags are cleared so that detection can restart.
                runOnUiThread(() -> rlRecord.setVisibility(View.INVISIBLE));
                stopTimer();
                stopVideo();
                reset();
            }
        });

        // The analyzer has to exist before the first frame reaches the processor, which calls it
        // without a null check.
        initFaceDetector();

    }

    /**
     * The numeric setting values are passed as they stand; the same analyzer instance is used for
     * every frame.
     */
    private void initFaceDetector() {
        // Configure the face analyzer settings and create the analyzer
        com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting options = new com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting.Factory()
                .setKeyPointType(1)
                .setFeatureType(1)
                .setFeatureType(132)
                .setShapeType(2)
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();

        analyzer = com.huawei.hms.mlsdk.MLAnalyzerFactory.getInstance().getFaceAnalyzer(options);
    }

    private FrameProcessor getFrameProcessor() {
        // Runs for each preview frame on CameraView's frame thread, which is why every UI change
        // below goes through runOnUiThread.
        return frame -> {

            if (mDebug) {
                Log.d(TAG, "FRAME HEIGHT:" + frame.getSize().getHeight());
                Log.d(TAG, "FRAME WIDTH: " + frame.getSize().getWidth());
            }

            //To check the Width & Height is swapped or not
            frameHeight = frame.getSize().getWidth();
            frameWidth = frame.getSize().getHeight();

            // Frames are dropped while one is still being analyzed or after recording has
            // finished.
            if (mProcessingImage || mFinishRecord) {
                return;
            }
            mProcessingImage = true;

            Bitmap bitmap;
            com.huawei.hms.mlsdk.common.MLFrame mlFrame;
            // Byte-array frames are wrapped as NV21 buffers, while Image frames are handed to the
            // analyzer directly; both paths also build a Bitmap that is stored for upload.
            if (frame.getDataClass() == byte[].class) {
                mlFrame = com.huawei.hms.mlsdk.common.MLFrame.fromByteBuffer(ByteBuffer.wrap((byte[]) frame.getData()),
                        new com.huawei.hms.mlsdk.common.MLFrame.Property.Creator()
                                .setFormatType(ImageFormat.NV21)
                                .setWidth(frame.getSize().getWidth())
                                .setHeight(frame.getSize().getHeight())
                                .setQuadrant(getMLRotation(frame.getRotationToUser()))
                                .create());
                // The rotation is turned into the analyzer's quadrant index by getMLRotation, for
                // example 270 degrees becomes 3.
                bitmap = fileHelper.convertFrameDataToBitmap(frame);
            } else if (frame.getDataClass() == Image.class) {
                Image image = (Image) frame.getData();
                mlFrame = com.huawei.hms.mlsdk.common.MLFrame.fromMediaImage(image, getMLRotation(frame.getRotationToUser()));
                bitmap = fileHelper.convertImageToBitMap(image);
            } else {
                mlFrame = null;
                bitmap = null;
            }

            try {
                // Tasks.await blocks this frame thread until the analysis finishes; any failure
                // lands in the catch block below, which stops recording and resets.
                List<com.huawei.hms.mlsdk.face.MLFace> list = Tasks.await(analyzer.asyncAnalyseFrame(mlFrame));
                Position result = frameAnalyze(list);

                // Posts a positioning hint for NONE, NOT_IN_POSITION, TOO_LARGE and TOO_SMALL and
                // returns false for them.
                boolean isInPosition = checkFacePosition(result);
                boolean isNormalPosition = facePosition.equals(FacePosition.NORMAL);
                int rotation = frame.getRotationToUser();
                int viewHeight = Math.max(mCameraView.getHeight(),mCameraView.getWidth());
                int viewWidth = Math.min(mCameraView.getHeight(),mCameraView.getWidth());
                // faceBitmap and rotation are captured by the delayed and callback lambdas below,
                // so each keeps this frame's values.
                Bitmap faceBitmap = bitmap;

                // Nothing happens once recording has finished or while the challenge is handing
                // over to the upload.
                if (!mFinishRecord && !transitionToPassive) {

                    //NEED TO MAKE SURE FACE IS IN FRONT POSITION
                    if (result == Position.IN_POSITION) {
                        if (isFrontalFace) {
                            if(!isActiveLivenessConfirmed){
                                if (!activeLivenessStopped) {
                                    if (isInPosition && isNormalPosition) {
                                        // The face has come back to a frontal, in-position state,
                                        // so the challenge resumes and its tip is shown again.
                                        if (activeLivenessPaused) {
                                            activeLivenessPaused = false;
                                            runOnUiThread(() -> tvTips.setVisibility(View.VISIBLE));
                                        }

                                        // After 1.5 s this frame is stored for the active liveness
                                        // video, but only if the initial face has been confirmed
                                        // by then; the list is trimmed by
                                        // fileHelper.keepThreeFrames.
                                        new Handler(Looper.getMainLooper()).postDelayed(()->{
                                            if (initialFaceDetected && isInPosition && isNormalPosition) {
                                                activeLivenessFaceList.add(new FrameData(faceBitmap, rotation));
                                                fileHelper.keepThreeFrames(activeLivenessFaceList);

                                            }
                                        }, 1500);

                                        if (activeLivenessPaused) {
                                            mProcessingImage = false;
                                            return;
                                        }

                                        // The checker reports a trait code for this frame, and
                                        // analyzeTrait decides whether it advances the challenge.
                                        livenessDetection.detect(mlFrame, detectedTrait -> {
                                            analyzeTrait(faceBitmap, rotation, detectedTrait);
                                        });
                                    } else {
                                        // Make sure Paused state is set only once
                                        if (!activeLivenessPaused) {
                                            // Pause is entered once, so the tip is hidden only on
                                            // the first bad frame and not on every frame after it.
                                            activeLivenessPaused = true;
                                            runOnUiThread(() -> tvTips.setVisibility(View.GONE));
                                        }
                                        // Show error message based on facePosition
                                        showFaceOrientationMessage(facePosition);

                                        // Each early return must clear mProcessingImage, or no
                                        // later frame would be analyzed.
                                        mProcessingImage = false;
                                        return;
                                    }
                                }
                            }else{
                                if (skipPassiveLiveness) {
                                    // Setting mFinishRecord first stops every later frame before
                                    // the upload thread starts.
                                    mFinishRecord = true;
                                    startUploadActiveLivenessVideo();
                                } else {
                                    // The three-second countdown starts once per recording
                                    // attempt; stopTimer or a countdown finish with no counted
                                    // frames lets it start again.
                                    if (!isRecordingCountdown) {
                                        isRecordingCountdown = true;
                                        myCountDown.start();
                                    }

                                    // START RECORDING
                                    if (!mRecordingVideo) {
                                        // takeVideo guards with mRecordingVideo, so the snapshot
                                        // and the UI change happen only when recording has not
                                        // started yet.
                                        takeVideo();
                                        runOnUiThread(() -> {
                                            tvInstruction.setText(StringResources.A);
                                            ivIdScanOverlay.setImageResource(ColorResources.h);
                                        });
                                    }

                                    // Add reference pic
                                    if (bitmap != null) {
                                        // Every frame processed while recording adds its bitmap,
                                        // with its rotation, to the list later encoded into the
                                        // video.
                                        if (uploadFaceImage) {
                                            faceList.add(bitmap);
                                        } else {
                                            selfieFaceList.add(new FrameData(bitmap, frame.getRotationToUser()));
                                        }
                                    }

                                    // With maxFrame at 60, the sixtieth counted frontal frame
                                    // stops the recording before the countdown ends;
                                    // isCountDownEnd makes onVideoTaken treat the stop as a
                                    // success.
                                    if (frameCounter >= maxFrame) {
                                        isCountdownFinishedAndSuccessRecord = true;
                                        myCountDown.cancel();
                                        faceList.clear();
                                        Log.d(TAG, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                        runOnUiThread(() -> rlRecord.setVisibility(View.INVISIBLE));
                                        mRecordingVideo = false;
                                        isCountDownEnd = true;
                                        stopVideo();
                                    }
                                }
                            }
                        } else {
                            // A face that is in the boxes but turned away pauses the challenge,
                            // hides the tip, shows the matching direction hint, and stops any
                            // passive countdown and video.
                            if (!activeLivenessPaused) {
                                activeLivenessPaused = true;
                                runOnUiThread(() -> tvTips.setVisibility(View.GONE));
                            }
                            // Show error message based on facePosition
                            showFaceOrientationMessage(facePosition);

                            stopTimer();
                            stopVideo();
                        }
                    } else {
                        // During the challenge, after the initial face, each out-of-position frame
                        // shows a hint and adds to faceUndetectedCount; with a maximum of 2, the
                        // third such frame stops the attempt and opens the retry dialog.
                        if(!isActiveLivenessConfirmed){
                            if(initialFaceDetected && !activeLivenessStopped){
                                if(faceUndetectedCount != faceUndetectedMaxCount){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvInstruction.setText(StringResources.E);
                                            tvTips.setText("");
                                            ivIdScanOverlay.setImageResource(ColorResources.g);
                                        }
                                    });

                                    faceUndetectedCount++;
                                }else{
                                    activeLivenessStopped = true;
                                    livenessCountDown.cancel();
                                    retryDetection("Face not detected, please try again");
                                }
                            }
                        }else{
                            // In passive mode a badly placed face clears the frame count and
                            // collected frames and stops the countdown and any recording.
                            handleFacePositionFailure(result);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure while analyzing the frame hides the recording UI, stops the
                // countdown and video, and clears the state.
                runOnUiThread(() -> rlRecord.setVisibility(View.INVISIBLE));
                stopTimer();
                stopVideo();
                reset();

            }
            long temp = System.nanoTime();
            Log.d(TAG, "System Time: " + (temp - curr) / 1000000);
            curr = System.nanoTime();
            // Cleared at the end of every frame that reached analysis, whatever branch it took.
            mProcessingImage = false;
        };
    }

    private void analyzeTrait(Bitmap bitmap, int rotation, int traitCode){
        // Results are ignored after the challenge is confirmed and during the short cooldowns that
        // follow each accepted detection.
        if(isActiveLivenessConfirmed || isCooldown){
            return;
        }

        String traitName = ActiveLivenessChecker.getTraitName(traitCode);
        // Code 0 is treated as the initial face confirmation; the first time it arrives it shows
        // the first trait tip and starts a 1.5 s cooldown before traits are accepted.
        if (traitCode == 0) {
            runOnUiThread(() -> {
                tvInstruction.setText("");
                ivIdScanOverlay.setImageResource(ColorResources.h);
            });
            if (!initialFaceDetected) {
                updateTraitTips();

                initialFaceDetected = true;
                isCooldown = true;

                // Short cooldown after the initial face is confirmed
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    isCooldown = false;
                }, 1500);

            }
        } else if (traitCode > 0) {
            Log.d(TAG, "Detected: " + traitName);

            // Only the next expected trait counts, so gestures given out of order are ignored;
            // with a challenge of [3, 1], a 1 is ignored until 3 has been matched.
            if (traitCode == currentTraitList.get(detectedTraitList.size())) {
                Log.i(TAG, "Added " + traitName + " into detectedTraitList");

                detectedTraitList.add(traitCode);

                // After an accepted trait, detection is ignored for one second before the next
                // trait can be accepted.
                isCooldown = true;

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    isCooldown = false;
                }, 1000);

                // With all traits matched, the challenge is confirmed, the timer and progress bar
                // are stopped, and transitionToPassive blocks frame processing until the upload
                // begins.
                if (detectedTraitList.size() == currentTraitList.size()) {
                    isActiveLivenessConfirmed = true;
                    initialFaceDetected = false;
                    transitionToPassive = true;
                    stopTimer();
                    progressBar.setVisibility(View.GONE);

                    runOnUiThread(() -> {
                        fadeText(tvTips, getString(StringResources.a));

                        // One second after the success text, frames are shut off with
                        // mFinishRecord and the captured frames are encoded and uploaded.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            transitionToPassive = false;
                            mFinishRecord = true;
                            startUploadActiveLivenessVideo();
                        }, 1000);
                    });
                } else {
                    // Shows the tip for the next trait, which is now at index
                    // detectedTraitList.size().
                    updateTraitTips();
                }
            }
        }
    }

    // Shows a hint and returns false when the face is missing or badly sized
    private boolean checkFacePosition(Position result) {
        Runnable message;
        switch (result) {
            case NONE:
                message = () -> tvInstruction.setText(StringResources.E);
                break;
            case NOT_IN_POSITION:
                message = () -> tvInstruction.setText(StringResources.E);
                break;
            case TOO_LARGE:
                message = () -> tvInstruction.setText(StringResources.u);
                break;
            case TOO_SMALL:
                message = () -> tvInstruction.setText(StringResources.v);
                break;
            // IN_POSITION, NOT_IN_CENTER and the remaining values post no hint and count as
            // acceptable.
            default:
                return true;
        }
        runOnUiThread(message);
        return false;
    }

    private void handleFacePositionFailure(Position result) {
        // Clearing the counter and the frame list means passive recording has to start again with
        // a correctly placed face.
        frameCounter = 0;
        faceList.clear();
        switch (result) {
            case NOT_IN_POSITION:
                Log.d(TAG, "Face Outside" + "- both fail");
                runOnUiThread(() -> tvInstruction.setText(StringResources.E));
                break;

            case TOO_SMALL:
                Log.d(TAG, "Face Outside" + "- small box fail");
                runOnUiThread(() -> tvInstruction.setText(StringResources.v));
                break;
            case TOO_LARGE:
                Log.d(TAG, "Face Outside" + "- big box fail");
                runOnUiThread(() -> tvInstruction.setText(StringResources.u));
                break;
            case NONE:
                Log.d(TAG, "Face Outside" + "- no face");
                runOnUiThread(() -> tvInstruction.setText(StringResources.E));
                break;
            default:
                Log.d(TAG, "Face Outside" + "- default case ");
                break;
        }
        runOnUiThread(() -> {
            rlRecord.setVisibility(View.INVISIBLE);
            ivIdScanOverlay.setImageResource(ColorResources.g);
        });

        // Stopping the video while isCountDownEnd is false makes onVideoTaken reset the state
        // rather than upload.
        stopTimer();
        stopVideo();

    }

    private void showFaceOrientationMessage(FacePosition position) {
        // StringResources.B is the fallback text, used for NORMAL and any other value that has no
        // case below.
        String message = getString(StringResources.B);
        switch (position) {
            case UPWARD:
                message = getString(StringResources.w);
                break;
            case DOWNWARD:
                message = getString(StringResources.H);
                break;
            case LEFT:
                message = getString(StringResources.x);
                break;
            case RIGHT:
                message = getString(StringResources.G);
                break;
        }
        String finalMessage = message;
        runOnUiThread(() -> {
            tvInstruction.setText(finalMessage);
            rlRecord.setVisibility(View.INVISIBLE);
            ivIdScanOverlay.setImageResource(ColorResources.g);
        });
    }

    private Position frameAnalyze(List<com.huawei.hms.mlsdk.face.MLFace> list) {
        // With an empty face list the result stays NONE and none of the state below changes.
        Position result = Position.NONE;
        if (list.size() > 0) {
            double topRatio, bottomRatio;
            int vHeight = 0, vWidth = 0;
            // Taking the larger side as height and the smaller as width gives portrait dimensions
            // whatever the view's orientation.
            vHeight = Math.max(mCameraView.getHeight(),mCameraView.getWidth());
            vWidth = Math.min(mCameraView.getHeight(),mCameraView.getWidth());
            float ratio = (float) vHeight / (float) vWidth;
            if (mDebug) {
                Log.d(TAG, "CAMERA VIEW HEIGHT: " + vHeight);
                Log.d(TAG, "CAMERA VIEW WIDTH: " + vWidth);
                Log.d(TAG, "CAMERA VIEW RATIO: " + ratio);
            }

            viewHeight = vHeight;
            viewWidth = vWidth;

            // Pick the box ratios based on the view's aspect ratio
            topRatio = ratio < 2.0f ? 6.5 : 8.5;
            bottomRatio = ratio < 2.0f ? 10.5 : 9.5;
            if (mDebug) {
                Log.d(TAG, "Top ratio " + topRatio);
                Log.d(TAG, "Bottom ratio " + bottomRatio);
            }

            //Setup Overlay Universal Size

            Rect intersectionFrame = new Rect(50, vHeight * 1 / 16, vWidth - 50, vHeight * 15 / 16);
            // With a 1080x2340 view the big frame is (50, 146, 1030, 2193) and the small frame is
            // (337, 1243, 742, 1389); the face must fit inside the big one and cover the small
            // one.
            Rect smallerFrame = new Rect(vWidth * 5 / 16, (int) (topRatio * vHeight / 16), vWidth * 11 / 16, (int) (bottomRatio * vHeight / 16));

            // A full-view bitmap is allocated on every analyzed frame but only drawn on and shown
            // when mDebug is set.
            Bitmap faceTemp = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(faceTemp);

            com.huawei.hms.mlsdk.face.MLFace largestMlFace = null;
            // Picks the face with the widest border; on a tie the earlier face in the list is
            // kept.
            for (com.huawei.hms.mlsdk.face.MLFace mlFace : list) {
                if (largestMlFace == null)
                    largestMlFace = mlFace;
                if (mlFace.getBorder().width() > largestMlFace.getBorder().width()) {
                    largestMlFace = mlFace;
                }
            }

            // Frontal means X strictly between -10 and 20 degrees, and Y within plus or minus 12.5
            // and Z within plus or minus 7.5 degrees, bounds included.
            if (largestMlFace.getRotationAngleX() > -10 && largestMlFace.getRotationAngleX() < 20
                    && largestMlFace.getRotationAngleY() >= -12.5 && largestMlFace.getRotationAngleY() <= 12.5
                    && largestMlFace.getRotationAngleZ() >= -7.5 && largestMlFace.getRotationAngleZ() <= 7.5) {
                // Frontal Face
                isFrontalFace = true;
                facePosition = FacePosition.NORMAL;

                // Blink and smile to start record
                if (!isBlinkAndSmile && largestMlFace.possibilityOfSmiling() > SMILE_PROB &&
                        largestMlFace.opennessOfLeftEye() < EYE_BLINK_PROB &&
                        largestMlFace.opennessOfRightEye() < EYE_BLINK_PROB) {
                    isBlinkAndSmile = true;
                    stopVideo();
                }

                // Each frontal frame adds one to frameCounter, which passive recording compares
                // with maxFrame.
                if (isBlinkAndSmile) {
                    frameCounter += 1;
                }

            } else {
                // Non Frontal Face
                if (largestMlFace.getRotationAngleX() <= -10) {
                    facePosition = FacePosition.UPWARD;
                } else if (largestMlFace.getRotationAngleX() >= 20) {
                    facePosition = FacePosition.DOWNWARD;
                } else if (largestMlFace.getRotationAngleY() < -12.5) {
                    facePosition = FacePosition.LEFT;
                } else if (largestMlFace.getRotationAngleY() > 12.5) {
                    facePosition = FacePosition.RIGHT;
                }
                frameCounter = 0;
                isFrontalFace = false;
            }

            Log.d(TAG, "Euler X : " + String.valueOf(largestMlFace.getRotationAngleX()));
            Log.d(TAG, "Euler Y : " + String.valueOf(largestMlFace.getRotationAngleY()));
            Log.d(TAG, "Euler Z : " + String.valueOf(largestMlFace.getRotationAngleZ()));
            Log.d(TAG, "Frame counter : " + String.valueOf(frameCounter));

            //Translating to our View
            float centerX = translateX(largestMlFace.getBorder().centerX());
            float centerY = translateY(largestMlFace.getBorder().centerY());
            float scaleRate = calculateFaceRectScale(largestMlFace);
            float width = scaleRate * scaleX(largestMlFace.getBorder().width() / 2f);
            float height = scaleRate * scaleY(largestMlFace.getBorder().height() / 2f);

            Rect faceBox = new Rect((int) (centerX - width), (int) (centerY - height), (int) (centerX + width), (int) (centerY + height));
            // insideBigRect means the face box lies within the big frame; insideSmallRect means
            // the small frame lies within the face box.
            boolean insideBigRect = withinRect(faceBox, intersectionFrame);
            boolean insideSmallRect = withinRect(smallerFrame, faceBox);
            int bigwhichbigger = biggerRect(faceBox, intersectionFrame);
            int smaller_whichbigger = biggerRect(faceBox, smallerFrame);

            // Once the challenge has its initial face, the small-box check is waived, so only the
            // big frame decides whether the face is in position.
            if(!isActiveLivenessConfirmed && initialFaceDetected){
                insideSmallRect = true;
            }

            if (mDebug) {
                Log.d(TAG, "BIG BOX's RECT: " + intersectionFrame.top + " " + intersectionFrame.bottom + " " + intersectionFrame.left + " " + intersectionFrame.right);
                Log.d(TAG, "FACE's RECT: " + faceBox.top + " " + faceBox.bottom + " " + faceBox.left + " " + faceBox.right);
                Log.d(TAG, "SMALL BOX's RECT: " + smallerFrame.top + " " + smallerFrame.bottom + " " + smallerFrame.left + " " + smallerFrame.right);
                Log.d(TAG, "WITHIN BIG BOX ? " + (insideBigRect ? "YES" : "NO"));
                Log.d(TAG, "WITHIN SMALL BOX ? " + (insideSmallRect ? "YES" : "NO"));
            }

            // Passing both checks gives IN_POSITION, passing one is diagnosed by size below, and
            // passing neither gives NOT_IN_POSITION.
            if (insideBigRect && insideSmallRect)
                result = Position.IN_POSITION;
            else if (insideBigRect || insideSmallRect) { // face not in center
                if (mDebug) {
                    Log.d(TAG, "BIG BOX INDICATOR : " + bigwhichbigger);
                    Log.d(TAG, "SMALL BOX INDICATOR : " + smaller_whichbigger);
                }
                // biggerRect returns 0 when the face is neither taller nor wider, 1 when it is one
                // of them and 2 when it is both; if no condition matches, the result stays NONE.
                if (bigwhichbigger == 0 && smaller_whichbigger == 2)
                    result = Position.NOT_IN_CENTER;
                else if (bigwhichbigger == 2 || bigwhichbigger == 1)
                    result = Position.TOO_LARGE;
                else if (smaller_whichbigger == 0 || smaller_whichbigger == 1) {
                    result = Position.TOO_SMALL;
                }

                // No outcome of this branch is IN_POSITION, so reaching it always clears the frame
                // count.
                if (result != Position.IN_POSITION)
                    frameCounter = 0; // reset if failed on either or both rectangle
            } else {
                result = Position.NOT_IN_POSITION;
                frameCounter = 0;
            }


            if (mDebug) {
                // The face box is drawn green when in position and blue otherwise, over both guide
                // frames in red.
                canvas.drawRect(faceBox, (result == Position.IN_POSITION) ? GREEN_PAINT : BLUE_PAINT);
                canvas.drawRect(intersectionFrame, RED_PAINT);
                canvas.drawRect(smallerFrame, RED_PAINT);
                mActivity.runOnUiThread(() ->
                        cameraOverlay.setImageBitmap(faceTemp)
                );

            }

        }

        Log.d(TAG, "Face detection flag: " + result);

        return result;
    }

    /**
     * Maps 0, 90, 180 and 270 degrees to quadrants 0 to 3; any other value falls back to 0.
     */
    private int getMLRotation(int frameRotation) {
        if (frameRotation == 0)
            return 0;
        if (frameRotation == 90)
            return 1;
        if (frameRotation == 180)
            return 2;
        if (frameRotation == 270)
            return 3;
        return 0;
    }

    private float calculateFaceRectScale(com.huawei.hms.mlsdk.face.MLFace largestMlFace) {
        float offsetFactor = 0.02f;
        float baseFaceSizeRatio = 0.08f;
        // The face's share of the frame area; a 200x200 border in a 480x640 frame gives 40000 /
        // 307200, about 0.13.
        float areaRatio = (float) (largestMlFace.getBorder().width() * largestMlFace.getBorder().height()) / (frameWidth * frameHeight);

        // Smaller faces are enlarged more: 0.13 gives 1 + 0.08 / 0.15, about 1.53, clamped to 1.5,
        // while a share of 0.29 gives about 1.26.
        float calculatedScale = 1 + (baseFaceSizeRatio / (areaRatio + offsetFactor));

        float maxScale = 1.5f;

        float minScale = 1.05f;

        return Math.max(minScale, Math.min(calculatedScale, maxScale));
    }

    void setupView() {
        tvInstruction = findViewById(IdResources.E);
        tvTips = findViewById(IdResources.I);
        rlRecord = findViewById(IdResources.z);
        ivIdScanOverlay = findViewById(IdResources.r);
        progressBar = findViewById(IdResources.v);
        cameraOverlay = findViewById(IdResources.h);
        // The first instruction is shown before any frame is analyzed.
        tvInstruction.setText(StringResources.E);
        // Progress bar is hidden by default
        progressBar.setVisibility(View.GONE);
    }

    void setupTimer() {
        // Twenty seconds become 20000 ms, used both as the timer length and as the divisor for
        // progress.
        long livenessMillisecond = livenessDuration * 1000;
        // Passive recording countdown of maxCount seconds, 3000 ms; its one-second ticks do
        // nothing.
        myCountDown = new CountDownTimer(maxCount * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Success count down at maxCount
                // Stop record

                if (isCountdownFinishedAndSuccessRecord)
                    return;

                // No counted frames means the face was lost during the countdown, so it is
                // re-armed; otherwise the recording stops as a success and onVideoTaken starts the
                // upload.
                if (frameCounter == 0) {
                    isRecordingCountdown = false; // reset countdown if abort during count down
                } else if (frameCounter > 0) {
                    isCountDownEnd = true; // on count down end successful
                    stopVideo();
                }
            }
        };

        if (activateActiveLiveness)
            livenessCountDown = new CountDownTimer(livenessMillisecond, 1000) {
                @Override
                public void onTick(long l) {
                    // Progress shows the remaining time; with 10000 ms left out of 20000 the bar
                    // is set to 50.
                    float remainingRatio = (float) l / livenessMillisecond;

                    runOnUiThread(() -> {
                        progressBar.setProgress((int) (remainingRatio * 100));
                    });
                }

                @Override
                public void onFinish() {
                    // Time is up: the challenge is halted, and the retry dialog opens unless the
                    // traits were already confirmed.
                    activeLivenessStopped = true;
                    ivIdScanOverlay.setImageResource(ColorResources.g);
                    if (!isActiveLivenessConfirmed)
                        retryDetection(getString(StringResources.h0));

                }
            };

        // The challenge clock starts as soon as setup finishes, before any face has been detected.
        if (activateActiveLiveness)
            livenessCountDown.start();
    }

    void setupPaints() {
        // All four paints draw outlines only and are used for the debug overlay in frameAnalyze.
        RED_PAINT.setAntiAlias(true);
        RED_PAINT.setColor(Color.RED);
        RED_PAINT.setStyle(Paint.Style.STROKE);
        RED_PAINT.setStrokeWidth(2);

        BLUE_PAINT.setAntiAlias(true);
        BLUE_PAINT.setColor(Color.BLUE);
        BLUE_PAINT.setStyle(Paint.Style.STROKE);
        BLUE_PAINT.setStrokeWidth(2);

        GREEN_PAINT.setAntiAlias(true);
        GREEN_PAINT.setColor(Color.GREEN);
        GREEN_PAINT.setStyle(Paint.Style.STROKE);
        GREEN_PAINT.setStrokeWidth(2);

        YELLOW_PAINT.setAntiAlias(true);
        YELLOW_PAINT.setColor(Color.YELLOW);
        YELLOW_PAINT.setStyle(Paint.Style.STROKE);
        YELLOW_PAINT.setStrokeWidth(4);
    }

    public float scaleX(float horizontal) {
        // Converts frame pixels to view pixels; with viewWidth 1080 and frameWidth 480 the factor
        // is 2.25.
        xScale = (float) viewWidth / frameWidth;
        return horizontal * xScale;
    }

    public float scaleY(float vertical) {
        yScale = (float) viewHeight / frameHeight;
        return vertical * yScale;
    }

    public float translateX(float x) {
        // Mirrors x across the view width, so a point at the frame's left edge maps to the view's
        // right edge.
        return viewWidth - scaleX(x);
    }

    public float translateY(float y) {
        return scaleY(y);
    }



    void takeVideo() {
        // mRecordingVideo keeps repeated calls from frames during recording from starting the
        // snapshot again.
        if (!mRecordingVideo) {
            mRecordingVideo = true;

            if (!mCameraView.isTakingVideo())
                mCameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"));
        }
    }

    void stopVideo() {
        // Stopping a running video makes CameraView call onVideoTaken, which either uploads or
        // resets depending on isCountDownEnd.
        if (mCameraView.isTakingVideo())
            mCameraView.stopVideo();
    }

    void reset() {
        // reset camera state (flag)
        mProcessingImage = false;
        mRecordingVideo = false;
        mFinishRecord = false;

        frameCounter = 0; // reset more-frame protection
        selfieFaceList.clear();

        runOnUiThread(() -> tvInstruction.setText(StringResources.E));
    }

    private boolean withinRect(Rect smaller, Rect bigger) {
        // True when the first rect lies fully inside the second, with shared edges counting as
        // inside.
        return bigger.top <= smaller.top && bigger.left <= smaller.left && bigger.right >= smaller.right && bigger.bottom >= smaller.bottom;
    }

    private int biggerRect(Rect frame, Rect intersectionRect) {
        // For a 400x500 face box against a 405x146 small frame, the face is taller but not wider,
        // so the result is 1.
        int which_is_bigger = 0;
        if (frame.bottom - frame.top > intersectionRect.bottom - intersectionRect.top)
            which_is_bigger = 1;
        if (frame.right - frame.left > intersectionRect.right - intersectionRect.left)
            which_is_bigger = 1;
        // Becomes 2 only when the face is both taller and wider than the reference rect.
        if (which_is_bigger == 1 && (frame.bottom - frame.top) > (intersectionRect.bottom - intersectionRect.top) && (frame.right - frame.left) > (intersectionRect.right - intersectionRect.left))
            which_is_bigger = 2;
        return which_is_bigger;
    }

    private void stopTimer() {
        // Cancelling the countdown and clearing isRecordingCountdown lets the next in-position
        // frame start the countdown again.
        myCountDown.cancel();
        faceMlList.clear();
        isRecordingCountdown = false;
    }

    public com.huawei.hms.mlsdk.common.MLFrame cropInputImage(com.huawei.hms.mlsdk.common.MLFrame image, int rotation, Rect faceRect) {
        // The face rect is clamped to the preview bitmap's bounds before cropping, and the crop is
        // wrapped in a new MLFrame.
        int newLeft = Math.max(0, faceRect.left);
        int newTop = Math.max(0, faceRect.top);
        int newRight = Math.min(image.getPreviewBitmap().getWidth(), faceRect.right);
        int newBottom = Math.min(image.getPreviewBitmap().getHeight(), faceRect.bottom);
        Rect modifiedRect = new Rect(newLeft, newTop, newRight, newBottom);

        Bitmap bitmap = image.getPreviewBitmap();
        bitmap = Bitmap.createBitmap(bitmap, modifiedRect.left, modifiedRect.top, modifiedRect.width(), modifiedRect.height());
        return new com.huawei.hms.mlsdk.common.MLFrame.Creator().setBitmap(bitmap).create();
    }

    private void onFinishRecord(VideoResult result) {
        // onVideoTaken sets mFinishRecord before calling here, so this guard passes for a finished
        // recording.
        if (mFinishRecord) {
            runOnUiThread(() -> {
                tvInstruction.setText(StringResources.i);
                rlRecord.setVisibility(View.INVISIBLE);
            });
            if (uploadFaceImage) {
                // The image branch picks three middle frames and uploads them along with the
                // recorded file.
                extractImageFrameHms();
                WiseFaceImages(result);
            } else {
                // Encoding runs on a new thread; the callback uploads whether or not it succeeded,
                // and extractionFlag decides which file uploadFaceVideo sends.
                Runnable task = () -> {
                    long startTME = System.currentTimeMillis();
                    if (isExtractFace) {
                        ShowProgressDialog("", getString(StringResources.Q));
                        faceVideoExtraction.extractFrameToVideo(selfieFaceList, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ExtractionCallback() {
                            @Override
                            public void onComplete(String s) {
                                extractionFlag = s.equals("success");
                                DismissProgressDialog();
                                if (s.equals("success")) {
                                    long endTime = System.currentTimeMillis();
                                    long elapsed = endTime - startTME;
                                    Log.d(TAG, "Elapsed time: " + elapsed);
                                    uploadFaceVideo(result);
                                } else {
                                    uploadFaceVideo(result);
                                }
                            }
                        });
                    }
                };
                Thread thread = new Thread(task);
                thread.start();
            }
        }
    }

    private void startUploadActiveLivenessVideo(){
        Runnable task = () -> {
            long startTME = System.currentTimeMillis();
            // Convert activeLivenessFaceList to video
            if (isExtractFace) {
                ShowProgressDialog("", getString(StringResources.Q));
                // Limit activeLivenessFaceList to at most 3 frames, dropping too-dark frames first
                int listSize = activeLivenessFaceList.size();
                // Frames judged too dark are removed first, in list order, stopping once three
                // remain; with five frames where the second and fourth are dark, both go and three
                // remain.
                if (listSize > 3) {
                    Iterator<FrameData> iterator = activeLivenessFaceList.iterator();
                    int itemsToRemove = listSize;

                    while (iterator.hasNext() && itemsToRemove > 3) {
                        FrameData frame = iterator.next();
                        if (fileHelper.isBitmapTooDark(frame.getBitmap())) {
                            iterator.remove();
                            itemsToRemove--;
                        }
                    }
                }

                // If more than three still remain, only the first three are kept; with five frames
                // and none dark, frames four and five are dropped.
                int maxSize = Math.min(activeLivenessFaceList.size(), 3);
                List<FrameData> limitedFrames = new ArrayList<>(activeLivenessFaceList.subList(0, maxSize));

                activeLivenessFaceList.clear();
                activeLivenessFaceList.addAll(limitedFrames);

                faceVideoExtraction.extractFrameToVideo(activeLivenessFaceList, getExternalFilesDir(null).getPath() + "/video_converted.mp4", new ExtractionCallback() {
                    @Override
                    public void onComplete(String s) {
                        extractionFlag = s.equals("success");

                        // Unlike the passive path, a failed encoding here ends the activity
                        // instead of uploading another file.
                        if (extractionFlag) { // Video extracted correctly
                            DismissProgressDialog();
                            uploadExtractedFaceVideo();
                        } else {
                            finishWithError("Failed to extract face video");
                        }
                    }
                });

            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    private void generateTraitList(){
        currentTraitList.clear();
        List<Integer> traitList = new ArrayList<>();

        // Copies the trait codes so the shared ALL_TRAITS array is never shuffled.
        for (int trait : ALL_TRAITS) {
            traitList.add(trait);
        }

        Collections.shuffle(traitList);

        // Get desired number of traits
        currentTraitList = new ArrayList<>(traitList.subList(0, Math.min(traitCombinationCount, traitList.size())));
    }

    private void updateTraitTips() {
        // The index is detectedTraitList.size(), so this is only called while at least one trait
        // is still unmatched.
        Log.i(TAG, "Set text to " + ActiveLivenessChecker.getTraitName(currentTraitList.get(detectedTraitList.size())));
        tvTips.setText(StringResources.m0);

        runOnUiThread(() -> {
            // Half a second after the placeholder text, the tip fades to the string for the
            // current trait code; any code outside 1 to 5 clears it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                int newTraitCode = currentTraitList.get(detectedTraitList.size());

                switch (newTraitCode) {
                    case 1:
                        fadeText(tvTips, getString(StringResources.o0));
                        break;
                    case 2:
                        fadeText(tvTips, getString(StringResources.k0));
                        break;
                    case 3:
                        fadeText(tvTips, getString(StringResources.e0));
                        break;
                    case 4:
                        fadeText(tvTips, getString(StringResources.j0));
                        break;
                    case 5:
                        fadeText(tvTips, getString(StringResources.i0));
                        break;
                    default:
                        tvTips.setText("");
                        break;
                }

            }, 500);
        });
    }

    private void fadeText(TextView textView, String text) {

        // Set initial alpha to 0 and apply new text
        textView.setAlpha(0f);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);

        // Animate to alpha 1 for fade-in effect
        textView.animate().alpha(1f).setDuration(300).setListener(null);
    }

    void retryDetection(String message) {
        runOnUiThread(() -> {
            // The dialog cannot be cancelled, so the user must press the button, which either
            // starts a new attempt or ends the activity.
            new AlertDialog.Builder(FaceLivenessMatchingHMS.this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(StringResources.p0, (dialog, which) -> {
                        initialFaceDetected = false;
                        initialFaceImage = null;
                        trait1FaceImage = null;
                        trait2FaceImage = null;
                        activeLivenessFaceList.clear();
                        activeLivenessStopped = false;
                        faceUndetectedCount = 0;

                        // Each retry draws a fresh random pair of traits.
                        generateTraitList();

                        runOnUiThread(() ->{
                            tvTips.setText("");
                        });

                        currentRetry++; // Increase retry count

                        // With maxRetries at 3, the first two failures restart the challenge and
                        // its timer, and the third failure finishes with an error.
                        if(currentRetry < maxRetries){
                            detectedTraitList.clear();

                            livenessCountDown.start();
                        }else{
                            finishWithError("Liveness Not Detected.");
                        }
                    }).show();
        });
    }

    void extractImageFrameHms(){
        // For a list of 10, the size halves to 5, so divideCount starts at 4 and the loop picks
        // indices 3, 4 and 5.
        int initialFrameCount = (int) Math.ceil((float) (faceMlList.size() / 2)); int divideCount = initialFrameCount - 1;
        for(int i = 0; i < 3; i++){
            try{
                middleFrameBitmapList.add(faceMlList.get(divideCount - 1)); divideCount++;
            }catch (Exception e){
                // Any index outside the list ends the activity with an error and stops the loop.
                finishWithError("Error on retrieving the middle three second image");
                break;
            }
        }
    }

    private void uploadFaceVideo(VideoResult result) {
        if (!Assets.ekycService.isSessionValid())
            finishWithError(getResources().getString(StringResources.b));

        ShowProgressDialog("", getString(StringResources.l));

        File videoUploadFile = result.getFile();

        // The encoded video is sent when encoding succeeded; otherwise the original recording from
        // CameraView is used.
        if (isExtractFace && extractionFlag)
            videoUploadFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;

                File videoFile = result.getFile();

                if (isExtractFace && extractionFlag)
                    videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

                // The uploaded file's path is added to the response as a videoPath property,
                // choosing the file by the same rule used for the upload.
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoFile.getAbsolutePath());

                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            // The last two flags tell the service whether the video was encoded from frames and
            // whether face checking was requested by the caller.
            Assets.ekycService.uploadFaceVideo(videoUploadFile, isExportFace, isExtractFace && extractionFlag, getSdkExtraInfo(),isFaceChecking).setCallback(listener).execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    private void WiseFaceImages(VideoResult result) {
        if (!Assets.ekycService.isSessionValid())
            finishWithError(getResources().getString(StringResources.b));

        ShowProgressDialog("", getString(StringResources.l));

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;
                // The response is copied with the original recording's path added as videoPath.
                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", result.getFile().getAbsolutePath());
                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            // Sends the three chosen middle frames together with the recorded video file.
            Assets.ekycService.uploadFaceImages(middleFrameBitmapList,result.getFile()).setCallback(listener).execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    private void uploadExtractedFaceVideo(){
        if (!Assets.ekycService.isSessionValid())
            finishWithError(getResources().getString(StringResources.b));

        ShowProgressDialog("", getString(StringResources.l));

        // This path only runs after a successful encoding, so it always uploads the encoded video.
        File videoUploadFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                matchingResult = (String) response;

                videoMatchingResult = Assets.insertProperty(matchingResult, "videoPath", videoUploadFile.getAbsolutePath());

                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        try {
            Assets.ekycService.uploadFaceVideo(videoUploadFile, isExportFace, isExtractFace && extractionFlag, getSdkExtraInfo(),isFaceChecking).setCallback(listener).execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    void finishFaceVideoUpload() {

        // Both values are inserted raw as JSON values, so matchingResult must already be valid
        // JSON text; livenessResult carries the same response plus videoPath.
        String outputResult = String.format(
                "{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, videoMatchingResult);
        finishWithSuccess(outputResult);


    }

    /**
     * Set by frameAnalyze from the head angles; NORMAL means frontal, and the other values choose
     * the direction hint.
     */
    private enum FacePosition {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT
    }

       // For checking face position to face the camera
    private enum Position {
        /**
         * frameAnalyze returns NONE when no face is found, or when neither size check explains a
         * partial fit.
         */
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
}
