/*
 * Runs a camera screen that finds a face with ML Kit, coaches the user into a framed, front-facing
 * pose, and records while the pose holds, then builds a video from the captured frames and uploads
 * it. Each preview frame goes through onFrame, which waits for detection and grades the face with
 * analyzeFace; the first good frame starts recording and each later good frame is buffered in
 * pendingFrames. When recording stops, onVideoTaken keeps the clip only if at least 4 stable
 * frames were counted, and processVideo turns the buffer into video_converted.mp4. uploadVideoFile
 * then either runs liveness followed by feature-vector matching, joined in mergeResults, or does a
 * single face-video upload. Camera, timer and network callbacks all read and write the shared
 * flags, and the setup methods run only after camera permission is granted.
 */
package com.obrarel.e_verification_sdk.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import androidx.exifinterface.media.ExifInterface;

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
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.obrarel.e_verification_sdk.SdkConfig;
import com.obrarel.e_verification_sdk.SdkIcons;
import com.obrarel.e_verification_sdk.SdkIds;
import com.obrarel.e_verification_sdk.SdkLayouts;
import com.obrarel.e_verification_sdk.SdkResources;
import com.obrarel.e_verification_sdk.helper.FrameConverter;
import com.obrarel.e_verification_sdk.helper.SdkHelper;
import com.obrarel.e_verification_sdk.helper.VideoConverter;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.e_verification_sdk.root.BaseVerificationActivity;
import com.obrarel.middleware_service.MiddlewareService;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends through finishWithSuccess or finishWithError from the base activity, with a JSON string
 * whose top key is faceResult.
 */
public class FaceLivenessMatchingAuto extends BaseVerificationActivity
{
    /**
     * Set in onVideoTaken only when the clip is kept.
     */
    VideoResult recordedVideo;
    /**
     * Lets only one frame be analysed at a time; frames that arrive while it is true are dropped,
     * apart from recording their size.
     */
    Boolean processingFrame = false;

    FaceDetector faceDetector;
    /**
     * Decoded from the configured face image and turned upright from its EXIF orientation; sent
     * only by uploadFaceVideo, and stays null when no path is configured.
     */
    Bitmap referenceBitmap;
    /**
     * Set by takeVideo so that one run of good frames starts one recording; cleared by reset and
     * once the required stable-frame count is reached.
     */
    Boolean recordingStarted = false;
    CameraView cameraView;
    TextView instructionText;
    TextView statusText;
    ImageView previewImage;
    ImageView statusIcon;
    RelativeLayout overlayLayout;
    boolean debugEnabled = false;
    CountDownTimer stableTimer;
    /**
     * Once onVideoTaken sets this, onFrame skips analysis and onFinishRecord goes on to
     * conversion.
     */
    Boolean videoTakenFlag = false;
    String videoPathResult;
    String middlewareResponse;
    /**
     * Filled only while collectFrames is true; otherwise good frames go to pendingFrames.
     */
    List frameBitmaps = new ArrayList<>();
    List capturedFrames = new ArrayList<>();
    final int minStableFrames = 3;
    int faceDetectionMinSize = 3;
    final int maxStableFrames = 3;
    int stableFrameLimit = maxStableFrames;
    /**
     * Start point for the per-frame timing logged at the end of onFrame.
     */
    long lastFrameTime = System.nanoTime();
    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();
    float lastScale = -1.0f;
    /**
     * Both sizes are refreshed on every frame, even skipped ones, and scaleX/scaleY divide by them
     * to map face boxes into view pixels.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Filled in analyzeFace from the camera view size, and stay 0 until the first frame that has a
     * face.
     */
    int viewMinSide = 0;
    int viewMaxSide = 0;
    float scaleXFactor = 1.0f;
    float scaleYFactor = 1.0f;
    String flowType;
    String featureVector;
    /**
     * True when the largest face is within all three head-angle limits; analyzeFace writes it and
     * onFrame reads it only for IN_POSITION frames.
     */
    private boolean faceCenteredState;
    /**
     * Becomes true on the timer's first tick, which keeps onFrame from starting the timer again;
     * stopTimer clears it, and so does onFinish when no stable frames were counted.
     */
    private boolean timerStarted;
    /**
     * Set when the required stable-frame count is reached, so the timer's onFinish no longer stops
     * the recording itself.
     */
    private boolean recordingStopped;
    private boolean verifyVideo = true;
    private boolean collectFrames = false;
    /**
     * Set by a successful frame-to-video conversion; uploads then send video_converted.mp4 instead
     * of the camera's own file.
     */
    private boolean faceVerified = false;
    boolean exportFace;
    /**
     * Frames with their rotation, collected while the face is in position; this is the input to
     * framesToVideo. Cleared on out-of-position frames and by reset.
     */
    private List pendingFrames = new ArrayList();
    private VideoConverter videoConverterHelper = new VideoConverter();
    /**
     * The liveness and match responses arrive in separate callbacks, and mergeResults acts only
     * once both done flags are true.
     */
    private String livenessResultJson = null;
    private String matchResultJson = null;
    private boolean livenessDone = false;
    private boolean matchDone = false;

    String faceVerifyMethod;
    String userName;
    String icNumber;
    /**
     * Read from the intent only when the face-verification method is selected.
     */
    String fvSessionId;

    /**
     * Requested with request code 10, and onRequestPermissionsResult checks that same code.
     */
    private final String[] cameraPermissions =
            new String[]{Manifest.permission.CAMERA};
    private String cameraFacing = "FRONT";
    private FrameConverter imageConverter = new FrameConverter();
    private int detectionMode = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
    /**
     * Face Detection Parameters
     **/
    private int requiredStableFrames = 60;
    /**
     * Raised only in passive mode. It is also compared with 4 in onVideoTaken and in the timer's
     * onFinish.
     */
    private int stableFrameCount = 0;
    private FaceLivenessMatchingAuto.FaceDirection faceDirection =
            FaceDirection.NORMAL;
    /**
     * Face Detection Parameters
     **/
    private final Float maxEdgeRatio = 0.4F;
    private final Float minSmileProbability = 0.3F;
    /**
     * Starts as the inverse of ACTIVATE_ACTIVE_LIVENESS. In active mode it turns true when the
     * gesture is seen; that stops the current clip, and stable frames are counted from then on.
     */
    private boolean passiveMode = false;
    boolean activeLiveness;
    boolean skipRegServer;
    String lastError = "";

    /**
     * Compares height and width separately. It returns 2 when faceRect is larger in both, 1 when
     * larger in one, and 0 otherwise. For example, a 300x200 face against a 250x250 box is taller
     * but not wider, so the result is 1.
     */
    private int biggerRect(Rect faceRect, Rect bigRect) {
        Boolean biggerVertical = (faceRect.bottom - faceRect.top) > (bigRect.bottom - bigRect.top);
        Boolean biggerHorizontal = (faceRect.right - faceRect.left) > (bigRect.right - bigRect.left);
        if (biggerVertical || biggerHorizontal) {
            if (biggerVertical && biggerHorizontal) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Sends every preview frame to onFrame on the camera's frame-processing thread.
     */
    private FrameProcessor getFrameProcessor() {

        return frame -> onFrame(frame);
    }

    /**
     * Classification mode ALL is what makes the detector fill in the smile and eye-open
     * probabilities that analyzeFace compares.
     */
    private void initFaceDetector() {
        FaceDetectorOptions faceDetectorOptions =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(this.detectionMode)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .build();
        faceDetector = FaceDetection.getClient(faceDetectorOptions);
    }

    /**
     * Reports the match outcome without waiting for it; the callback only logs. Any exception is
     * caught and logged, so a failure here never stops the finishWithSuccess call that follows in
     * mergeResults.
     */
    private void sendUserInfo(JSONObject jsonObject) {
        ResponseListener emptyCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                Log.d(className, "Callback UserInfo" + response);
            }

            @Override
            public void onError(Exception error) {
                Log.d(className, "Error UserInfo" + error.getMessage());
            }
        };

        try {
            // Safely extract values with casting
            Object matchIdRaw = jsonObject.opt("faceIsMatch");
            // A value of the wrong type becomes null rather than an error. For example, a score of
            // 87 (an integer) becomes 87.0, while the string "87" becomes null.
            Boolean faceIsMatch = (matchIdRaw instanceof Boolean) ? (Boolean) matchIdRaw : null;

            Object scoreRaw = jsonObject.opt("score");
            Double score = (scoreRaw instanceof Number) ? ((Number) scoreRaw).doubleValue() : null;

            MiddlewareService service = SdkHelper.middlewareService;
            service.updateUserInfo
                    (userName, icNumber, service.getSessionId(), score, faceIsMatch)
                    .setCallback(emptyCallback)
                    .execute();
        } catch (Exception e) {
            Log.d(className, "Error calling sendUserInfo: " + e.getMessage());
        }
    }

    /**
     * Acts only after onVideoTaken has kept the clip. The wait text goes to the UI thread, and
     * conversion and upload run on a new thread so the camera callback returns at once.
     */
    private void onFinishRecord(VideoResult result) {

        if (this.videoTakenFlag) {
            runOnUiThread(() -> this.showWaitText());
            Runnable callback = () -> this.processVideo(result);
            new Thread(callback).start();
        }
    }

    /**
     * Checks whether each edge of rect2 lies strictly inside rect1's span on that edge's axis, and
     * returns 4, 6, 8 or 2 for the first match among left, right, top and bottom, or 0 for none.
     * For example, rect1 (0,0,100,100) and rect2 (50,-10,150,50) give 4, because left=50 lies
     * inside 0..100.
     */
    private int overlapRect(Rect rect1, Rect rect2) {
        Boolean overlapLeft = rect2.left > rect1.left && rect2.left < rect1.right;
        Boolean overlapRight = rect2.right > rect1.left && rect2.right < rect1.right;
        Boolean overlapTop = rect2.top > rect1.top && rect2.top < rect1.bottom;
        Boolean overlapBottom = rect2.bottom > rect1.top && rect2.bottom < rect1.bottom;
        if (overlapLeft) {
            return 4;
        } else if (overlapRight) {
            return 6;
        } else if (overlapTop) {
            return 8;
        } else {
            return overlapBottom ? 2 : 0;
        }
    }

    /**
     * Called from both the liveness and the matching callback, and does nothing until both results
     * are present, so the order in which they arrive does not matter. The liveness data is folded
     * into the match data, and the outcome is wrapped as {"faceResult": ...}.
     */
    private void mergeResults() {
        if (livenessDone && matchDone) {
            try {
                JSONObject livenessTop = new JSONObject(this.livenessResultJson);
                JSONObject livenessData = livenessTop.optJSONObject("data");
                JSONObject fvTop = new JSONObject(this.matchResultJson);
                JSONObject fvData = fvTop.optJSONObject("data");
                // A missing data object on either side ends the flow. The error message is the
                // liveness message if present, then the match message, then a fixed text.
                if (livenessData == null || fvData == null) {
                    String livenessMessage = livenessTop.has("message") ? livenessTop.getString("message") : "";
                    String fvMessage = fvTop.has("message") ? fvTop.getString("message") : "";

                    String errorMessage = !livenessMessage.isEmpty() ? livenessMessage :
                            !fvMessage.isEmpty() ? fvMessage :
                                    "Invalid data in one or both results.";

                    finishWithError(errorMessage);
                    return;
                }
                // Every liveness key except featureVector and livenessEnabled is copied in, and on
                // a clash the liveness value replaces the match value.
                Iterator<String> keys = livenessData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"featureVector".equals(key) && !"livenessEnabled".equals(key)) {
                        fvData.put(key, livenessData.get(key));
                    }
                }
                // The session id from the liveness response replaces any id in the match response.
                if (livenessTop.has("sessionId")) {
                    fvTop.put("sessionId", livenessTop.optString("sessionId"));
                }
                File videoFile = new File(getExternalFilesDir(
                        null).getPath() + "/video_converted.mp4");
                fvTop.put("videoPath", videoFile.getAbsolutePath());
                fvTop.put("data", fvData);
                JSONObject data = new JSONObject();
                data.put("faceResult", fvTop);
                // Only a status equal to the string "success" goes on. A missing status, "failed",
                // or a non-string value such as true ends with an error.
                Object statusObj = fvTop.opt("status");
                String status = (statusObj instanceof String) ? (String) statusObj : null;

                if (!"success".equals(status)) {
                    Log.d(className, "Status not successful: " + status);
                    String errorMessage = "Invalid status, unable to send user info.";
                    finishWithError(errorMessage);
                    return;
                }

                sendUserInfo(fvData);
                finishWithSuccess(data.toString());
            } catch (JSONException e) {
                finishWithError("Error merging results: " + e.getMessage());
            }
        }
    }

    /**
     * Returns NONE for an empty face list and leaves the counter and pose state untouched.
     * Otherwise it grades the widest face for pose, maps its box into view pixels, and compares
     * that box with an outer box and an inner box. Off-pose and failed placements reset
     * stableFrameCount.
     */
    private FacePosition analyzeFace(List<Face> list, InputImage inputImage) {

        FacePosition facePos = FacePosition.NONE;
        if (list.size() > 0) {
            int top;
            int maxSide = Math.max(this.cameraView.getHeight(), this.cameraView.getWidth());
            int minSide = Math.min(this.cameraView.getHeight(), this.cameraView.getWidth());
            float ratio = (float) maxSide / (float) minSide;
            if (this.debugEnabled) {
                Log.d(className, "CAMERA VIEW HEIGHT: " + maxSide);
                Log.d(className, "CAMERA VIEW WIDTH: " + minSide);
                Log.d(className, "CAMERA VIEW RATIO: " + ratio);
            }
            this.viewMaxSide = maxSide;
            this.viewMinSide = minSide;
            // A tall view (ratio 2 or more) gets a narrower inner band. For a 1080x2340 view the
            // ratio is about 2.17, so the inner box spans rows 7 to 10 of 16, that is y 1023 to
            // 1462.
            if (ratio < 2.0F) {
                top = 6;
            } else {
                top = 7;
            }
            int bottom;
            if (ratio < 2.0F) {
                bottom = 11;
            } else {
                bottom = 10;
            }
            if (this.debugEnabled) {
                Log.d(className, "Top ratio " + top);
                Log.d(className, "Bottom ratio " + bottom);
            }

            // With a 1080x2340 view, the outer box is (50,292,1030,2193) and the inner box is
            // (270,1023,810,1462), using integer division.
            Rect bigBox = new Rect(50, 2 * maxSide / 16, minSide - 50, 15 * maxSide / 16);
            Rect smallBox = new Rect(4 * minSide / 16, top * maxSide / 16, 12 * minSide / 16, bottom * maxSide / 16);
            Face biggestFace = null;

            float eulerX;
            // Keeps the face with the widest bounding box; on equal widths the earlier face stays.
            for (Face face : list) {
                if (biggestFace == null) {
                    biggestFace = face;
                }
                if (face.getBoundingBox().width() > biggestFace.getBoundingBox().width()) {
                    biggestFace = face;
                }
            }
            eulerX = biggestFace.getHeadEulerAngleX();

            // The pitch limits are not symmetric: strictly between -10 and 20. Yaw must then be
            // within ±12.5 and roll within ±7.5, both inclusive.
            faceCenteredState = eulerX > -10.0F && eulerX < 20.0F;

            if (faceCenteredState) {
                faceCenteredState = biggestFace.getHeadEulerAngleY() >= -12.5D && biggestFace.getHeadEulerAngleY() <= 12.5D &&
                        biggestFace.getHeadEulerAngleZ() >= -7.5D && biggestFace.getHeadEulerAngleZ() <= 7.5D;
            }

            if (faceCenteredState) {
                faceDirection = FaceDirection.NORMAL;
                // Active-liveness gesture: a smile with both eyes mostly closed switches to
                // passive mode and stops the current clip, so counting starts with this frame.
                if (!passiveMode &&
                        biggestFace.getSmilingProbability() > minSmileProbability &&
                        biggestFace.getLeftEyeOpenProbability() < maxEdgeRatio &&
                        biggestFace.getRightEyeOpenProbability() < maxEdgeRatio) {
                    passiveMode = true;
                    stopVideo();
                }
                if (passiveMode) {
                    stableFrameCount++;
                }
            } else {
                // Pitch is checked before yaw. A failure on roll alone matches none of these
                // branches and keeps the previous faceDirection.
                if (eulerX <= -10.0F) {
                    faceDirection = FaceDirection.DOWNWARD;
                } else if (eulerX >= 20.0F) {
                    faceDirection = FaceDirection.UPWARD;
                } else if (biggestFace.getHeadEulerAngleY() < -12.5F) {
                    faceDirection = FaceDirection.LEFT;
                } else if (biggestFace.getHeadEulerAngleY() > 12.5F) {
                    faceDirection = FaceDirection.RIGHT;
                }

                stableFrameCount = 0;
                faceCenteredState = false;
            }

            Log.d(className, "Euler X : " + String.valueOf(eulerX));
            Log.d(className, "Euler Y : " + String.valueOf(biggestFace.getHeadEulerAngleY()));
            Log.d(className, "Euler Z : " + String.valueOf(biggestFace.getHeadEulerAngleZ()));
            Log.d(className, "Frame counter : " + String.valueOf(stableFrameCount));

            // The bitmap is allocated for every frame with a face, but it is drawn on and shown
            // only in debug mode.
            Bitmap canvasBitmap = Bitmap.createBitmap(minSide, maxSide, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            // translateX mirrors across the view's short side. For example, with viewMinSide 1080
            // and frameHeight 720 the scale is 1.5, so a face center at x=200 maps to
            // 1080-300=780.
            float centerX = this.translateX(biggestFace.getBoundingBox().centerX());
            float centerY = this.translateY(biggestFace.getBoundingBox().centerY());
            float halfWidth = this.scaleX((float) biggestFace.getBoundingBox().width() / 2.0F);
            float halfHeight = this.scaleY((float) biggestFace.getBoundingBox().height() / 2.0F);
            Rect faceCircle = new Rect((int) (centerX - halfWidth), (int) (centerY - halfHeight), (int) (centerX + halfWidth), (int) (centerY + halfHeight));
            // The face must fit inside the outer box and must also fully cover the inner box.
            Boolean withinBigBox = this.withinRect(faceCircle, bigBox);
            Boolean withinSmallBox = this.withinRect(smallBox, faceCircle);
            int biggerBig = this.biggerRect(faceCircle, bigBox);
            int biggerSmall = this.biggerRect(faceCircle, smallBox);
            if (this.debugEnabled) {
                Log.d(className, "BIG BOX's RECT: " + bigBox.top + " " + bigBox.bottom + " " + bigBox.left + " " + bigBox.right);
                Log.d(className, "FACE's RECT: " + faceCircle.top + " " + faceCircle.bottom + " " + faceCircle.left + " " + faceCircle.right);
                Log.d(className, "SMALL BOX's RECT: " + smallBox.top + " " + smallBox.bottom + " " + smallBox.left + " " + smallBox.right);
                Log.d(className, "WITHIN BIG BOX ? " + (withinBigBox ? "YES" : "NO"));
                Log.d(className, "WITHIN SMALL BOX ? " + (withinSmallBox ? "YES" : "NO"));
            }

            if (withinBigBox && withinSmallBox) {
                facePos = FacePosition.IN_POSITION;
            } else if (!withinBigBox && !withinSmallBox) {
                facePos = FacePosition.NOT_IN_POSITION;
                stableFrameCount = 0;
            } else {
                if (this.debugEnabled) {
                    Log.d(className, "BIG BOX INDICATOR : " + biggerBig);
                    Log.d(className, "SMALL BOX INDICATOR : " + biggerSmall);
                }

                // Face smaller than the outer box and larger than the inner box in both sizes, yet
                // failing one containment, means it is off center. The overlapRect results are not
                // kept.
                if (biggerBig == 0 && biggerSmall == 2) {
                    if (!withinBigBox) {
                        this.overlapRect(faceCircle, bigBox);
                    } else {
                        this.overlapRect(smallBox, faceCircle);
                    }

                    facePos = FacePosition.NOT_IN_CENTER;
                } else if (biggerBig != 2 && biggerBig != 1) {
                    if (biggerSmall == 0 || biggerSmall == 1) {
                        facePos = FacePosition.TOO_SMALL;
                    }
                } else {
                    facePos = FacePosition.TOO_LARGE;
                }
                stableFrameCount = 0;
            }
            if (this.debugEnabled) {
                Paint facePaint;
                if (facePos == FacePosition.IN_POSITION) {
                    facePaint = greenPaint;
                } else {
                    facePaint = bluePaint;
                }

                canvas.drawRect(faceCircle, facePaint);
                canvas.drawRect(bigBox, redPaint);
                canvas.drawRect(smallBox, redPaint);
                this.activity.runOnUiThread(() -> this.showPreviewBitmap(canvasBitmap));
            }
        }
        return facePos;
    }

    /**
     * Must run on the UI thread; analyzeFace posts it there.
     */
    private void showPreviewBitmap(Bitmap bitmap) {

        this.previewImage.setImageBitmap(bitmap);
    }

    /**
     * Requires setupTimer to have run, since stableTimer is created there.
     */
    private void stopTimer() {

        this.stableTimer.cancel();
        timerStarted = false;
    }

    /**
     * Drives the whole capture flow. It converts the frame, waits for detection on this worker
     * thread, and then updates the instruction, the timer, the recording and the frame buffers
     * from the returned position.
     */
    private void onFrame(Frame frame) {
        if (this.debugEnabled) {
            Log.d(className, "FRAME HEIGHT:" + frame.getSize().getHeight());
            Log.d(className, "FRAME WIDTH: " + frame.getSize().getWidth());
        }
        this.frameWidth = frame.getSize().getWidth();
        this.frameHeight = frame.getSize().getHeight();

        if (!processingFrame && !videoTakenFlag) {
            processingFrame = true;
            InputImage inputImage = null;
            Bitmap frameBitmap = null;
            // NV21 byte arrays and media Images are handled. Any other data class leaves
            // inputImage null, which the try block below turns into the error path.
            if (frame.getDataClass() == byte[].class) {
                inputImage = InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), InputImage.IMAGE_FORMAT_NV21);
                frameBitmap = this.imageConverter.frameToBitmap(frame);
            } else if (frame.getDataClass() == Image.class) {
                Image mediaImage = (Image) frame.getData();
                inputImage = InputImage.fromMediaImage(mediaImage, frame.getRotationToUser());
                frameBitmap = this.imageConverter.imageToBitmap(mediaImage);
            }
            try {
                if (inputImage == null) throw new Exception("The inputImage Is null");
                // Tasks.await blocks until detection finishes; it may not be used on the main
                // thread, which is why this runs in the frame processor.
                List<Face> faces = Tasks.await(this.faceDetector.process(inputImage));
                FacePosition facePosition = this.analyzeFace(faces, inputImage);

                // Checked again because onVideoTaken may have set the flag while detection was
                // running.
                if (!this.videoTakenFlag) {
                    if (facePosition == FacePosition.IN_POSITION) {
                        if (this.faceCenteredState) {
                            if (!timerStarted) {
                                this.stableTimer.start();
                            }
                            // The first good frame starts recording and shows the hint for the
                            // current mode: hold still in passive mode, the gesture hint in active
                            // mode.
                            if (!recordingStarted) {
                                takeVideo();
                                Runnable updateInstruction = this.passiveMode ?
                                        () -> {
                                            instructionText.setText(SdkResources.holdStill);
                                            statusIcon.setImageResource(SdkIcons.statusInPosition);
                                        }
                                        : () -> {
                                    instructionText.setText(SdkResources.activeLivenessHint);
                                    statusIcon.setImageResource(SdkIcons.statusInPosition);
                                };
                                this.runOnUiThread(updateInstruction);
                            }

                            // Every good frame is buffered, and later frames continue the same
                            // buffer until it is cleared.
                            if (frameBitmap != null) {
                                if (collectFrames) {
                                    frameBitmaps.add(frameBitmap);
                                } else {
                                    pendingFrames.add(new FrameData(frameBitmap, frame.getRotationToUser()));
                                }

                            }

                            // Reaching 60 passive frames ends capture. The timer is cancelled, the
                            // overlay is hidden, and stopVideo leads to onVideoTaken, which keeps
                            // the clip because the count is at least 4. pendingFrames stays for
                            // the conversion.
                            if (this.stableFrameCount >= this.requiredStableFrames) {
                                this.recordingStopped = true;
                                this.stableTimer.cancel();
                                frameBitmaps.clear();
                                Log.d(className, "CameraView - Stop Recording Video at Frame " + String.valueOf(this.stableFrameCount));
                                this.runOnUiThread(() -> {
                                    this.overlayLayout.setVisibility(View.INVISIBLE);
                                });
                                stopVideo();
                                this.recordingStarted = false;
                            }
                        } else {
                            // The face is in the box but the pose is off. The message follows
                            // faceDirection, with NORMAL falling back to look straight, and the
                            // timer and recording stop. pendingFrames is not cleared on this path.
                            String instruction = this.getString(SdkResources.lookStraight);
                            switch (this.faceDirection) {
                                case LEFT -> instruction = this.getString(SdkResources.faceLeft);
                                case RIGHT -> instruction = this.getString(SdkResources.faceRight);
                                case UPWARD -> instruction = this.getString(SdkResources.faceUpward);
                                case DOWNWARD -> instruction = this.getString(SdkResources.faceDownward);
                            }
                            String showInstruction = instruction;
                            runOnUiThread(() -> {
                                this.showInstruction(showInstruction);
                            });
                            this.stopTimer();
                            this.stopVideo();
                        }
                    } else {
                        // Placement failed, so the buffered frames are dropped and the next good
                        // run starts from an empty buffer. NOT_IN_CENTER reaches the default case
                        // and changes only the log.
                        this.frameBitmaps.clear();
                        this.pendingFrames.clear();
                        switch (facePosition) {
                            case NONE -> {
                                Log.d(className, "Face Outside" + "- no face");
                                this.runOnUiThread(() -> {
                                    instructionText.setText(SdkResources.positionFace);
                                });
                            }
                            case NOT_IN_POSITION -> {
                                Log.d(className, "Face Outside" + "- both fail");
                                this.runOnUiThread(() -> {
                                    instructionText.setText(SdkResources.positionFace);
                                });
                            }
                            case TOO_LARGE -> {
                                Log.d(className, "Face Outside" + "- big box fail");
                                this.runOnUiThread(() -> {
                                    instructionText.setText(SdkResources.moveFurther);
                                });
                            }
                            case TOO_SMALL -> {
                                Log.d(className, "Face Outside" + "- small box fail");
                                this.runOnUiThread(() -> {
                                    instructionText.setText(SdkResources.moveCloser);
                                });
                            }
                            default -> Log.d(className, "Face Outside" + "- default case ");
                        }
                        this.runOnUiThread(() -> {
                            this.showHintDefault();
                        });
                        this.stopTimer();
                        this.stopVideo();
                    }
                }
            } catch (Exception e) {
                // Any failure in conversion, detection or grading stops the timer and the
                // recording, and reset clears the buffer and brings back the start text.
                runOnUiThread(() -> {
                    this.overlayLayout.setVisibility(View.INVISIBLE);
                });
                this.stopTimer();
                this.stopVideo();
                this.reset();
            }
            // Milliseconds since the previous analysed frame; for example, 66,000,000 ns logs as
            // 66.
            long frameTime = (System.nanoTime() - this.lastFrameTime) / 1000000L;
            Log.d(className, "System Time: " + frameTime);
            this.lastFrameTime = System.nanoTime();
            processingFrame = false;
        }
    }

    /**
     * Must run on the UI thread. It shows the message and puts the status back to idle.
     */
    private void showInstruction(String msg) {

        this.instructionText.setText(msg);
        this.overlayLayout.setVisibility(View.INVISIBLE);
        this.statusIcon.setImageResource(SdkIcons.statusIdle);
    }

    private void showHintDefault() {

        this.overlayLayout.setVisibility(View.INVISIBLE);
        this.statusIcon.setImageResource(SdkIcons.statusIdle);
    }

    private void showStartText() {

        this.instructionText.setText(SdkResources.positionFace);
    }

    /**
     * True when rect1 lies fully inside rect2, edges included. For example, (10,10,20,20) lies
     * inside (0,0,20,20) even though the right edges are equal.
     */
    private boolean withinRect(Rect rect1, Rect rect2) {

        return rect2.top <= rect1.top && rect2.left <= rect1.left && rect2.right >= rect1.right && rect2.bottom >= rect1.bottom;
    }

    /**
     * Runs on the worker thread started by onFinishRecord. It writes the buffered frames as
     * video_converted.mp4 in the app's external files dir, and VideoConvertCallback continues with
     * the upload.
     */
    private void processVideo(VideoResult result) {

        long realTimeMs = System.currentTimeMillis();
        if (verifyVideo) {
            ShowProgressDialog("", getString(SdkResources.processingVideo));
            videoConverterHelper.framesToVideo(pendingFrames, this.getExternalFilesDir(null).getPath() + "/video_converted.mp4",
                    new VideoConvertCallback(realTimeMs, result));
        }
    }

    private void showWaitText() {

        this.instructionText.setText(SdkResources.pleaseWait);
        this.overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the session, chooses which file to send, and then follows one of two chains. Face
     * verification runs submitLiveness, then livenessCallback, then verifyFeatureVector, then
     * middlewareCallback, then mergeResults. Any other method runs uploadFaceVideo, then
     * uploadCallback, then finishFaceVideoUpload.
     */
    private void uploadVideoFile(VideoResult result) {
        if (!SdkHelper.middlewareService.isSessionValid()) {
            finishWithError(this.getResources().getString(SdkResources.invalidSession));
            return;
        }

        this.ShowProgressDialog("", getString(SdkResources.uploadingVideo));
        File file = result.getFile();

        // The converted file is used only when the conversion succeeded; otherwise the camera's
        // video.mp4 is sent.
        if (verifyVideo && faceVerified) {
            file = new File(this.getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        }
        // Adds the local video path to the server response and finishes with it as the face
        // result.
        ResponseListener uploadCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                middlewareResponse = (String) response;

                File videoFile = result.getFile();
                if (verifyVideo && faceVerified) {
                    videoFile = new File(FaceLivenessMatchingAuto.this.getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                }

                videoPathResult = SdkHelper.putJsonValue(
                        middlewareResponse, "videoPath", videoFile.getAbsolutePath());

                FaceLivenessMatchingAuto.this.finishFaceVideoUpload();
            }

            @Override
            public void onError(Exception error) {
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                finishWithError(error.getMessage());
            }
        };
        // Created but never used
        new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                Log.d(className, "Callback UserInfo" + response);
            }

            @Override
            public void onError(Exception error) {
                Log.d(className, "Error UserInfo" + error.getMessage());
            }
        };
        // Stores the matching response and marks it done, so mergeResults can join it with the
        // earlier liveness result.
        ResponseListener middlewareCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                Log.d(className, "Middleware Callback: " + response);
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                matchResultJson = (String) response;
                matchDone = true;
                mergeResults();
            }

            @Override
            public void onError(Exception error) {
                Log.d(className, "Error Middleware Callback: " + error.getMessage());
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                finishWithError("Error on verifyFeatureVector: " + error.getMessage());
            }
        };
        // Goes on only when data.livenessDetected is true; a missing data object or a false value
        // ends with an error. It keeps the feature vector and the liveness result, then asks the
        // service to match that vector.
        ResponseListener livenessCallback = new ResponseListener() {
            @Override
            public void onCompleted(Object response) {
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                try {
                    // Parse the JSON response
                    JSONObject jsonObject = new JSONObject((String) response);
                    JSONObject data = jsonObject.optJSONObject("data");
                    boolean livenessDetected = (data != null && data.optBoolean("livenessDetected", false));

                    // Continue only if liveness was detected
                    if (livenessDetected) {
                        // A missing featureVector becomes an empty string and is still sent for
                        // matching.
                        featureVector = data.optString("featureVector");
                        middlewareResponse = (String) response;

                        File videoFile = result.getFile();
                        if (verifyVideo && faceVerified) {
                            videoFile = new File(FaceLivenessMatchingAuto.this.getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                        }
                        videoPathResult = SdkHelper.putJsonValue(
                                (String) response, "videoPath", videoFile.getAbsolutePath());

                        livenessDone = true;
                        livenessResultJson = videoPathResult;
                        // On the first pass matchDone is still false here, so this call returns
                        // without merging; the merge happens in middlewareCallback.
                        mergeResults();

                        try {
                            MiddlewareService service = SdkHelper.middlewareService;
                            service.verifyFeatureVector(
                                            fvSessionId,
                                            service.getSessionId(),
                                            userName,
                                            icNumber,
                                            featureVector,
                                            skipRegServer,
                                            flowType)
                                    .setCallback(middlewareCallback)
                                    .execute();
                        } catch (Exception e) {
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
            public void onError(Exception error) {
                Log.d(className, "Error ON fvCallBack: " + error.getMessage());
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                finishWithError("Error on faceLiveness: " + error.getMessage());
            }
        };


        try {
            // Call API based on method
            if (SdkConfig.METHOD_FACE_VERIFICATION.equals(faceVerifyMethod)) {
                SdkHelper.middlewareService.submitLiveness(
                                userName,
                                icNumber,
                                file,
                                getSdkExtraInfo())
                        .setCallback(livenessCallback)
                        .execute();
            } else {
                SdkHelper.middlewareService.uploadFaceVideo(
                                referenceBitmap,
                                file,
                                exportFace,
                                getSdkExtraInfo())
                        .setCallback(uploadCallback)
                        .execute();
            }
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    /**
     * The stored response is inserted as raw JSON. For example, {"a":1} becomes {"faceResult":
     * {"a":1}}, and a null value becomes the literal null.
     */
    void finishFaceVideoUpload() {
        String jsonFormatString = "{\"faceResult\": %s}";
        String sendData = String.format(jsonFormatString, videoPathResult);
        finishWithSuccess(sendData);
    }

    /**
     * Stops early when the base activity is finishing or the session is invalid. It reads the
     * launch extras, then runs the five setup steps if camera permission is held, or requests it
     * with code 10 otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(SdkLayouts.faceLivenessMatchingAuto);
        this.contentView = findViewById(SdkIds.contentView);

        if (!SdkHelper.middlewareService.isSessionValid()) {
            finishWithError("Invalid session");
            return;
        }

        Intent passedIntent = getIntent();
        this.faceVerifyMethod = passedIntent.getStringExtra("FACE_VERIFY_METHOD");

        // The name, IC number and FV session id are needed only by the verification chain, so they
        // are read only for that method.
        if(SdkConfig.METHOD_FACE_VERIFICATION.equals(this.faceVerifyMethod)) {
            this.userName = passedIntent.getStringExtra("NAME");
            this.icNumber = passedIntent.getStringExtra("IC_NUMBER");
            this.fvSessionId = passedIntent.getStringExtra("FV_SESSION_ID");
        }
        exportFace = passedIntent.getBooleanExtra("EXPORT_FACE", false);
        this.cameraFacing = passedIntent.getStringExtra("CAMERA_FACING");
        this.activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Without active liveness, stable frames are counted from the start; with it, counting
        // waits for the smile-with-closed-eyes gesture.
        passiveMode = !activeLiveness;
        skipRegServer = passedIntent.getBooleanExtra("SKIP_REG_SERVER", false);
        flowType = passedIntent.getStringExtra("FLOW_TYPE");
        if (SdkHelper.hasPermissions(this.context, this.cameraPermissions)) {
            this.loadReferenceBitmap();
            this.setupCamera();
            this.setupView();
            this.setupTimer();
            this.setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, this.cameraPermissions, 10);
        }
    }


    /**
     * The null check covers the case where permission was refused and setupCamera never ran;
     * onPause and onResume use the same guard.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (this.cameraView != null) this.cameraView.destroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (this.cameraView != null) this.cameraView.close();
    }

    /**
     * Runs the same setup as onCreate once the user grants access; a refusal or any setup
     * exception ends the activity with an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                if (SdkHelper.hasPermissions(this.context, this.cameraPermissions)) {
                    this.loadReferenceBitmap();
                    this.setupCamera();
                    this.setupView();
                    this.setupTimer();
                    this.setupPaints();
                } else {
                    this.finishWithError("Missing Camera Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.finishWithError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (this.cameraView != null) this.cameraView.open();
    }

    /**
     * A null path is treated as empty and leaves referenceBitmap null. If reading the EXIF data
     * fails, the decoded bitmap is kept without rotation.
     */
    void loadReferenceBitmap() {
        String nricImage = SdkConfig.getFaceImagePath() == null ? "" : SdkConfig.getFaceImagePath();
        if (!nricImage.equals("")) {
            this.referenceBitmap = BitmapFactory.decodeFile(nricImage);
            try {
                ExifInterface exif = new ExifInterface(nricImage);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                this.referenceBitmap = FrameConverter.rotateBitmap(this.referenceBitmap, FrameConverter.exifToDegrees(orientation));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the next good frame start a fresh recording with an empty buffer. It does not change
     * stableFrameCount or frameBitmaps, and the start text is posted to the UI thread.
     */
    void reset() {
        this.processingFrame = false;
        this.recordingStarted = false;
        this.videoTakenFlag = false;
        this.pendingFrames.clear();
        this.runOnUiThread(() -> {
            this.showStartText();
        });
    }

    /**
     * Maps frame x to view pixels using the view's short side over the frame height. For example,
     * 1080/720=1.5, so 100 becomes 150.
     */
    public float scaleX(float horizontal) {

        scaleXFactor =
                (float) this.viewMinSide / (float) this.frameHeight;
        return horizontal * scaleXFactor;
    }

    /**
     * Maps frame y using the view's long side over the frame width; for example, 2340/1280 is
     * about 1.83.
     */
    public float scaleY(float vertical) {
        scaleYFactor =
                (float) this.viewMaxSide / (float) this.frameWidth;
        return vertical * scaleYFactor;
    }

    /**
     * Binds the camera to this activity's lifecycle, attaches the frame processor and listener,
     * and creates the face detector.
     */
    void setupCamera() {

        this.cameraView = this.findViewById(SdkIds.cameraView);
        cameraView.setLifecycleOwner(this);

        this.cameraView.setFacing(decideCameraFacing(cameraFacing));
        this.cameraView.setMode(Mode.PICTURE);
        this.cameraView.addFrameProcessor(this.getFrameProcessor());
        this.cameraView.setAudio(Audio.OFF);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        // Chooses the largest preview size that fits within both screen dimensions.
        SizeSelector sizeSelector = SizeSelectors.and(SizeSelectors.biggest(), SizeSelectors.maxWidth(screenWidth), SizeSelectors.maxHeight(screenHeight));
        this.cameraView.setPreviewStreamSize(sizeSelector);
        this.cameraView.addCameraListener(
                new CameraListener() {
                    // A camera error shows the overlay and puts capture back to its starting
                    // state.
                    @Override
                    public void onCameraError(CameraException exception) {
                        runOnUiThread(() -> {
                            overlayLayout.setVisibility(View.VISIBLE);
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
                            overlayLayout.setVisibility(View.VISIBLE);
                        });
                    }

                    // Keeps the clip only when at least 4 stable frames were counted. Frame
                    // analysis is then detached so no further frames change state; shorter clips
                    // are thrown away through reset.
                    @Override
                    public void onVideoTaken(VideoResult result) {
                        super.onVideoTaken(result);
                        if (stableFrameCount >= 4) {
                            FaceLivenessMatchingAuto.this.cameraView.clearFrameProcessors();
                            FaceLivenessMatchingAuto.this.stableFrameCount = 0;
                            FaceLivenessMatchingAuto.this.recordedVideo = result;
                            FaceLivenessMatchingAuto.this.videoTakenFlag = true;
                            FaceLivenessMatchingAuto.this.onFinishRecord(result);
                        } else {
                            FaceLivenessMatchingAuto.this.reset();
                        }

                    }
                });
        this.initFaceDetector();
    }

    void setupPaints() {

        this.redPaint.setAntiAlias(true);
        this.redPaint.setColor(Color.RED);
        this.redPaint.setStyle(Paint.Style.STROKE);
        this.redPaint.setStrokeWidth(2.0F);
        this.bluePaint.setAntiAlias(true);
        this.bluePaint.setColor(Color.BLUE);
        this.bluePaint.setStyle(Paint.Style.STROKE);
        this.bluePaint.setStrokeWidth(2.0F);
        this.greenPaint.setAntiAlias(true);
        this.greenPaint.setColor(Color.GREEN);
        this.greenPaint.setStyle(Paint.Style.STROKE);
        this.greenPaint.setStrokeWidth(2.0F);
        this.yellowPaint.setAntiAlias(true);
        this.yellowPaint.setColor(Color.YELLOW);
        this.yellowPaint.setStyle(Paint.Style.STROKE);
        this.yellowPaint.setStrokeWidth(4.0F);
    }

    /**
     * A 3-second timer with 1-second ticks. When it ends, no stable frames lets it be started
     * again, 4 or more stops recording so the clip can be kept, and 1 to 3 does nothing. It is
     * ignored once recordingStopped is set.
     */
    void setupTimer() {
        this.stableTimer = new CountDownTimer(3000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished never goes above 3000, so every tick, starting with the
                // first, sets the flag.
                if (millisUntilFinished <= 3000L) {
                    timerStarted = true;
                }
            }

            @Override
            public void onFinish() {
                if (!FaceLivenessMatchingAuto.this.recordingStopped) {
                    if (FaceLivenessMatchingAuto.this.stableFrameCount == 0) {
                        FaceLivenessMatchingAuto.this.timerStarted = false;
                    } else if (FaceLivenessMatchingAuto.this.stableFrameCount >= 4) {
                        FaceLivenessMatchingAuto.this.stopVideo();
                    }
                }

            }
        };
    }

    void setupView() {
        this.instructionText = this.findViewById(SdkIds.instructionText);
        this.statusText = this.findViewById(SdkIds.statusText);
        this.overlayLayout = this.findViewById(SdkIds.overlayLayout);
        this.statusIcon = this.findViewById(SdkIds.statusIcon);
        this.previewImage = this.findViewById(SdkIds.previewImage);
        this.instructionText.setText(SdkResources.lookStraight);
    }

    /**
     * Stops only an active recording; stopping leads to onVideoTaken, which decides whether the
     * clip is kept.
     */
    void stopVideo() {
        if (this.cameraView.isTakingVideo()) {

            this.cameraView.stopVideo();
        }

    }

    /**
     * Starts at most one recording until reset or the stable limit clears recordingStarted, and
     * never after a clip has been kept.
     */
    void takeVideo() {
        if (!recordingStarted && !videoTakenFlag) {
            recordingStarted = true;
            if (!cameraView.isTakingVideo()) {
                cameraView.takeVideo(new File(getExternalFilesDir(null), "video.mp4"));
            }
        }
    }

    /**
     * Mirrors horizontally after scaling, so frame x=0 lands on the view's right edge.
     */
    public float translateX(float x) {

        return (float) this.viewMinSide - this.scaleX(x);
    }

    public float translateY(float y) {

        return this.scaleY(y);
    }

    /**
     * Which head angle is out of range; onFrame turns it into the instruction shown to the user.
     */
    private enum FaceDirection {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT;
    }

    /**
     * Result of placing the face box against the outer and inner boxes in analyzeFace.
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
        IN_POSITION_DOWN;
    }

    /**
     * Holds the camera result and start time until conversion ends. Success marks the converted
     * file as usable and starts the upload; failure ends the activity with an error.
     */
    private class VideoConvertCallback implements VideoConverterListener {

        private final long startTime;
        private final VideoResult result;

        private VideoConvertCallback(long startTime, VideoResult result) {
            this.startTime = startTime;
            this.result = result;
        }

        public void onComplete(boolean isSuccess) {
            if (isSuccess) {
                FaceLivenessMatchingAuto.this.faceVerified = true;
                FaceLivenessMatchingAuto.this.DismissProgressDialog();
                FaceLivenessMatchingAuto.this.uploadVideoFile(result);
            } else {
                FaceLivenessMatchingAuto.this.finishWithError("User Video convert failed");
            }

            new StringBuilder("ffmpeg processing time: ").append((double) (System.currentTimeMillis() - startTime) * 1.0E-9D);
        }
    }
}
