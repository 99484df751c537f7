/*
 * Runs a camera screen that checks a user's face frame by frame with the HMS face analyzer,
 * records a short video while the face stays posed and centred, rebuilds a video from the sampled
 * frames and sends it to the middleware service. Camera frames enter through the frame processor,
 * which calls detectFacePosition to test head angles and fit the face box between two guide
 * rectangles, then starts or stops the recording and the countdown timer. Recording state lives in
 * shared flags (analyzing, recording, recordingFinished, videoReady, frameCounter) that the frame
 * thread, the timer and the camera listener all read and write. Once onVideoTaken accepts a
 * recording, conversion runs on a background thread and its callback calls verifyFaceLiveness; the
 * server replies then either finish the activity directly or, for face verification, are combined
 * from two calls by mergeResults. Setup runs only once camera permission is held: camera first,
 * then views, timer and paints.
 */
package com.obrarel.e_verification_sdk.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.obrarel.e_verification_sdk.R;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.SdkResources;
import com.obrarel.e_verification_sdk.helper.FrameConverter;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.e_verification_sdk.helper.VideoConverter;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.e_verification_sdk.root.BaseVerificationActivity;
import com.obrarel.middleware_service.MiddlewareService;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceLivenessMatchingHMS extends BaseVerificationActivity {

    /**
     * Seed values for countThreshold and minCountThreshold below.
     */
    final int defaultCount = 5;
    final int defaultMinCount = 3;
    /**
     * Stroke paints styled in setupPaints; detectFacePosition draws with red, blue and green only
     * when debugEnabled is set.
     */
    final Paint redPaint  = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();
    /**
     * Checked in onCreate and again in onRequestPermissionsResult, which handles the request made
     * with code 10.
     */
    final private String[] requiredPermissions = {Manifest.permission.CAMERA};
    /**
     * Six-second countdown built in setupTimer; started when a posed, in-position face is first
     * seen, and its onFinish can end the recording early.
     */
    CountDownTimer recordTimer;
    MLFaceAnalyzer faceDetector;
    CameraView cameraView;
    int countThreshold = defaultCount;
    int minCountThreshold = defaultMinCount;
    ImageView framePreview;
    ImageView promptIcon;
    TextView hintText;
    TextView statusText;
    RelativeLayout overlayLayout;
    boolean debugEnabled = false;
    /**
     * Set while one frame is being analysed; the frame processor only starts work on a frame when
     * this is false and clears it as its last step.
     */
    boolean analyzing = false;
    boolean recording = false;
    boolean faceLocked = false;
    /**
     * Set by onVideoTaken once a recording is accepted; from then on the frame processor ignores
     * frames and onFinishRecord starts conversion.
     */
    boolean videoReady = false;
    boolean extraFlag;
    boolean skipRegServer;
    String flowType;
    boolean activeLiveness;
    Bitmap referenceBitmap;
    String fvSessionId;
    String verifyMethod;
    String userName;
    String icNumber;
    /**
     * Used only to log the milliseconds between two analysed frames.
     */
    long lastFrameTime = System.nanoTime();
    List frameBitmaps = new ArrayList();
    List pendingFrames = new ArrayList();
    /**
     * Frame sizes come from the camera frame and view sizes from cameraView; scaleX and scaleY
     * divide the view sides by the swapped frame sides.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    float scaleXFactor = 1.0f;
    float scaleYFactor = 1.0f;
    VideoResult recordedVideo;
    String responseJson, videoResultJson, lastError = "", featureVector;
    private String cameraFacing = "FRONT";
    /**
     * Counted frames at which the frame processor stops recording by itself.
     */
    private int maxFrameCount = 60;
    /**
     * Counts in-position frames only after blinkAndSmile is true; reset to zero whenever the face
     * leaves the pose window or the guide boxes.
     */
    private int frameCounter = 0;
    /**
     * Written by detectFacePosition from the head-angle check and read by the frame processor
     * right after it returns.
     */
    private boolean faceInPosition;
    private HeadPoseHint headPose = HeadPoseHint.NORMAL;
    private final Float eyeOpenThreshold = 0.4f;
    private final Float smileThreshold = 0.3f;
    /**
     * Starts as the opposite of activeLiveness; in active mode it turns true only when a posed
     * face smiles above smileThreshold, and until then frames are not counted.
     */
    private boolean blinkAndSmile = false;
    private FrameConverter frameConverter = new FrameConverter();
    private boolean recordingFinished = false;
    /**
     * Set by the timer's onTick and cleared by stopTimer or by onFinish with no counted frames;
     * while set, the frame processor does not start the timer again.
     */
    private boolean tickReached = false;
    /**
     * Always true here, so convertFrameVideo rebuilds the video from frameSamples and the upload
     * prefers video_converted.mp4.
     */
    private boolean convertVideo = true;
    /**
     * False here, so frames go to frameSamples with their rotation rather than to frameBitmaps.
     */
    private boolean storeRawFrames = false;
    /**
     * Set by VideoConvertCallback only after a successful conversion; verifyFaceLiveness uploads
     * the converted file only when this is true.
     */
    private boolean videoAvailable = false;
    /**
     * FrameData items (bitmap plus rotation) that VideoConverter turns into video_converted.mp4.
     */
    private List frameSamples = new ArrayList();
    private VideoConverter videoConverter = new VideoConverter();
    /**
     * mergeResults needs both JSON strings and both received flags; the flags decide when the
     * merge may run.
     */
    private String pendingResultJson = null;
    private String middlewareResultJson = null;
    private boolean videoResultReceived = false;
    private boolean middlewareResultReceived = false;

    /**
     * Returns 0 when the face box is no larger than the guide in either dimension, 1 when larger
     * in exactly one, 2 when larger in both. Example: face 300 wide by 400 high against a 350 by
     * 350 guide gives vertical true and horizontal false, so 1.
     */
    private int biggerRect(Rect faceRect, Rect guideRect) {
        boolean biggerHorizontal = true;
        boolean biggerVertical = faceRect.bottom - faceRect.top > guideRect.bottom - guideRect.top;
        if (faceRect.right - faceRect.left <= guideRect.right - guideRect.left) {
            biggerHorizontal = false;
        }
        return (biggerVertical || biggerHorizontal) ? (!biggerVertical || !biggerHorizontal) ? 1 : 2 : 0;
    }

    /**
     * Padding factor for the face box, clamped to 1.05..1.5, that grows as the face takes less of
     * the frame. Example in a 640 by 480 frame: a 400 by 400 face is 0.521 of the area,
     * 0.08/0.541+1 = 1.148; a 200 by 200 face is 0.130, 0.08/0.150+1 = 1.53, clamped to 1.5.
     */
    private float calculateFaceRectScale(com.huawei.hms.mlsdk.face.MLFace face) {
        float faceArea = face.getBorder().width() * face.getBorder().height();
        return Math.max(1.05f, Math.min((0.08f / ((faceArea / ((float) frameHeight * frameWidth)) + 0.02f)) + 1.0f, 1.5f));
    }

    private com.otaliastudios.cameraview.frame.FrameProcessor getFrameProcessor() {
        return frame -> {
            if (debugEnabled) {
                Log.d(className, "FRAME HEIGHT:" + frame.getSize().getHeight());
                Log.d(className, "FRAME WIDTH: " + frame.getSize().getWidth());
            }
            // Stored on every frame, even skipped ones, because calculateFaceRectScale, scaleX and
            // scaleY read them.
            frameWidth = frame.getSize().getWidth();
            frameHeight = frame.getSize().getHeight();
            if (!analyzing && !videoReady) {
                analyzing = true;
                Bitmap bitmap = null;
                MLFrame mlFrame = null;
                // NV21 byte arrays and media Images are both accepted; each path builds the
                // analyzer input with the quadrant from getMLRotation and a bitmap copy for the
                // frame samples.
                if (frame.getDataClass() == byte[].class) {
                    mlFrame = MLFrame.fromByteBuffer(ByteBuffer.wrap((byte[]) frame.getData()),
                            new MLFrame.Property.Creator()
                                    .setFormatType(ImageFormat.NV21)
                                    .setWidth(frame.getSize().getWidth())
                                    .setHeight(frame.getSize().getHeight())
                                    .setQuadrant(getMLRotation(frame.getRotationToUser()))
                                    .create());
                    bitmap = frameConverter.frameToBitmap(frame);
                } else if (frame.getDataClass() == Image.class) {
                    Image image = (Image) frame.getData();
                    mlFrame = MLFrame.fromMediaImage(image, getMLRotation(frame.getRotationToUser()));
                    bitmap = frameConverter.imageToBitmap(image);
                }
                try {
                    // Tasks.await blocks this thread until the analyzer answers, so analyzing
                    // stays set for the whole detection.
                    FacePosition faceResult = detectFacePosition(Tasks.await(faceDetector.asyncAnalyseFrame(mlFrame)));
                    // Checked again because onVideoTaken can set videoReady from the camera
                    // callback while detection was waiting.
                    if (!videoReady) {
                        if (faceResult == FacePosition.IN_POSITION) {
                            // IN_POSITION only tests the guide boxes; faceInPosition adds the
                            // head-angle test, and both must pass before recording work begins.
                            if (faceInPosition) {
                                if (!tickReached){
                                    recordTimer.start();
                                }
                                // In active mode frames are not counted until a smile has set
                                // blinkAndSmile, so the 60-frame and 4-frame limits apply only to
                                // frames after the smile.
                                if(blinkAndSmile){
                                    frameCounter++;
                                }
                                if(!recordingFinished){

                                    // takeVideo sets recording, so this branch runs once per
                                    // recording; the status text tells a passive or post-smile
                                    // user that recording is on, and otherwise shows the
                                    // active-liveness prompt.
                                    if(!recording) {
                                        Log.d(className, "Record my video - " + String.valueOf(recording));
                                        takeVideo();
                                        Log.d(className, "isBlinkAndSmile " + String.valueOf(blinkAndSmile) + " with framecounter" + frameCounter);
                                        runOnUiThread(
                                                blinkAndSmile == true ? new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        statusText.setText(SdkResources.status_recording);
                                                        promptIcon.setImageResource(R.drawable.ic_recording);
                                                    }
                                                } : new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        statusText.setText(SdkResources.status_recording_active);
                                                        promptIcon.setImageResource(R.drawable.ic_recording);
                                                    }
                                                }
                                        );

                                    }
                                    // Frames are stored on every in-position frame, whether or not
                                    // blinkAndSmile is set yet; only the counter depends on it.
                                    if(bitmap != null){

                                        if(storeRawFrames) {
                                            frameBitmaps.add(bitmap);
                                        } else {
                                            frameSamples.add(new FrameData(bitmap, frame.getRotationToUser()));
                                        }
                                    }
                                    // After 60 counted frames recording ends here: the timer is
                                    // cancelled, the overlay hidden and the video stopped;
                                    // onVideoTaken then sees recordingFinished with a counter of
                                    // at least 4 and accepts the video.
                                    if(frameCounter >= maxFrameCount){
                                        recordTimer.cancel();
                                        Log.d(className, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                        runOnUiThread(() -> overlayLayout.setVisibility(View.INVISIBLE));
                                        stopVideo();

                                        recording = false;
                                        recordingFinished = true;
                                    }
                                }
                            } else {
                                // Falls back to the generic pose hint when headPose is NORMAL;
                                // that happens when only the Z angle is out of range on a first
                                // failure, since detectFacePosition then leaves headPose
                                // unchanged.
                                String hint = getString(SdkResources.hint_face_pose);
                                switch (headPose){
                                    case LEFT:
                                        hint = getString(SdkResources.hint_head_left);
                                        break;
                                    case RIGHT:
                                        hint = getString(SdkResources.hint_head_right);
                                        break;
                                    case UPWARD:
                                        hint = getString(SdkResources.hint_head_upward);
                                        break;
                                    case DOWNWARD:
                                        hint = getString(SdkResources.hint_head_downward);
                                        break;
                                }
                                String finalHint = hint;

                                runOnUiThread(() ->showStatusMessage(finalHint));
                                // Leaving the pose aborts the attempt: the timer is cancelled and
                                // any running video stopped, which makes onVideoTaken clear
                                // recording so a later frame can start again.
                                stopTimer();
                                stopVideo();
                            }
                        } else {
                            // Any failed box check throws away counted progress and both frame
                            // lists, so the next attempt starts empty.
                            frameCounter = 0;
                            frameBitmaps.clear();
                            frameSamples.clear();
                            // NOT_IN_CENTER has no case here, so it leaves the status text as it
                            // was but still hides the overlay and stops.
                            switch (faceResult) {
                                case NONE:
                                    Log.d(className, "Face Outside" + "- no face");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText(SdkResources.status_position_face);
                                        }
                                    });
                                    break;
                                case NOT_IN_POSITION:
                                    Log.d(className, "Face Outside" + "- both fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText(SdkResources.status_position_face);
                                        }
                                    });
                                    break;
                                case TOO_LARGE:
                                    Log.d(className, "Face Outside" + "- big box fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText(SdkResources.status_face_too_large);
                                        }
                                    });
                                    break;
                                case TOO_SMALL:
                                    Log.d(className, "Face Outside" + "- small box fail");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText(SdkResources.status_face_too_small);
                                        }
                                    });
                                    break;
                            }
                            runOnUiThread(() -> {
                                overlayLayout.setVisibility(View.INVISIBLE);
                                promptIcon.setImageResource(R.drawable.ic_idle);
                            });
                            stopVideo();
                            stopTimer();
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while analysing hides the overlay, stops timer and video, and
                    // reset returns the recording flags to their start values.
                    runOnUiThread(() -> overlayLayout.setVisibility(View.INVISIBLE));
                    stopTimer();
                    stopVideo();
                    reset();
                }
                Log.d(className, "System Time: " + ((System.nanoTime() - lastFrameTime) / 1000000));
                lastFrameTime = System.nanoTime();
                // Cleared only after all bookkeeping so the next frame is not analysed while this
                // one is still updating state.
                analyzing = false;
            }
        };
    }

    /**
     * Maps a rotation in degrees to the quadrant index MLFrame takes: 0, 90, 180, 270 give 0, 1,
     * 2, 3 and any other value gives 0.
     */
    private int getMLRotation(int rotation) {
        if (rotation == 0) return 0;
        if (rotation == 90) return 1;
        if (rotation == 180) return 2;
        return rotation == 270 ? 3 : 0;
    }

    private void initFaceDetector() {
        // The numeric option values are passed to the settings factory as they stand; the analyzer
        // is created here at the end of setupCamera and is then called by the frame processor on
        // every accepted frame.
        com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting faceDetectorSetting = new com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting.Factory()
                .setKeyPointType(1)
                .setFeatureType(1)
                .setFeatureType(132)
                .setShapeType(2)
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();
        faceDetector = com.huawei.hms.mlsdk.MLAnalyzerFactory.getInstance().getFaceAnalyzer(faceDetectorSetting);
    }

    /**
     * Sends user info to the middleware service for further processing.
     *
     * @param responseJson the merged result data holding the match flag and score
     */
    private void sendUserInfo(JSONObject responseJson) {
        // Only logs the outcome; the activity finishes without waiting for this reply.
        final ResponseListener userInfoCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                Log.d(className, "Callback UserInfo" + response);
            }

            @Override
            public void onError(Exception e) {
                Log.d(className, "Error UserInfo" + e.getMessage());
            }
        };

        try {
            // opt plus instanceof keeps missing or wrongly typed values as null, e.g. a string
            // "true" becomes null rather than true.
            Object rawFaceMatch = responseJson.opt("faceIsMatch");
            Boolean isMatch = (rawFaceMatch instanceof Boolean) ? (Boolean) rawFaceMatch : null;

            Object rawScore = responseJson.opt("score");
            // Any JSON number is accepted and widened, so an integer 87 is sent as 87.0.
            Double score = (rawScore instanceof Number) ? ((Number) rawScore).doubleValue() : null;

            MiddlewareService apiClient = SdkHelper.middlewareService;
            apiClient
                    .updateUserInfo(
                            userName,
                            icNumber,
                            apiClient.getSessionId(),
                            score,
                            isMatch
                    )
                    .setCallback(userInfoCallback)
                    .execute();
        } catch (Exception ex) {
            // Failures are only logged so that reporting user info can never stop the activity
            // from finishing.
            Log.d(className, "Error calling sendUserInfo: " + ex.getMessage());
        }
    }

    /**
     * Merges results from video processing and middleware processing when both are available.
     * On success, reports the user info and finishes with the merged result.
     */
    private void mergeResults() {
        // Only proceed if both results are received
        if (!videoResultReceived || !middlewareResultReceived) {
            // Runs from both fvCallBack and featureVectorCallback; the first call, made before the
            // feature-vector request starts, always returns here, and the reply of that request
            // does the merge.
            return;
        }

        try {

            // Both replies must parse as JSON objects; a parse error goes to the JSONException
            // handler and ends the activity with an error.
            JSONObject videoResponseJson = new JSONObject(pendingResultJson);
            JSONObject videoDataJson = videoResponseJson.optJSONObject("data");

            JSONObject middlewareResponseJson = new JSONObject(middlewareResultJson);
            JSONObject middlewareDataJson = middlewareResponseJson.optJSONObject("data");

            // When either reply lacks a data object, the video reply's message wins over the
            // middleware message, and a fixed text is used when both are empty.
            if (videoDataJson == null || middlewareDataJson == null) {
                // If "data" is missing in either result, finish with error
                String errorVideo = videoResponseJson.has("message")
                        ? videoResponseJson.getString("message")
                        : "";
                String errorMiddleware = middlewareResponseJson.has("message")
                        ? middlewareResponseJson.getString("message")
                        : "";
                String combinedError = !errorVideo.isEmpty()
                        ? errorVideo
                        : (!errorMiddleware.isEmpty() ? errorMiddleware : "Invalid data in one or both results.");
                finishWithError(combinedError);
                return;
            }

            // Copies every video data entry except featureVector and livenessEnabled into the
            // middleware data, overwriting keys both share. Example: video data with score,
            // featureVector and livenessDetected adds score and livenessDetected only.
            Iterator<String> videoKeys = videoDataJson.keys();
            while (videoKeys.hasNext()) {
                String videoDataKey = videoKeys.next();
                if (!videoDataKey.equals("featureVector") && !videoDataKey.equals("livenessEnabled")) {
                    middlewareDataJson.put(videoDataKey, videoDataJson.get(videoDataKey));
                }
            }

            // A top-level sessionId from the video reply replaces the middleware one.
            if (videoResponseJson.has("sessionId")) {
                middlewareResponseJson.put(
                        "sessionId",
                        videoResponseJson.optString("sessionId")
                );
            }

            // The converted file path is reported here in every case, without checking
            // videoAvailable.
            String path = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4").getAbsolutePath();

            middlewareResponseJson.put("videoPath", path);

            middlewareResponseJson.put("data", middlewareDataJson);

            JSONObject mergedJson = new JSONObject();
            // Wrapped under faceResult, the same shape finishFaceVideoUpload returns on the other
            // upload route.
            mergedJson.put("faceResult", middlewareResponseJson);

            Object rawStatus = middlewareResponseJson.opt("status");
            String status = (rawStatus instanceof String) ? (String) rawStatus : null;
            // Only a String status equal to "success" counts; user info is sent from the merged
            // data and the activity finishes at once.
            if ("success".equals(status)) {
                sendUserInfo(middlewareDataJson);
                finishWithSuccess(mergedJson.toString());
            } else {
                Log.d(className, "Status not successful: " + status);
                finishWithError("Invalid status, unable to send user info.");
            }

        } catch (JSONException e) {
            finishWithError("Error merging results: " + e.getMessage());
        }
    }

    private FacePosition detectFacePosition(List results) {
        FacePosition result = FacePosition.NONE;
        if (results.size() > 0) {
            // The view is treated as portrait whatever its orientation: the longer side is used as
            // height and the shorter as width.
            int maxSide = Math.max(cameraView.getHeight(),cameraView.getWidth());
            int minSide = Math.min(cameraView.getHeight(),cameraView.getWidth());
            float ratio = (float)maxSide/minSide;
            if(debugEnabled){
                Log.d(className, "CAMERA VIEW HEIGHT: " + maxSide);
                Log.d(className, "CAMERA VIEW WIDTH: " + minSide);
                Log.d(className, "CAMERA VIEW RATIO: " + ratio);
            }
            viewHeight = maxSide;
            viewWidth = minSide;
            // Guide boxes are set in sixteenths of the view; a ratio under 2, such as 1920/1080 =
            // 1.78, gives the small box rows 5 to 11, while a taller view such as 2400/1080 = 2.22
            // gives rows 6 to 10.
            int topRectRatio = 6;
            if (ratio < 2) topRectRatio = 5;
            int bottomRectRatio = 10;
            if (ratio < 2) bottomRectRatio = 11;
            if(debugEnabled){
                Log.d(className, "Top ratio " + topRectRatio);
                Log.d(className, "Bottom ratio " + bottomRectRatio);
            }
            // Example for a 1080 by 1920 view: big box (50, 240, 1030, 1800) and small box (270,
            // 600, 810, 1320) as left, top, right, bottom.
            Rect bigRect = new Rect(50, 2 * maxSide / 16 , minSide - 50, 15 * maxSide / 16);
            Rect smallRect = new Rect(4 * minSide / 16, topRectRatio * maxSide / 16, 12 * minSide / 16, bottomRectRatio * maxSide / 16);
            // The bitmap and canvas are made on every call but only drawn on and shown when
            // debugEnabled is set.
            Bitmap faceBitmap = Bitmap.createBitmap(minSide,maxSide, Bitmap.Config.ARGB_8888);
            Canvas faceCanvas = new Canvas(faceBitmap);
            com.huawei.hms.mlsdk.face.MLFace biggerFace = null;

            // Keeps the widest face; on equal widths the earlier face stays.
            for (Object obj : results) {
                if (biggerFace == null) {
                    biggerFace = (com.huawei.hms.mlsdk.face.MLFace) obj;
                }
                if (((com.huawei.hms.mlsdk.face.MLFace) obj).getBorder().width() > biggerFace.getBorder().width()) {
                    biggerFace = (com.huawei.hms.mlsdk.face.MLFace) obj;
                }
            }
            // Pose window: X strictly between -10 and 20, Y within ±12.5 and Z within ±7.5, bounds
            // included. Example: X 15, Y 5, Z -3 passes; X 20 fails.
            if(biggerFace.getRotationAngleX() > -10 && biggerFace.getRotationAngleX() < 20 && biggerFace.getRotationAngleY() >= -12.5 && biggerFace.getRotationAngleY() <= 12.5 && biggerFace.getRotationAngleZ() >= -7.5 && biggerFace.getRotationAngleZ() <= 7.5){
                faceInPosition = true;
                headPose = HeadPoseHint.NORMAL;

                // The first posed smile switches to counted mode and stops any running video;
                // onVideoTaken then clears recording because recordingFinished is false, so the
                // next in-position frame starts a fresh recording.
                if(!blinkAndSmile && biggerFace.possibilityOfSmiling() > smileThreshold){
                    blinkAndSmile = true;
                    stopVideo();
                }
            } else {
                // Checked in order X, then Y, so a face both tilted and turned gets the up or down
                // hint; a failure on Z alone sets no new hint.
                if(biggerFace.getRotationAngleX() <= -10 ) {
                    headPose = HeadPoseHint.UPWARD;
                } else if(biggerFace.getRotationAngleX() >= 20 ) {
                    headPose = HeadPoseHint.DOWNWARD;
                } else if(biggerFace.getRotationAngleY() < -12.5 ) {

                    headPose = HeadPoseHint.LEFT;
                } else if(biggerFace.getRotationAngleY() > 12.5 ) {

                    headPose = HeadPoseHint.RIGHT;
                }
                frameCounter = 0;
                faceInPosition = false;
            }
            Log.d(className, "Euler X : " + String.valueOf(biggerFace.getRotationAngleX()));
            Log.d(className, "Euler Y : " + String.valueOf(biggerFace.getRotationAngleY()));
            Log.d(className, "Euler Z : " + String.valueOf(biggerFace.getRotationAngleZ()));
            Log.d(className, "Frame counter : " + String.valueOf(frameCounter));
            // The face centre is mapped to view coordinates and mirrored horizontally by
            // translateX. Example: 640 by 480 frame and 1080 by 1920 view give scale factors 2.25
            // and 3, so centre (240, 320) maps to (540, 960).
            float x = translateX(biggerFace.getBorder().centerX());
            float y = translateY(biggerFace.getBorder().centerY());
            // Half sizes are scaled to the view and padded by calculateFaceRectScale, so the
            // tested box is larger than the detected border.
            float scaleRect = calculateFaceRectScale(biggerFace);
            float xOffset = scaleX(biggerFace.getBorder().width() / 2.0f) * scaleRect;
            float yOffset = scaleY(biggerFace.getBorder().height() / 2.0f) * scaleRect;
            Rect faceRect = new Rect((int) (x - xOffset), (int) (y - yOffset), (int) (x + xOffset), (int) (y + yOffset));

            // The face box must sit inside the big box, and the small box must sit inside the face
            // box, i.e. the face must cover it.
            boolean withinBigRect = withinRect(faceRect, bigRect);
            boolean withinSmallRect = withinRect(smallRect, faceRect);

            int withinBigRectIndicator = biggerRect(faceRect, bigRect);
            int withinSmallRectIndicator = biggerRect(faceRect, smallRect);

            if(debugEnabled){
                Log.d(className, "BIG BOX's RECT: " + bigRect.top + " " + bigRect.bottom + " " + bigRect.left + " " + bigRect.right);
                Log.d(className, "FACE's RECT: " + faceRect.top + " " + faceRect.bottom + " " + faceRect.left + " " + faceRect.right);
                Log.d(className, "SMALL BOX's RECT: " + smallRect.top + " " + smallRect.bottom + " " + smallRect.left + " " + smallRect.right);
                Log.d(className, "WITHIN BIG BOX ? " + (withinBigRect ? "YES" : "NO"));
                Log.d(className, "WITHIN SMALL BOX ? " + (withinSmallRect ? "YES" : "NO"));
            }

            // Passing both tests is IN_POSITION and failing both is NOT_IN_POSITION. With one
            // pass, a face no larger than the big box yet larger than the small box in both sides
            // is NOT_IN_CENTER, one larger than the big box in any side is TOO_LARGE, and the rest
            // are TOO_SMALL.
            if (withinBigRect && withinSmallRect) {
                result = FacePosition.IN_POSITION;
            } else if (!withinBigRect && !withinSmallRect) {
                result = FacePosition.NOT_IN_POSITION;
                frameCounter = 0;
            } else {
                if(debugEnabled){
                    Log.d(className, "BIG BOX INDICATOR : " + withinBigRectIndicator);
                    Log.d(className, "SMALL BOX INDICATOR : " + withinSmallRectIndicator);
                }

                if (withinBigRectIndicator == 0 && withinSmallRectIndicator == 2) {
                    result =  FacePosition.NOT_IN_CENTER;
                    frameCounter = 0;
                } else {
                    if (withinBigRectIndicator == 2 || withinBigRectIndicator == 1) {
                        result = FacePosition.TOO_LARGE;
                    } else if (withinSmallRectIndicator == 0 || withinSmallRectIndicator == 1){
                        result = FacePosition.TOO_SMALL;
                    }
                }
            }
            // Debug view: face box green when in position and blue otherwise, both guide boxes
            // red, posted to framePreview on the UI thread.
            if(debugEnabled){
                faceCanvas.drawRect(faceRect,(result == FacePosition.IN_POSITION) ? greenPaint : bluePaint);
                faceCanvas.drawRect(bigRect,redPaint);
                faceCanvas.drawRect(smallRect,redPaint);
                activity.runOnUiThread(() -> framePreview.setImageBitmap(faceBitmap));
            }
        }
        // NONE only when the analyzer returned no faces.
        return result;
    }

    /**
     * Handles the event when video recording is finished.
     * If video is ready, shows recording message and starts converting frames in a background thread.
     *
     * @param videoResult the resulting video file
     */
    private void onFinishRecord(VideoResult videoResult) {
        // videoReady is set by onVideoTaken just before this call; conversion runs on a new thread
        // so the camera callback returns at once.
        if (videoReady) {
            runOnUiThread(() -> showRecordingMessage());
            Runnable task = () -> convertFrameVideo(videoResult);
            new Thread(task).start();
        }
    }

    /**
     * Displays a status message on the UI, hides the overlay and resets the prompt icon.
     *
     * @param message the message to display
     */
    private void showStatusMessage(String message) {
        // Touches views, so callers post it to the UI thread.
        statusText.setText(message);
        overlayLayout.setVisibility(View.INVISIBLE);
        promptIcon.setImageResource(R.drawable.ic_idle);
    }

    /**
     * Shows the recording status message on the UI and hides the overlay.
     */
    private void showRecordingMessage() {
        // Touches views, so it is called through runOnUiThread.
        statusText.setText(SdkResources.status_recording_done);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Converts the captured frames into a video file.
     * If conversion is enabled, shows a progress dialog and processes frames asynchronously.
     *
     * @param videoResult the resulting video file from the recording
     */
    private void convertFrameVideo(VideoResult videoResult) {
        // Output goes to video_converted.mp4 in the app's external files directory, the same path
        // verifyFaceLiveness and mergeResults use; the callback starts the upload when conversion
        // succeeds.
        long startTime = System.currentTimeMillis();
        if (convertVideo) {
            ShowProgressDialog("", getString(SdkResources.msg_converting_video));
            videoConverter.convertToVideo(
                    frameSamples,
                    getExternalFilesDir(null).getPath() + "/video_converted.mp4",
                    new VideoConvertCallback(this, startTime, videoResult)
            );
        }
    }

    private void stopTimer(){
        // Clears tickReached so the next posed, in-position frame starts the countdown again;
        // frameSamples are not cleared here.
        recordTimer.cancel();
        frameBitmaps.clear();
        tickReached = false;
    }

    private void verifyFaceLiveness(VideoResult video){

        // The session is checked again because conversion can take long after onCreate's check.
        if (!SdkHelper.middlewareService.isSessionValid()) {
            finishWithError(getResources().getString(SdkResources.error_invalid_session));
            return;
        }
        ShowProgressDialog("", getString(SdkResources.msg_uploading_video));
        File videoFile = video.getFile();
        // Uses the converted file only when conversion is on and reported success; otherwise the
        // camera's own recording is uploaded.
        if(convertVideo && videoAvailable){
            videoFile = new File(getExternalFilesDir(null).getPath()+"/video_converted.mp4");
        }
        final ResponseListener uploadCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                // Upload route: the reply gets a videoPath entry and finishes the activity
                // directly, with no merge.
                DismissProgressDialog();
                responseJson = ((String) (response));
                File videoFile = video.getFile();
                if(convertVideo && videoAvailable){
                    videoFile = new File(getExternalFilesDir(null).getPath()+"/video_converted.mp4");
                }
                videoResultJson = SdkHelper.putJsonValue(((String) (response)), "videoPath", videoFile.getAbsolutePath());
                finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception e) {
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };
        // Second step of face verification: its reply is stored and mergeResults now finds both
        // results present.
        final ResponseListener featureVectorCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                Log.d(className, "Middleware Callback: " + response);
                DismissProgressDialog();
                middlewareResultJson = (String) response;
                middlewareResultReceived = true;
                mergeResults();
            }

            @Override
            public void onError(Exception e) {
                Log.d(className, "Error Middleware Callback: " + e.getMessage());
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };

        final ResponseListener fvCallBack = new ResponseListener(){
            @Override
            public void onCompleted(Object response) {
                DismissProgressDialog();
                try {
                    JSONObject resObject = new JSONObject((String)response);
                    JSONObject data = resObject.optJSONObject("data");
                    // A missing data object or a missing or false livenessDetected counts as
                    // failure and ends the activity.
                    boolean status = data != null ? data.optBoolean("livenessDetected", false) : false;
                    String feature = data != null ? data.optString("featureVector") : null;
                    if (status) {
                        featureVector = feature;
                        responseJson = (String) response;

                        File videoFile = video.getFile();
                        if (convertVideo && videoAvailable) {
                            videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                        }
                        videoResultJson = SdkHelper.putJsonValue((String) response, "videoPath", videoFile.getAbsolutePath());
                        videoResultReceived = true;

                        // The video reply with its videoPath becomes the first half of the merge.
                        pendingResultJson = videoResultJson;

                        // Returns early here, since middlewareResultReceived is only set by the
                        // feature-vector reply requested on the next lines.
                        mergeResults();
                        try {
                            MiddlewareService apiClient = SdkHelper.middlewareService;
                            apiClient.verifyFeatureVector(fvSessionId, apiClient.getSessionId(),
                                            userName, icNumber,
                                            featureVector, skipRegServer,
                                            flowType)
                                    .setCallback(featureVectorCallback)
                                    .execute();
                        } catch (Exception e){
                            finishWithError(e.getMessage());
                        }
                    } else {
                        finishWithError("Liveness detection failed or status not success.");
                    }
                } catch (JSONException e) {
                    finishWithError("Invalid response format.");
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(className, "Error ON fvCallBack: " + e.getMessage());
                DismissProgressDialog();
                finishWithError(e.getMessage());
            }
        };
        try {
            // Face verification submits the video for liveness and then the feature vector; every
            // other method uploads the video with the reference bitmap, which may be null when no
            // face image path is set.
            if(SdkConfig.METHOD_FACE_VERIFICATION.equals(verifyMethod)) {
                SdkHelper.middlewareService.submitLiveness(userName, icNumber, videoFile, getSdkExtraInfo()).setCallback(fvCallBack).execute();
            } else {
                SdkHelper.middlewareService.uploadFaceVideo(referenceBitmap, videoFile, extraFlag, getSdkExtraInfo()).setCallback(uploadCallback).execute();
            }
        } catch (Exception e){
            finishWithError(e.getMessage());
        }
    }

    /**
     * Checks if the first rectangle is within the second rectangle.
     * Returns true if no part of the first rectangle extends outside the second rectangle.
     *
     * @param firstRect  the first rectangle to check
     * @param secondRect the second (bounding) rectangle
     * @return true if firstRect is within secondRect, false otherwise
     */
    private boolean withinRect(Rect firstRect, Rect secondRect) {
        // Edges are inclusive, so a box touching the bounding edge still counts as within.
        // Example: (50, 240, 1030, 1800) is within itself.
        return secondRect.top <= firstRect.top && secondRect.left <= firstRect.left && secondRect.right >= firstRect.right && secondRect.bottom >= firstRect.bottom;
    }

    /**
     * videoResultJson must be a JSON object text, since it is spliced into the string unchanged.
     */
    void finishFaceVideoUpload() {
        // Called once the liveness video upload has completed.
        finishWithSuccess(String.format("{\"faceResult\": %s}", videoResultJson));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns when the base class already began finishing, so no layout or camera is set up.
        if (isFinishing()) return;
        setContentView(R.layout.activity_face_liveness_matching);
        contentView = findViewById(R.id.root_view);
        if (!SdkHelper.middlewareService.isSessionValid()) {
            finishWithError("Invalid session");
            return;
        }
        Intent intent = getIntent();
        verifyMethod = intent.getStringExtra("FACE_VERIFY_METHOD");
        // Name, IC number and feature-vector session are read only for face verification, the only
        // route that sends them.
        if(SdkConfig.METHOD_FACE_VERIFICATION.equals(verifyMethod)) {
            userName = intent.getStringExtra("NAME");
            icNumber = intent.getStringExtra("IC_NUMBER");
            fvSessionId = intent.getStringExtra("FV_SESSION_ID");
        }
        extraFlag = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Passive mode counts frames at once; active mode first waits for a smile in
        // detectFacePosition.
        blinkAndSmile = !activeLiveness;
        skipRegServer = intent.getBooleanExtra("SKIP_REG_SERVER", false);
        flowType = intent.getStringExtra("FLOW_TYPE");
        // The frame processor added in setupCamera uses the timer and views created right after
        // it; the same sequence is repeated in onRequestPermissionsResult once access is granted.
        if (SdkHelper.hasPermissions(context, requiredPermissions)) {
            //getReferenceBitmap
            loadReferenceBitmap();
            //setupCamera
            setupCamera();
            //setupView
            setupView();
            //setup timer
            setupTimer();
            //setup paint to draw on frame preview
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    protected void onDestroy() {
        // cameraView stays null when permission was never granted, so each lifecycle call checks
        // it.
        super.onDestroy();
        if (cameraView != null)
            cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null)
            cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 is the request made in onCreate; a denial ends the activity with an error.
        if (requestCode == 10) {
            try {
                if (SdkHelper.hasPermissions(context, requiredPermissions)) {
                    loadReferenceBitmap();
                    //setupCamera
                    setupCamera();
                    //setupView
                    setupView();
                    //setup timer
                    setupTimer();
                    //setup paint to draw on frame preview
                    setupPaints();
                } else {
                    finishWithError("Missing Camera Permissions");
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
        if (cameraView != null)
            cameraView.open();
    }


    void loadReferenceBitmap(){
        // A null path is treated as empty, and then referenceBitmap stays null.
        String referencePath = SdkConfig.getFaceImagePath() == null ? "" : SdkConfig.getFaceImagePath();
        if (!referencePath.equals("")) {
            referenceBitmap = BitmapFactory.decodeFile(referencePath);
        }

    }

    void reset(){
        // Returns only the recording flags and counter to their start values; blinkAndSmile,
        // recordingFinished and the frame lists keep their values.
        analyzing = false;
        recording = false;
        videoReady = false;
        frameCounter = 0;
        runOnUiThread(() -> statusText.setText(SdkResources.status_position_face));
    }

    public float scaleX(float horizontal) {
        // The view width is divided by the frame height because frame and view sides are swapped;
        // the factor is recomputed on every call.
        scaleXFactor = (float)viewWidth / (float)frameHeight;
        return horizontal * scaleXFactor;
    }

    public float scaleY(float vertical) {
        scaleYFactor = (float)viewHeight / (float)frameWidth;
        return vertical * scaleYFactor;
    }

    void setupCamera(){
        cameraView = findViewById(R.id.camera_view);
        cameraView.setLifecycleOwner(this);
        // Sets the lens from the CAMERA_FACING extra.
        cameraView.setFacing(decideCameraFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        cameraView.addFrameProcessor(getFrameProcessor());
        cameraView.setAudio(com.otaliastudios.cameraview.controls.Audio.OFF);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Picks the largest preview size that fits within the display's width and height in
        // pixels.
        com.otaliastudios.cameraview.size.SizeSelector sSize = com.otaliastudios.cameraview.size.SizeSelectors.and(
                com.otaliastudios.cameraview.size.SizeSelectors.biggest(),
                com.otaliastudios.cameraview.size.SizeSelectors.maxWidth(width),
                com.otaliastudios.cameraview.size.SizeSelectors.maxHeight(height));
        cameraView.setPreviewStreamSize(sSize);
        cameraView.addCameraListener(new com.otaliastudios.cameraview.CameraListener() {
            @Override
            public void onCameraError(com.otaliastudios.cameraview.CameraException exception) {
                // A camera error shows the overlay, then stops timer and video and resets the
                // flags so detection can start over.
                runOnUiThread(() -> {
                    if(overlayLayout.getVisibility() != View.VISIBLE) overlayLayout.setVisibility(View.VISIBLE);
                });
                stopTimer();
                stopVideo();
                reset();
            }
            @Override
            public void onPictureTaken(PictureResult result) {
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                runOnUiThread(() -> {
                    if(overlayLayout.getVisibility() != View.VISIBLE) overlayLayout.setVisibility(View.VISIBLE);
                });
            }
            @Override
            public void onVideoTaken(VideoResult videoResult) {
                super.onVideoTaken(videoResult);
                // A recording is accepted only after recordingFinished with at least 4 counted
                // frames; removing the frame processors and setting videoReady stop further
                // analysis. Any other stop just clears recording so a new one can start.
                if(recordingFinished && frameCounter >= 4){
                    cameraView.clearFrameProcessors();
                    recordedVideo = videoResult;
                    frameCounter = 0;
                    videoReady = true;
                    onFinishRecord(videoResult);
                }
                recording = false;
            }
        });
        initFaceDetector();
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

    void setupTimer(){
        // 6000 ms countdown with a tick every 1200 ms; every tick sets tickReached, since no
        // remaining time can exceed 6000.
        recordTimer = new CountDownTimer(6000, 1200) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= 6000){
                    tickReached = true;
                }
            }

            @Override
            public void onFinish() {
                // No counted frames lets the next posed frame restart the timer; 4 or more ends
                // the recording for onVideoTaken. With 1 to 3 counted frames neither runs and
                // tickReached stays set until stopTimer clears it.
                if(frameCounter == 0){
                    tickReached = false;
                } else {
                    if(frameCounter >= 4) {
                        recordingFinished = true;
                        stopVideo();
                    }
                }
                // Stops once more when more than 60 frames were counted and a video was already
                // accepted.
                if(frameCounter > maxFrameCount && videoReady) {
                    stopVideo();
                    recordTimer.cancel();
                }
            }
        };
    }

    void setupView(){
        // These views are used by the frame processor and camera listener; they are assigned right
        // after setupCamera.
        statusText = findViewById(R.id.status_text);
        hintText = findViewById(R.id.hint_text);
        overlayLayout = findViewById(R.id.overlay_layout);
        promptIcon = findViewById(R.id.prompt_icon);
        framePreview = findViewById(R.id.frame_preview);
        statusText.setText(SdkResources.status_position_face);
    }

    void stopVideo(){
        // Stops only a running video; stopping leads to onVideoTaken, which decides whether the
        // recording is kept.
        if(cameraView.isTakingVideo())
            cameraView.stopVideo();
    }

    void takeVideo(){
        // Each attempt overwrites video.mp4 in the app's external files directory; recording is
        // set now and cleared in onVideoTaken.
        if (!recording) {
            File mFile = new File(getExternalFilesDir(null), "video.mp4");
            cameraView.takeVideo(mFile);
            recording = true;
        }
    }

    /**
     * Last failed head direction, chosen in detectFacePosition and turned into a hint string by
     * the frame processor.
     */
    private enum HeadPoseHint{
        NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT
    }

    /**
     * Result of detectFacePosition; the frame processor picks the status text from it.
     */
    private enum FacePosition{
        NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER,
        IN_POSITION_LEFT, IN_POSITION_RIGHT,IN_POSITION_UP, IN_POSITION_DOWN
    }

    public float translateX(float x) {
        // Mirrors horizontally: a centre at scaled x 540 in a 1080-wide view stays 540, while 100
        // becomes 980.
        return this.viewWidth - scaleX(x);
    }

    public float translateY(float y) {
        // Vertical position is scaled only, not mirrored.
        return scaleY(y);
    }


    /**
     * Receives the end of the frame-to-video conversion and starts the upload.
     */
    private static class VideoConvertCallback implements com.obrarel.e_verification_sdk.helper.ConversionCallback {
        /**
         * Keeps the activity for the length of the conversion so the result can start the upload.
         */
        private final FaceLivenessMatchingHMS outer;
        private final long startTime;
        private final VideoResult videoResult;

        VideoConvertCallback(FaceLivenessMatchingHMS outer, long startTime, VideoResult videoResult) {
            this.outer = outer;
            this.startTime = startTime;
            this.videoResult = videoResult;
        }

        @Override
        public void onComplete(String result) {
            // Only the exact string "success" counts; videoAvailable is set first so
            // verifyFaceLiveness uploads the converted file, and any other result ends the
            // activity with an error.
            if ("success".equals(result)) {
                outer.videoAvailable = true;
                outer.DismissProgressDialog();
                outer.verifyFaceLiveness(videoResult);
            } else {
                outer.finishWithError("User Video convert failed");
            }
        }
    }
}
