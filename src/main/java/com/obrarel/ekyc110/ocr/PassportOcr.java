/*
 * Runs a camera activity that captures the front page of a passport, optionally checks each
 * preview frame for quality, and uploads the chosen image to the eKYC service. Setup runs in
 * onCreate, or in the permission callback if camera access has to be requested first; getAttribute
 * reads the intent extras and sets the quality-mode flags. The frame processor from
 * createQualityFrameProcessor writes the latest quality result into shared fields. It drives the
 * overlay, captions and an auto-capture countdown, and it feeds onQualityImageTaken, which shows a
 * review dialog or uploads at once. Before an upload, handlePassportCaptureAndUpload and
 * onImageTaken require either HMS to be present or ML Kit to find a face in the image.
 * UploadPassport then ends the activity with the returned transaction id or an error.
 */
package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.IntegerResources;
import com.obrarel.ekyc110.LayoutResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.StyleResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.FileHelper;
import com.obrarel.ekyc110.model.PassportInfo;
import com.obrarel.ekyc110.quality.QualityChecker;
import com.obrarel.ekyc110.quality.QualityResult;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Relies on inherited members such as cameraView, btnCapture, ivIdScanOverlay, tvCaption, TAG and
 * the finish, progress-dialog and frame-conversion helpers.
 */
public class PassportOcr extends OcrCaptureImage
{
    /**
     * Request code that onRequestPermissionsResult matches to resume setup after the camera
     * permission prompt.
     */
    private static final int PERMISSION_TAG = 10;
    private final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    PassportInfo passportInfo = new PassportInfo();
    /**
     * Set to true at the start of UploadPassport.
     */
    boolean isUploading = false;
    private MLFaceAnalyzer faceAnalyzer;
    private TextRecognizer recognizer;
    private MLTextAnalyzer textAnalyzer;

    /**
     * Created only when HMS is unavailable, and read only in the matching non-HMS branches of
     * handlePassportCaptureAndUpload and onImageTaken.
     */
    private FaceDetector faceDetector;
    TextView qualityCaption;
    TextView qualitySubCaption;
    View viewIC;
    /**
     * Compared against METHOD_OCR in UploadPassport to choose between the OCR endpoint and the
     * model-based endpoint.
     */
    String ocrMethod;
    boolean isExportFace;
    String idType;

    /**
     * Quality
     *
     */
    private QualityChecker qualityChecker;
    String idTypeFormatted;

    /**
     * Holds "AUTO", "MANUAL" or "HYBRID" to set exactly one of the three flags below; "NONE" or
     * any other value leaves all three false.
     */
    String qualityMode;
    boolean qualityAuto = false;
    boolean qualityManual = false;
    boolean qualityHybrid = false;

    String message;
    String titleMessage;
    String subtitleMessage;

    String getIdTypeFormatted;
    /**
     * Class index of the latest quality result: 0 or 3 on a good frame lights the good overlay,
     * and 1 or 8 is reported as blurry in the review dialog.
     */
    int outputClass;
    /**
     * Both are rebuilt in createQualityFrameProcessor; a capture fires once the latch count
     * reaches zero, after which a fresh latch is created.
     */
    int idQualityCounterMax;
    CountDownLatch idQualityCounter;
    ConstraintLayout imageConstraint;
    /**
     * Forced to false when no quality mode is active so that capture is never blocked.
     */
    boolean isBadQuality;
    /**
     * Read by popUpDialog when the dialog is built; reset to false on each review and set to true
     * only in manual mode for blurry or bad results.
     */
    boolean disableProceed = true;
    /**
     * Cleared while a manual review dialog is open so onQualityImageTaken does not upload;
     * restored on Continue or on an automatic capture.
     */
    boolean shouldUpload = true;
    /**
     * In hybrid mode, set by the countdown's onFinish so the next onQualityImageTaken uploads
     * without a dialog; cleared again there or by the capture button.
     */
    boolean actAsQualityAuto = false;
    int count = 0;


    /**
     * Details of the most recent quality check; frontDetails takes a copy of the reference when
     * the countdown completes.
     */
    JSONObject json = new JSONObject();
    JSONObject frontDetails = new JSONObject();
    JSONObject backDetails = new JSONObject();
    /**
     * Conditional Lock Capture
     */
    private boolean isCaptureInferenceRunning = false;
    /**
     * Guards against starting a second countdown while one is active, together with the null check
     * on countDownTimer.
     */
    private boolean isTimerRunning = false;
    private CountDownTimer countDownTimer;
    /**
     * Whole seconds left for the caption: 2500 ms gives 2500/1000 + 1 = 3, and 999 ms gives 1.
     */
    long timers;

    /**
     * Inference Rate
     *
     */
    long lastFrameTime = 0;
    long frameInterval = 1000;
    final boolean OneFPSInference = false;

    /**
     * Returns a centred crop that is 90% of the bitmap width, with a height of 55% of that crop
     * width. For a 1000x1500 bitmap, widthCmp is 900 and heightCmp is 495, so the crop starts at x
     * = 500 - 450 = 50 and y = 750 - 247 = 503.
     */
    private Bitmap CropDocument(Bitmap bitmap) {
        //rotate image if width > height
        if(bitmap.getWidth() > bitmap.getHeight()){
            Assets.rotateImage(bitmap,90);
        }

        //set width
        double percentageWidth = 0.9;
        double widthCmp = percentageWidth * bitmap.getWidth();
        double percentageHeight = 0.55;
        // Height is derived from the truncated crop width, not from the bitmap height, so the crop
        // keeps a fixed card-like aspect ratio.
        double heightCmp = percentageHeight * (int) widthCmp;
        return Bitmap.createBitmap(bitmap,bitmap.getWidth()/2 - (int)widthCmp/2,bitmap.getHeight()/2 - (int)heightCmp/2,(int)widthCmp,(int)heightCmp);
    }


    /**
     * Handle Conditional Lock Capture
     */
    private void updateCaptionWithCount() {
        // Shows progress as captured-so-far over the maximum; with a maximum of 5 and 3 counts
        // remaining it reads "message 2/5".
        qualityCaption.setText(message + " " + ((idQualityCounterMax - idQualityCounter.getCount())) + "/" + idQualityCounterMax);
    }
    private void setCaptionMessage() {
        qualityCaption.setText(message);
    }

    /**
     * Runs the HMS face analyzer synchronously on the bitmap and reports true when it returns at
     * least one face.
     */
    private boolean isFaceInPassportHw(Bitmap bitmap) {
        MLFrame frame = MLFrame.fromBitmap(bitmap);
        SparseArray<MLFace> sparseArray = faceAnalyzer.analyseFrame(frame);
        return sparseArray != null && sparseArray.size() > 0;
    }

    /**
     * Stops with an error before showing any dialog if the service is not initialised. Otherwise
     * it shows the uploading dialog, downsamples the bitmap through FileHelper and sends it as the
     * "FRONT" side. Both listeners treat the result as a transaction id string and finish the
     * activity with it.
     */
    public void UploadPassport(Bitmap bitmap){
        if (!Assets.ekycService.isInitialized()){
            finishWithError(getResources().getString(StringResources.service_not_ready));
            return;
        }
        isUploading = true;
        ShowProgressDialog("",getString(StringResources.uploading));
        FileHelper fileHelper = new FileHelper();
        Bitmap resizedBitmap = fileHelper.downSamplingImage(Assets.directory,bitmap);

        ResponseListener responseListener= new ResponseListener()
        {
            @Override
            public void onCompleted(Object result)
            {
                DismissProgressDialog();
                String transID = (String)result;
                finishWithSuccess(transID);
            }
            @Override
            public void onError(Exception e)
            {
                finishWithError(e.getMessage());
            }
        };
        ResponseListener ocrResponseListener= new ResponseListener()
        {
            @Override
            public void onCompleted(Object result)
            {
                DismissProgressDialog();
                String transID = (String)result;
                finishWithSuccess(transID);
            }
            @Override
            public void onError(Exception e)
            {
                finishWithError(e.getMessage());
            }
        };

        try {
            // Calling equals on the constant keeps a null ocrMethod from throwing; null or any
            // other value takes the model-based upload with idType.
            if (ObraRelApp.METHOD_OCR.equals(ocrMethod)){
                Assets.ekycService.uploadOcrPassport(resizedBitmap, "FRONT",isExportFace, getSdkExtraInfo())
                        .setCallback(ocrResponseListener)
                        .execute();
            }
            else{
                Assets.ekycService.uploadIdDocumentWithModel(resizedBitmap, "FRONT",isExportFace, idType, getSdkExtraInfo(),null,false,false)
                        .setCallback(responseListener)
                        .execute();
            }
        } catch (Exception e) {
            // An exception while building or starting the request also finishes the activity with
            // its message.
            finishWithError( e.getMessage());
        }
    }

    @Override
    protected FrameProcessor createQualityFrameProcessor() {
        idQualityCounterMax = getResources().getInteger(IntegerResources.id_quality_counter_max);
        idQualityCounter = new CountDownLatch(idQualityCounterMax);
        Log.d(TAG, "isQuality: " + qualityHybrid);
        return frame -> {
            // Frames are dropped while a review dialog is open, so the result fields stay fixed
            // for the image under review.
            if (isCaptureInferenceRunning) {
                return;
            } else {
                // Inference logic

                    Bitmap bitmap = convertFrameToBitmap(frame);
                    Bitmap croppedBitmap = cropBitmapToScreenSize(bitmap,this.getWindowManager());

                    if (qualityAuto || qualityManual || qualityHybrid){
                        count++;
                        long startTime = System.nanoTime();
                        // The result is copied into fields so that the UI runnable, the countdown
                        // and the review dialog all read the most recent frame's verdict.
                        QualityResult result = qualityChecker.check(croppedBitmap, true,idType,idTypeFormatted);
                        isBadQuality = result.isBad();
                        titleMessage = result.getCardType();
                        subtitleMessage = result.getDetail();
                        json = result.getDetails();
                        outputClass = result.getClassIndex();
                        long endTime = System.nanoTime();
                        // Calculate the elapsed time in milliseconds
                        long elapsedTime = (endTime - startTime) / 1000000;
                        Log.d(TAG, "Message: " + message);
                        Log.d(TAG, "Inference time per image: " + elapsedTime + " ms");
                        long startTimes = System.nanoTime();
                        runOnUiThread(() -> {
                            // A frame counts as good only when it is not bad and its class is 0 or
                            // 3; any other combination falls to the else branch and cancels the
                            // countdown.
                            if (!isBadQuality && (outputClass == 0 || outputClass == 3)) {
                                ivIdScanOverlay.setImageResource(DrawableResources.id_scan_overlay_good);
                                // Auto capture applies only in hybrid or auto mode, and only one
                                // countdown runs at a time.
                                if (!isTimerRunning && (qualityHybrid || qualityAuto)) {
                                    isTimerRunning = true;
                                    // Capture automatically once the quality stays good for the countdown
                                    if (countDownTimer == null) {
                                        // Three 1-second ticks update the captions. onFinish
                                        // captures the cropped bitmap of the frame that started
                                        // the timer, but only if the latest frame's verdict is
                                        // still not bad.
                                        countDownTimer = new CountDownTimer(3000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                timers = millisUntilFinished / 1000 + 1;
                                                qualityCaption.post(() -> qualityCaption.setText(titleMessage));
                                                qualitySubCaption.post(() -> qualitySubCaption.setText(
                                                        subtitleMessage + "\n" + getString(StringResources.capture_countdown, timers)));
                                            }

                                            @Override
                                            public void onFinish() {
                                                if (!isBadQuality) {
                                                    // Keeps the details of the latest check as the
                                                    // front-page details.
                                                    frontDetails = json;
                                                    if (qualityHybrid) {
                                                        // Marks the hybrid capture as automatic so
                                                        // onQualityImageTaken uploads directly instead of
                                                        // opening the review dialog.
                                                        actAsQualityAuto = true;
                                                    }
                                                    onQualityImageTaken(croppedBitmap);
                                                }
                                                isTimerRunning = false;
                                            }
                                        }.start();
                                    }
                                } else if (qualityManual) {
                                    qualityCaption.post(() -> qualityCaption.setText(message));
                                }
                            } else {
                                // Any frame that is not good shows the checker's card type and
                                // detail text instead of the countdown.
                                qualityCaption.post(() -> qualityCaption.setText(titleMessage));
                                qualitySubCaption.post(() -> qualitySubCaption.setText(subtitleMessage));
                                // Class 1 gets the neutral overlay even when it is flagged bad;
                                // other bad classes get the bad overlay.
                                if (isBadQuality && outputClass != 1) {
                                    ivIdScanOverlay.setImageResource(DrawableResources.id_scan_overlay_bad);
                                } else {
                                    ivIdScanOverlay.setImageResource(DrawableResources.id_scan_overlay);
                                }
                                // Cancelling and clearing the timer means auto capture needs an
                                // unbroken run of good frames, because the next good frame starts
                                // a fresh 3-second countdown.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    isTimerRunning = false;
                                    countDownTimer = null;
                                }
                            }
                        });
                        long endTimes = System.nanoTime();
                        // Calculate the elapsed time in milliseconds
                        long elapsedTimes = (endTimes - startTimes) / 1000000;
                        Log.d(TAG, "Time update UI per image: " + elapsedTimes + " ms");
                        Log.d(TAG, "isBadQualityLive: " + isBadQuality);
                    }
                    else{
                        // Set isBadQuality to false to allow capture if all quality options are false
                        isBadQuality = false;
                    }

                    // Take the image once the countdown latch reaches 0
                    if (idQualityCounter.getCount() <= 0) {
                        // A fresh latch is created before capturing, so the next automatic capture
                        // needs the full count again; this path passes the uncropped frame.
                        idQualityCounter = new CountDownLatch(idQualityCounterMax);
                        onQualityImageTaken(bitmap);
                    }

                    // Update UI or perform other actions based on the inference result

                    String jsonStringLog = json.toString();
                    Log.d(TAG, jsonStringLog);
                    if (qualityManual) {
                        // The listener is replaced on every frame, so tapping the button reviews
                        // whichever cropped frame was processed last.
                        btnCapture.setOnClickListener(view -> onQualityImageTaken(croppedBitmap));
                    } else if (qualityHybrid) {
                        // In hybrid mode the button acts only while quality is bad, because good
                        // frames are handled by the countdown; clearing actAsQualityAuto makes
                        // that capture go through the review dialog.
                        btnCapture.setOnClickListener(view -> {
                            if (isBadQuality) {
                                actAsQualityAuto = false;
                                onQualityImageTaken(croppedBitmap);
                            }
                        });
                    } else {
                        return;
                    }
                }

        };
    }

    /**
     * Reads the OCR method, face-export flag, ID type and quality mode from the launching intent.
     * Because it finishes with an error when idType is missing, callers check isFinishing() before
     * going on with setup.
     */
    void getAttribute(){
        Intent currentIntent = getIntent();
        ocrMethod = currentIntent.getStringExtra("OCR_METHOD");
        isExportFace = currentIntent.getBooleanExtra("EXPORT_FACE",false);
        idType = currentIntent.getStringExtra("ID_TYPE");

        /**
         * Quality
         */
        qualityMode = currentIntent.hasExtra("QUALITY_MODE") ? currentIntent.getStringExtra("QUALITY_MODE") : "NONE";
        switch (qualityMode) {
            case "AUTO":
                qualityAuto = true;
                break;
            case "MANUAL":
                qualityManual = true;
                break;
            case "HYBRID":
                qualityHybrid = true;
                break;
        }

        if (idType == null){
            finishWithError("Missing Parameter");
            return;
        }
    }

    /**
     * When HMS is available the image is uploaded with no face check. Otherwise ML Kit face
     * detection runs on a new thread, because Tasks.await blocks, and an upload happens only if at
     * least one face is found; zero faces or any exception ends the activity with an error.
     */
    public void handlePassportCaptureAndUpload(Bitmap capturedBitmap) {
        boolean isHmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS;
        if (isHmsAvailable) {
            passportInfo.setFrontImage(capturedBitmap);
            UploadPassport(passportInfo.getFrontImage());
        } else {
            InputImage image;
            image = InputImage.fromBitmap(capturedBitmap, 0);

            Thread requestDetection = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean faceDetected = Tasks.await(faceDetector.process(image)).size() > 0;
                        if (faceDetected) {
                            passportInfo.setFrontImage(capturedBitmap);
                            UploadPassport(passportInfo.getFrontImage());
                            Log.d(TAG, "setFrontImage: " + passportInfo.getFrontImage());
                        } else {
                            finishWithError("Passport detection error");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception error: " + e.getMessage());
                        finishWithError(e.getMessage());
                    }
                }
            });
            requestDetection.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inherited flag; set before the views and camera are set up.
        isManualCapture = true;
        setContentView(LayoutResources.activity_passport_ocr);

        mView = findViewById(IdResources.main_view);

        cameraView = findViewById(IdResources.camera_view);
        // The quality checker is fetched before the permission check so it exists on both setup
        // paths.
        qualityChecker = QualityChecker.getInstance(getBaseContext());
        if (isFinishing()) return;

        // Setup runs here only when the camera permission is already granted; otherwise the same
        // steps run in onRequestPermissionsResult after the user answers.
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)){
            getAttribute();
            if (isFinishing()) return;
            setupCamera();
            setupView();
            setupRecognizerAndDetector();
        }else{
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
        }

    }

    /**
     * The ML Kit text recognizer and face detector are built only when HMS is unavailable,
     * matching the branches that use faceDetector.
     */
    private void setupRecognizerAndDetector() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) != ConnectionResult.SUCCESS){
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .build());
        }
    }

    /**
     * Handles a full picture from the camera. It converts the picture to a bitmap asynchronously,
     * crops it to the screen and then follows the same HMS-or-face-detection path as
     * handlePassportCaptureAndUpload; a null bitmap is ignored.
     */
    @Override
    public void onImageTaken(PictureResult result)
    {
        {
                result.toBitmap(bitmap -> {

                    if (bitmap != null){
                        //crop document
                        Bitmap croppedBitmap = cropBitmapToScreenSize(bitmap,this.getWindowManager());
                        boolean isHmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS;
                        InputImage image;

                        if (isHmsAvailable){
                            passportInfo.setFrontImage(croppedBitmap);
                            UploadPassport(passportInfo.getFrontImage());
                        }else{
                            image = InputImage.fromBitmap(croppedBitmap, 0);
                            Thread requestDetection = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean faceDetected = Tasks.await(faceDetector.process(image)).size() > 0;
                                        if (faceDetected) {
                                            passportInfo.setFrontImage(croppedBitmap);
                                            UploadPassport(passportInfo.getFrontImage());
                                            Log.d(TAG, "setFrontImage: "+ passportInfo.getFrontImage());
                                        }
                                        else{
                                            finishWithError("Passport detection error");
                                        }

                                    } catch (Exception e) {
                                        Log.d(TAG, "exception error: "+e.getMessage());

                                        finishWithError(e.getMessage());
                                    }
                                }
                            });
                            requestDetection.start();
                        }
                    }
                });

        }
    }

    /**
     * Chooses between review and upload. Manual mode, or hybrid mode triggered by the button,
     * opens a dialog and freezes frame processing. Auto mode, or hybrid mode from the countdown,
     * uploads at once. For example, class 1 in manual mode shows "blurry" with Continue disabled,
     * while the same class in hybrid mode leaves Continue enabled.
     */
    public void onQualityImageTaken(Bitmap bitmap) {
        if (bitmap != null) {
            if (qualityManual || (qualityHybrid && !actAsQualityAuto)) {
                shouldUpload = false;

                isCaptureInferenceRunning = true; // Set flag to indicate inference is running

                {
                    long startTime = System.nanoTime();

                    long endTime = System.nanoTime();
                    // Calculate the elapsed time in milliseconds
                    long elapsedTime = (endTime - startTime) / 1000000;
                    Log.d(TAG, "Message: " + message);
                    Log.d(TAG, "isBadQualityCapture: " + isBadQuality);

                    disableProceed = false;
                    int mMessage;
                    String qualityStatus;
                    // Classes 8 and 1 are reported as blurry whatever isBadQuality says; other
                    // classes are judged by isBadQuality alone.
                    if (outputClass == 8 || outputClass == 1) {
                        mMessage = StringResources.blurry_capture;
                        qualityStatus = getString(mMessage);
                        if (qualityManual) {
                            disableProceed = true;
                        }
                    } else {
                        if (!isBadQuality) {
                            mMessage = StringResources.success_ocr_help;
                            qualityStatus = getString(mMessage);
                        } else {
                            mMessage = StringResources.try_again;
                            qualityStatus = getString(mMessage);
                            if (qualityManual) {
                                disableProceed = true;
                            }
                        }
                    }
                    Log.d(TAG, "Inference time per image: " + elapsedTime + " ms");
                    DismissProgressDialog();
                    // The dialog title is the computed status; the subtitle is the current caption
                    // message.
                    popUpDialog(
                            bitmap,
                            qualityStatus,
                            message, new DialogCallback() {
                                @Override
                                public void onContinue() {
                                    // Continue starts the upload and resumes frame processing.
                                    // Retake and cancel only resume frames, so the user can frame
                                    // the document again.
                                    handlePassportCaptureAndUpload(bitmap);
                                    isCaptureInferenceRunning = false;
                                    shouldUpload = true;
                                }

                                @Override
                                public void onRetake() {
                                    isCaptureInferenceRunning = false;
                                }

                                @Override
                                public void onCancel() {
                                    isCaptureInferenceRunning = false;
                                }
                            });

                }
            } else {
                // When no quality mode is active, neither branch runs, and shouldUpload keeps its
                // last value, which starts out true.
                if (qualityAuto || (qualityHybrid && actAsQualityAuto)) {
                    shouldUpload = true;
                    actAsQualityAuto = false;
                }
            }

            // Still false after a manual review dialog opens, so in that case the upload waits for
            // Continue.
            if (shouldUpload) {
                // UPLOAD CONDITION
                handlePassportCaptureAndUpload(bitmap);
            }
        }
    }

    /**
     * Repeats the onCreate setup once the permission is granted; a denial, or any exception during
     * setup, finishes the activity with an error message.
     */
    @Override public void onRequestPermissionsResult(int requestCode , String[] permissions , int[] grantResults){

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case PERMISSION_TAG:
                try {
                    if (Assets.isAllPermissionGranted(mContext,PERMISSIONS)){
                        getAttribute();
                        if (isFinishing()) return;
                        setupCamera();
                        setupView();
                        setupRecognizerAndDetector();
                    }else{
                        finishWithError("Missing Camera & Record Audio Permissions");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    finishWithError("Failed getting permissions, please try again");
                }
                break;
        }
    }

    /**
     * One method per way the review dialog can close: Continue, Retake, or cancel by back press or
     * touch outside.
     */
    public interface DialogCallback {
        void onContinue();
        void onRetake();
        void onCancel();
    }
    /**
     * Builds the review dialog with the captured image and status text. disableProceed is read
     * once here, so a disabled Continue button has no listener. Dismissing through a button does
     * not fire the cancel listener, so each close calls exactly one callback.
     */
    public void popUpDialog(Bitmap qborcImage, String title, String subtitle, DialogCallback callback) {
        final Dialog dialog = new Dialog(PassportOcr.this, StyleResources.quality_dialog_style);
        View dialogView = getLayoutInflater().inflate(LayoutResources.dialog_quality_check, null);
        // SPECIFY THE QUALITY BOX OCR IMAGE
        ImageView qbOcrImage = dialogView.findViewById(IdResources.quality_dialog_image);
        Button qbOcrContinue = dialogView.findViewById(IdResources.quality_dialog_continue);
        Button qbOcrReTake = dialogView.findViewById(IdResources.quality_dialog_retake);
        TextView qbOcrTitle = dialogView.findViewById(IdResources.quality_dialog_title);
        TextView qbOcrSubtitle = dialogView.findViewById(IdResources.quality_dialog_subtitle);
        qbOcrTitle.setText(title);
        qbOcrSubtitle.setText(subtitle);
        qbOcrImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        qbOcrImage.setImageBitmap(qborcImage);
        if (disableProceed) {
            qbOcrContinue.setEnabled(false);
        }else{
            qbOcrContinue.setOnClickListener(view -> {
                dialog.dismiss();
                callback.onContinue();
            });
        }
        qbOcrReTake.setOnClickListener(view -> {
                dialog.dismiss();
                callback.onRetake();
        });

        dialog.setOnCancelListener(dialogInterface -> callback.onCancel());
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Lays out captions and the capture button using fractions of the screen height; at a height
     * of 2000 px the caption gets 100 px of top padding, the quality caption 60 px and the button
     * a 100 px bottom margin.
     */
    @Override
    void setupView() {

        super.setupView();
        int height = getResources().getDisplayMetrics().heightPixels;

        tvCaption.setPadding(20,((int)(0.05 * height)),20,0);
        imageConstraint = findViewById(IdResources.image_constraint);
        imageConstraint.setPadding(imageConstraint.getPaddingLeft(),((int) (0.02 * height)), imageConstraint.getPaddingRight(), 0);
        qualityCaption = findViewById(IdResources.quality_caption);
        qualityCaption.setPadding(20, ((int)(0.03 * height)),20, 0);
        qualitySubCaption = findViewById(IdResources.quality_sub_caption);
        qualitySubCaption.setPadding(20, ((int)(0.02 * height)), 20, 30);
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) btnCapture.getLayoutParams();
        margin.setMargins(0, 0, 0, (int)(0.05 * height));
        btnCapture.setLayoutParams(margin);
        int caption;
        // The test is against the mode string, not the flags, so an unrecognised mode still shows
        // the quality caption.
        if (!Objects.equals(qualityMode, "NONE")) {
            caption = StringResources.passport_caption_quality;
            tvCaption.setText(getString(caption));
        }else{
            caption = StringResources.passport_caption;
            tvCaption.setText(getString(caption));
        }
        ivIdScanOverlay.setImageResource(DrawableResources.id_scan_overlay);
        // Needs a non-null idType; setup reaches this point only after getAttribute has passed the
        // missing-parameter check.
        idTypeFormatted = idType.toUpperCase();
        qualityCaption = findViewById(IdResources.quality_caption);

        if (qualityAuto || qualityManual || qualityHybrid) {
            qualityCaption.setText(StringResources.quality_check_title);
            String txt = getString(StringResources.quality_check_subtitle,idTypeFormatted);
            qualitySubCaption.setText(txt);
            // Auto mode hides the button because capture comes only from the countdown.
            if (qualityAuto) {
                btnCapture.setVisibility(View.GONE);
            }
        }else {
            qualityCaption.setVisibility(View.GONE);
            qualitySubCaption.setVisibility(View.GONE);
        }
    }
}
