package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.PictureResult;
import com.obrarel.ekyc110.ColorResources;
import com.obrarel.ekyc110.DimenResources;
import com.obrarel.ekyc110.DrawableResources;
import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.LayoutResources;
import com.obrarel.ekyc110.StringResources;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.FileHelper;
import com.obrarel.ekyc110.quality.QualityChecker;
import com.obrarel.ekyc110.quality.QualityResult;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MyKadOcr extends OcrCaptureImage {
  /**
   * Whether a back image is needed after the front. getAttribute, onImageTaken and
   * onQualityImageTaken read it from Assets.ekycService.isBackRequired, keyed by idType, and it
   * keeps its previous value when that lookup throws. When false, a two-sided flow uploads the
   * front alone.
   */
  boolean isRequiredBack = true;
  private static final int PERMISSION_TAG = 10;

  private Bitmap croppedBitmap;
  /**
   * Obtained in onCreate; the quality frame processor uses it to score each cropped frame.
   */
  private QualityChecker qualityChecker;
  long frameInterval = 1000;
  final boolean OneFPSInference = false;

  /**
   * Run length for OCR auto capture. setupView loads it from an integer resource, and only when
   * auto capturing.
   */
  int icCounterMax;

  /**
   * Stays at 1 until the OCR processor captures. Once counted down, later frames skip validation,
   * and takeMyKadBack rebuilds it so the back side can be captured.
   */
  CountDownLatch isCaptured = new CountDownLatch(1); //no of image capture
  /**
   * True when each launch captures one side only. getAttribute forces it false for any idType
   * other than mykad.
   */
  boolean isSingleShot;
  /**
   * The side being captured. It comes from the IS_FRONT extra only in single-shot mode; otherwise
   * it starts true and takeMyKadBack sets it false.
   */
  boolean isFront;
  /**
   * OCR-based auto capture, possible only for mykad. It also makes setupView hide the capture
   * button and getAttribute create the text recognizer.
   */
  boolean isAutoCapturing;
  //Type of ID to process
  String idType;
  /**
   * Display name set in setupView. mykad gives MyKad; other types join the first two
   * underscore-separated parts in upper case, so abc_def_x gives ABC DEF.
   */
  String idTypeFormatted;
  /**
   * Kept only in single-shot mode. When set, each upload method ends the activity with a marker as
   * soon as the upload thread starts, and single-shot responses are stored as ObraRelApp temporary
   * results.
   */
  boolean isRunInBackground;
  boolean isExportFace;
  /**
   * Per-side response strings that are combined into the final idFront/idBack result.
   */
  String frontMyKadResult;
  String backMyKadResult;

  /**
   * Captured sides kept between steps, so that after the back is captured the front can be
   * uploaded first or paired with the back.
   */
  Bitmap frontImage, backImage;
  Bitmap latestBitmap;

  /**
   * Must match the whole front text block: six digits, two digits, then two to four digits. For
   * example 123456-12-1234 is 14 characters and a two-digit tail gives 12, the same range
   * validateInput checks.
   */
  final String IDENTITY_NO_REGEX = "\\d{6}-\\d{2}-\\d{2,4}";
  /**
   * Back text must start with a full 6-2-4 number followed by a hyphen and any suffix, so a match
   * is at least 15 characters long.
   */
  final String IDENTITY_NO_BACK_REGEX = "(\\d{6}-\\d{2}-\\d{4}-.*)";
  /**
   * Stops a second countdown from starting while one runs; it is reset on cancel and in onFinish.
   */
  private boolean isTimerRunning = false;
  private CountDownTimer countDownTimer;
  /**
   * getAttribute sets at most one of these from QUALITY_MODE. All stay false for NONE or an
   * unknown value, and then no frame is scored.
   */
  boolean qualityAuto = false;
  boolean qualityManual = false;
  boolean qualityHybrid = false;
  /**
   * Recomputed in onQualityImageTaken before each review dialog. When true, the dialog's proceed
   * button is disabled and only retake or cancel remain.
   */
  boolean disableProceed = true;
  String qualityMode;
  /**
   * Cleared on the review-dialog path so onQualityImageTaken does not upload at once; the dialog's
   * continue action sets it back after scheduling the upload.
   */
  boolean shouldUpload = true;
  /**
   * Result of the latest scored frame; false when no quality mode is active.
   */
  boolean isBadQuality;
  boolean isProcessingFrame;
  boolean isUploadingMyKad;
  /**
   * Card type and detail texts from the latest quality result, shown in the captions and in the
   * review dialog.
   */
  String titleMessage;
  String subtitleMessage;
  /**
   * Seconds left in the capture countdown, shown in the sub caption.
   */
  long timers;
  String message;

  TextView tvQualityCaption;
  TextView tvQualitySubCaption;
  View viewIC;

  long lastFrameTime = 0;
  /**
   * While true, the quality frame processor ignores frames. It is set for the review dialog and
   * for the hybrid button capture, and the dialog outcomes clear it.
   */
  private boolean isCaptureInferenceRunning = false;

  /**
   * In hybrid mode, marks a capture made by the countdown so that onQualityImageTaken takes the
   * automatic branch; that branch clears it again.
   */
  boolean actAsQualityAuto = false;
  int count = 0;
  /**
   * Details from the latest quality result. At capture they are copied into frontDetails or
   * backDetails, and UploadMyKad sends them with the image in auto and manual modes.
   */
  JSONObject json = new JSONObject();
  JSONObject frontDetails = new JSONObject();
  JSONObject backDetails = new JSONObject();
  /**
   * Class index from the latest quality result. The front accepts 0, 3 or 4 and the back accepts 2
   * or 4.
   */
  int outputClass;
  /**
   * The first two flags are passed to the model upload endpoint. All three default to true when
   * their extras are absent.
   */
  private boolean isHashChecking = false, isFaceIcChecking = false, isFaceChecking = false;

  /**
   * Counted down once for each frame that has a valid text block. A frame without one replaces it
   * with a fresh latch of icCounterMax, so capture needs an unbroken run of valid frames.
   */
  CountDownLatch icCounter = new CountDownLatch(icCounterMax);
  /**
   * Built from an integer resource when the quality processor is created. Once its count is zero,
   * the processor rebuilds it and captures the uncropped frame.
   */
  CountDownLatch idQualityCounter;
  int idQualityCounterMax;
  /**
   * Created by setupRecognizer only when auto capturing; the OCR frame processor runs every frame
   * through textRecognizer.
   */
  com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer textRecognizer;
  com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector faceDetector;

  /**
   * Taken from the OCR_METHOD extra. A value equal to ObraRelApp.METHOD_OCR selects the OCR upload
   * endpoints; any other value selects the model endpoints.
   */
  String ocrMethod;

  /**
   * Required Permission
   */
  private final String[] PERMISSIONS = { Manifest.permission.CAMERA };
  /**
   * When true, setupView uploads images read from the public Pictures/ekyc_test folder instead of
   * waiting for the camera.
   */
  boolean uploadLocal = false;

  /**
   * Set by stopInference; from then on the quality processor does nothing for every later frame.
   */
  boolean isInferenceStopped = false;

  /**
   * Uploads both sides in one request. It stops frame inference, fails early if the service is not
   * initialized, turns landscape bitmaps upright and downsamples both. It then runs the chosen
   * endpoint on a new thread, and the listener splits the paired response into per-side results
   * and finishes the activity.
   */
  public void UploadID(Bitmap imageFront, Bitmap imageBack) {
    stopInference();
    if (!Assets.ekycService.isInitialized()) {
      finishWithError(getResources().getString(com.obrarel.ekyc110.StringResources.b));
      return;
    }
    // A landscape bitmap such as 1600x1000 is rotated 90 degrees; a portrait or square one is used
    // as it is.
    Bitmap processedFront = imageFront.getWidth() > imageFront.getHeight() ? Assets.rotateImage(imageFront, 90) : imageFront;
    Bitmap processedBack = imageBack.getWidth() > imageBack.getHeight() ? Assets.rotateImage(imageBack, 90) : imageBack;
    ShowProgressDialog("", this.getString(StringResources.S, idTypeFormatted));
    FileHelper fileHelper = new FileHelper();
    final Bitmap scaledFRONT = fileHelper.downSamplingImage(Assets.directory, processedFront);
    final Bitmap scaledBACK = fileHelper.downSamplingImage(Assets.directory, processedBack);
    final ResponseListener ocrResponseListener = new ResponseListener() {
      @Override public void onCompleted(Object response) {
        DismissProgressDialog();
        JsonObject jsonObject = JsonParser.parseString((String) response).getAsJsonObject();

        JsonObject responseDataFront = null;
        JsonObject responseDataBack = null;

        // On success each side gets a copy of the whole envelope with its data replaced. For
        // example, {status: success, data: {frontID: F, backID: B}} gives a front copy whose data
        // is F and a back copy whose data is B.
        if (jsonObject.get("status").getAsString().equalsIgnoreCase("success") && jsonObject.has("data")) {
          JsonObject data = jsonObject.get("data").getAsJsonObject();
          if (data.has("frontID")) {
            JsonObject frontData = data.get("frontID").getAsJsonObject();
            responseDataFront = jsonObject.deepCopy();
            responseDataFront.add("data", frontData);
          }
          if (data.has("backID")) {
            JsonObject backData = data.get("backID").getAsJsonObject();
            responseDataBack = jsonObject.deepCopy();
            responseDataBack.add("data", backData);
          }
        } else {
          // Any other status, or a success without data, drops the data member and gives both
          // sides the same envelope.
          jsonObject.remove("data");
          responseDataFront = jsonObject.deepCopy();
          responseDataBack = jsonObject.deepCopy();
        }

        frontMyKadResult = responseDataFront.toString();
        // A missing backID is replaced by a status-only success object.
        backMyKadResult = responseDataBack != null ? responseDataBack.toString() : "{\"status\":\"success\"}";
        // The combined result uses bare keys, in the form {idFront: <front>, idBack: <back>}.
        String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
        finishWithSuccess(resultUploadID);
      }

      @Override public void onError(Exception e) {
        finishWithError(e.getMessage());
      }
    };

    // Splits the response the same way as ocrResponseListener, but is attached to the model
    // endpoint.
    final ResponseListener ekycResponseListener = new ResponseListener() {
      @Override public void onCompleted(Object response) {
        DismissProgressDialog();
        JsonObject jsonObject = JsonParser.parseString((String) response).getAsJsonObject();

        JsonObject responseDataFront = null;
        JsonObject responseDataBack = null;

        if (jsonObject.get("status").getAsString().equalsIgnoreCase("success") && jsonObject.has("data")) {
          JsonObject data = jsonObject.get("data").getAsJsonObject();
          if (data.has("frontID")) {
            JsonObject frontData = data.get("frontID").getAsJsonObject();
            responseDataFront = jsonObject.deepCopy();
            responseDataFront.add("data", frontData);
          }
          if (data.has("backID")) {
            JsonObject backData = data.get("backID").getAsJsonObject();
            responseDataBack = jsonObject.deepCopy();
            responseDataBack.add("data", backData);
          }
        } else {
          jsonObject.remove("data");
          responseDataFront = jsonObject.deepCopy();
          responseDataBack = jsonObject.deepCopy();
        }

        frontMyKadResult = responseDataFront.toString();
        backMyKadResult = responseDataBack != null ? responseDataBack.toString() : "{\"status\":\"success\"}";
        String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
        finishWithSuccess(resultUploadID);
      }

      @Override public void onError(Exception e) {
        finishWithError(e.getMessage());
      }
    };

    final Runnable runnable = () -> {
      // Chooses the endpoint by ocrMethod, attaches the matching listener and executes. An
      // exception while building or executing ends the activity with its message.
      try {
        (ObraRelApp.METHOD_OCR.equals(ocrMethod)
            ? Assets.ekycService.uploadOcrIdDocumentPair(scaledFRONT, scaledBACK, "", isExportFace, idType, getSdkExtraInfo())
                .setCallback(ocrResponseListener)
            : Assets.ekycService.uploadIdDocumentPair(scaledFRONT, scaledBACK, "", isExportFace, idType, getSdkExtraInfo())
                .setCallback(ekycResponseListener)).execute();
      } catch (Exception exception) {
        finishWithError(exception.getMessage());
      }

    };

    //start background thread
    Thread thread = new Thread(runnable);
    thread.start();
    // In background mode the activity ends with the marker without waiting, while the upload
    // thread keeps running.
    if (isRunInBackground) {
      finishWithSuccess("RUNNING_IN_BACKGROUND");
    }
  }

  /**
   * Uploads one side and continues the flow from its response. Quality details are sent only in
   * auto or manual mode; hybrid mode and no quality mode send null. In a two-sided flow, the front
   * response starts a nested call for backImage when the back is required, and the back response
   * finishes with both results.
   */
  public void UploadMyKad(Bitmap imageFront, boolean front) {
    stopInference();
    if (!Assets.ekycService.isInitialized()) {
      finishWithError(getResources().getString(com.obrarel.ekyc110.StringResources.b));
      return;
    }
    final JSONObject details;
    if (qualityAuto || qualityManual) {
      if (front) {
        details = frontDetails;
      } else {
        details = backDetails;
      }
    } else {
      details = null;
    }

    String side;
    if (front) {
      // The side string, FRONT or BACK, goes to the service along with the image.
      ShowProgressDialog("", this.getString(StringResources.R, idTypeFormatted));
      side = "FRONT";
    } else {
      ShowProgressDialog("", this.getString(StringResources.P, idTypeFormatted));
      side = "BACK";
    }

    FileHelper fileHelper = new FileHelper();
    final Bitmap scaledFront = fileHelper.downSamplingImage(Assets.directory, imageFront);
    final ResponseListener ekycResponseListener = new ResponseListener() {
      @Override public void onCompleted(Object response) {
        DismissProgressDialog();
        String respText = (String) response;
        // In single-shot background mode the response is stored in ObraRelApp, the front as the
        // first temporary result and the back as the second. Without background mode, the raw
        // response ends the activity.
        if (isSingleShot) {
          if (isRunInBackground) {
            if (front) {
              ObraRelApp.setTempResult(respText);
            } else {
              ObraRelApp.setTempResult2(respText);
            }
          } else {
            finishWithSuccess(respText);
          }
        } else {
          if (front) {
            frontMyKadResult = respText;
            // Starts the back upload from the front's response, so the two requests run one after
            // the other and frontMyKadResult is already set when the back result arrives.
            if (isRequiredBack) {
              UploadMyKad(backImage, false);
            } else {
              if (idType.equalsIgnoreCase("mykad")) {
                String resultIDMyKad = String.format("{%s: %s}", "idFront", frontMyKadResult);
                finishWithSuccess(resultIDMyKad);
              } else {
                String resultUploadID = String.format("{%s: %s}", "idFront", frontMyKadResult);
                finishWithSuccess(resultUploadID);
              }
            }
          } else {
            // Both card-type branches build the same {idFront, idBack} string.
            backMyKadResult = respText;
            if (idType.equalsIgnoreCase("mykad")) {
              String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
              finishWithSuccess(resultUploadID);
            } else {
              String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
              finishWithSuccess(resultUploadID);
            }
          }
        }
      }

      @Override public void onError(Exception e) {
        finishWithError(e.getMessage());
      }
    };

    // Follows the same flow as ekycResponseListener but is attached to the OCR endpoint.
    final ResponseListener ocrResponseListener = new ResponseListener() {
      @Override public void onCompleted(Object response) {
        DismissProgressDialog();
        String respText = (String) response;
        if (isSingleShot) {
          if (isRunInBackground) {
            if (front) {
              ObraRelApp.setTempResult(respText);
            } else {
              ObraRelApp.setTempResult2(respText);
            }
          } else {
            finishWithSuccess(respText);
          }
        } else {
          if (front) {
            frontMyKadResult = respText;
            if (isRequiredBack) {
              UploadMyKad(backImage, false);
            } else {
              if (idType.equalsIgnoreCase("mykad")) {
                String resultIDMyKad = String.format("{%s: %s}", "idFront", frontMyKadResult);
                finishWithSuccess(resultIDMyKad);
              } else {
                String resultUploadID = String.format("{%s: %s}", "idFront", frontMyKadResult);
                finishWithSuccess(resultUploadID);
              }
            }
          } else {
            backMyKadResult = respText;
            if (idType.equalsIgnoreCase("mykad")) {
              String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
              finishWithSuccess(resultUploadID);
            } else {
              String resultUploadID = String.format("{%s: %s, %s: %s}", "idFront", frontMyKadResult, "idBack", backMyKadResult);
              finishWithSuccess(resultUploadID);
            }
          }
        }
      }

      @Override public void onError(Exception e) {
        finishWithError(e.getMessage());
      }
    };

    final Runnable runnable = () -> {
      // The OCR endpoint takes no hash or face-match flags; the model endpoint also receives
      // isHashChecking and isFaceIcChecking.
      try {
        (ObraRelApp.METHOD_OCR.equals(ocrMethod)
            ? Assets.ekycService.uploadOcrIdDocument(scaledFront, side, isExportFace, idType, getSdkExtraInfo(), details)
                .setCallback(ocrResponseListener)
            : Assets.ekycService.uploadIdDocumentWithModel(scaledFront, side, isExportFace, idType, getSdkExtraInfo(), details, isHashChecking, isFaceIcChecking)
                .setCallback(ekycResponseListener)).execute();
      } catch (Exception exception) {
        finishWithError(exception.getMessage());
      }

    };

    //start background thread
    Thread thread = new Thread(runnable);
    thread.start();
    if (isRunInBackground) {
      finishWithSuccess("RUNNING_IN_BACKGROUND");
    }
  }

  /**
   * Builds the OCR auto-capture processor. Each frame becomes a bitmap for on-device text
   * recognition, and Tasks.await blocks the frame thread until recognition completes. The success
   * listener is delivered on the main thread, the task library's default, so it can change views.
   * It looks for a block that passes validateInput, counts valid frames on icCounter, and calls
   * takeImage once the run is long enough.
   */
  @Override protected com.otaliastudios.cameraview.frame.FrameProcessor createFrameProcessor() {
    return frame -> {
      Bitmap bitmap = convertFrameToBitmap(frame);
      final com.google.firebase.ml.vision.common.FirebaseVisionImage image = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(bitmap);

      OnSuccessListener<FirebaseVisionText> successListener = visionText -> {
        if (visionText.getTextBlocks().size() > 0) {
          boolean valid = false;
          // After a capture isCaptured is zero, so the loop is skipped and every frame falls into
          // the not-valid branch, which resets the run.
          if (isCaptured.getCount() > 0) {
            for (FirebaseVisionText.TextBlock textBlock : visionText.getTextBlocks()) {
              if (validateInput(textBlock, image.getBitmap(), isFront)) {
                valid = true;
                // The count is checked before this frame's countDown. With icCounterMax 3, frames
                // one to three take the latch from 3 to 0, and the fourth consecutive valid frame
                // triggers takeImage.
                if (icCounter.getCount() <= 0) {
                  isCaptured.countDown();
                  takeImage();
                }
                break;
              }
            }
          }
          if (!valid) {
            // A frame with text but no valid block restarts the run and sets the no-match overlay
            // and caption for the current side and card type.
            icCounter = new CountDownLatch(icCounterMax);
            if (isFront) {
              if (idType.equalsIgnoreCase("mykad")) {
                ivIdScanOverlay.setImageResource(ColorResources.i);
                tvCaption.setText(StringResources.J);
              } else {
                ivIdScanOverlay.setImageResource(ColorResources.f);
                tvCaption.setText(getString(StringResources.p) + " " + idTypeFormatted);
              }
            } else {
              if (idType.equalsIgnoreCase("mykad")) {
                ivIdScanOverlay.setImageResource(ColorResources.a);
                tvCaption.setText(StringResources.I);
              } else {
                ivIdScanOverlay.setImageResource(ColorResources.f);
                tvCaption.setText(getString(StringResources.m) + " " + idTypeFormatted);
              }
            }
          } else {
            // A valid frame sets the match overlay and caption for the current side.
            icCounter.countDown();
            if (isFront) {
              if (idType.equalsIgnoreCase("mykad")) {
                ivIdScanOverlay.setImageResource(ColorResources.j);
                tvCaption.setText(StringResources.s);
              } else {
                ivIdScanOverlay.setImageResource(ColorResources.d);
                tvCaption.setText(StringResources.s);
              }
            } else {
              if (idType.equalsIgnoreCase("mykad")) {
                ivIdScanOverlay.setImageResource(ColorResources.b);
                tvCaption.setText(StringResources.s);
              } else {
                ivIdScanOverlay.setImageResource(ColorResources.d);
                tvCaption.setText(StringResources.s);
              }
            }
          }
        } else {
          // A frame with no text at all resets the run in the same way as an invalid one.
          icCounter = new CountDownLatch(icCounterMax);
          if (isFront) {
            if (idType.equalsIgnoreCase("mykad")) {
              ivIdScanOverlay.setImageResource(ColorResources.i);
              tvCaption.setText(StringResources.J);
            } else {
              ivIdScanOverlay.setImageResource(ColorResources.f);
              tvCaption.setText(getString(StringResources.p) + " " + idTypeFormatted);
            }
          } else {
            if (idType.equalsIgnoreCase("mykad")) {
              ivIdScanOverlay.setImageResource(ColorResources.a);
              tvCaption.setText(StringResources.I);
            } else {
              ivIdScanOverlay.setImageResource(ColorResources.f);
              tvCaption.setText(getString(StringResources.m) + " " + idTypeFormatted);
            }
          }
        }
      };

      try {
        Tasks.await(textRecognizer.processImage(image).addOnSuccessListener(successListener));
      } catch (ExecutionException exception) {
        exception.printStackTrace();
        finishWithError(exception.getMessage());
      } catch (InterruptedException e) {
        e.printStackTrace();
        finishWithError(e.getMessage());
      }
    };
  }

  /**
   * Builds the quality-scoring processor. It skips a frame while a capture or review is running or
   * after stopInference; otherwise it crops the frame to the screen and, in any quality mode,
   * scores it with qualityChecker and stores the results in fields. On the UI thread, a rejected
   * frame shows guidance and cancels any countdown, and an accepted one starts a three-second
   * countdown in auto or hybrid mode that captures through onQualityImageTaken. Manual and hybrid
   * modes also rebind the capture button on every frame.
   */
  @Override protected com.otaliastudios.cameraview.frame.FrameProcessor createQualityFrameProcessor() {
    idQualityCounterMax = getResources().getInteger(LayoutResources.c);
    idQualityCounter = new CountDownLatch(idQualityCounterMax);
    return frame -> {
      if (!isCaptureInferenceRunning && !isInferenceStopped) {
        //Proceed with inference
        Bitmap fullBitmap = convertFrameToBitmap(frame);
        // croppedBitmap is a field, so countdown and button captures use the most recent cropped
        // frame, not the one that started the countdown.
        croppedBitmap = cropBitmapToScreenSize(fullBitmap, getWindowManager());
        if ((qualityAuto || qualityManual || qualityHybrid) && !isInferenceStopped) {
          count += 1;
          QualityResult qualityResult = qualityChecker.check(croppedBitmap, isFront, idType, idTypeFormatted);
          isBadQuality = qualityResult.isBad();
          titleMessage = qualityResult.getCardType();
          subtitleMessage = qualityResult.getDetail();
          json = qualityResult.getDetails();
          outputClass = qualityResult.getClassIndex();

          // Overlay and caption changes run on the UI thread, but the stored fields they read may
          // already hold a newer frame's results.
          runOnUiThread(() -> {
            if (isFront) {
              // The front rejects a bad-quality frame or any class other than 0, 3 or 4; for
              // example, class 2 with good quality is rejected.
              if (isBadQuality || (outputClass != 0 && outputClass != 3 && outputClass != 4)) {
                count = 0;
                tvQualityCaption.post(() -> {
                  tvQualityCaption.setText(titleMessage);
                });
                tvQualitySubCaption.post(() -> {
                  tvQualitySubCaption.setText(subtitleMessage);
                });
                // Class 1 gets the same overlay as a good-quality rejection; other bad frames get
                // a separate one.
                if (isBadQuality && outputClass != 1) {
                  if (idType.equalsIgnoreCase("mykad")) {
                    ivIdScanOverlay.setImageResource(ColorResources.k);
                  } else {
                    ivIdScanOverlay.setImageResource(ColorResources.e);
                  }
                } else {
                  if (idType.equalsIgnoreCase("mykad")) {
                    ivIdScanOverlay.setImageResource(ColorResources.i);
                  } else {
                    ivIdScanOverlay.setImageResource(ColorResources.f);
                  }
                }
                // A rejected frame cancels a running countdown, so an accepted frame has to start
                // the full three seconds again.
                if (countDownTimer == null) {
                  return;
                } else {
                  countDownTimer.cancel();
                  isTimerRunning = false; // Reset the flag after the timer is canceled
                  countDownTimer = null;
                }
              } else {
                if (idType.equalsIgnoreCase("mykad")) {
                  ivIdScanOverlay.setImageResource(ColorResources.j);
                } else {
                  ivIdScanOverlay.setImageResource(ColorResources.d);
                }

                // Only auto and hybrid modes count down, and only one timer exists at a time.
                if (isTimerRunning == false && (qualityHybrid || qualityAuto) && !isCaptureInferenceRunning) {
                  isTimerRunning = true; // Set the flag to true to indicate that the timer is running
                  if (countDownTimer == null) {
                    countDownTimer = new CountDownTimer(3000, 1000) {
                      @Override public void onTick(long millisUntilFinished) {
                        // For example, 2,400 ms left gives 2 + 1 = 3 seconds on screen.
                        timers = (millisUntilFinished / 1000) + 1;
                        tvQualityCaption.post(() -> {
                          tvQualityCaption.setText(titleMessage);
                        });
                        tvQualitySubCaption.post(() -> {
                          tvQualitySubCaption.setText(subtitleMessage + "\n" + getString(StringResources.Z, timers));
                        });
                      }

                      // Runs after three seconds with no rejected frame. The front captures only
                      // if the latest scored frame is still good, and it uses that frame's details
                      // and bitmap.
                      @Override public void onFinish() {
                        // This code will be executed when the timer finishes
                        if (!isBadQuality) {
                          // Proceed with capturing action
                          frontDetails = json;
                          // Hybrid mode marks this capture as automatic so that
                          // onQualityImageTaken skips the review dialog.
                          if (qualityHybrid) {
                            actAsQualityAuto = true;
                          }
                          onQualityImageTaken(croppedBitmap); // Capture the image
                        }
                        isTimerRunning = false;
                      }
                    }.start();
                  } else {
                    return;
                  }
                } else {
                  // Manual mode shows message in the caption instead of counting down.
                  if (qualityManual) {
                    tvQualityCaption.post(() -> {
                      tvQualityCaption.setText(message);
                    });
                  } else {
                    return;
                  }
                }
              }
            } else {

              // The back decides by class alone and accepts 2 or 4; here isBadQuality only chooses
              // the overlay.
              if (outputClass != 2 && outputClass != 4) {
                count = 0;
                tvQualityCaption.post(() -> {
                  tvQualityCaption.setText(titleMessage);
                });
                tvQualitySubCaption.post(() -> {
                  tvQualitySubCaption.setText(subtitleMessage);
                });

                if (isBadQuality && outputClass != 1) {
                  if (idType.equalsIgnoreCase("mykad")) {
                    ivIdScanOverlay.setImageResource(ColorResources.c);
                  } else {
                    ivIdScanOverlay.setImageResource(ColorResources.e);
                  }
                } else {
                  if (idType.equalsIgnoreCase("mykad")) {
                    ivIdScanOverlay.setImageResource(ColorResources.a);
                  } else {
                    ivIdScanOverlay.setImageResource(ColorResources.f);
                  }
                }
                if (countDownTimer == null) {
                  return;
                } else {
                  countDownTimer.cancel();
                  isTimerRunning = false; // Reset the flag after the timer is canceled
                  countDownTimer = null;
                }
              } else {
                if (idType.equalsIgnoreCase("mykad")) {
                  ivIdScanOverlay.setImageResource(ColorResources.b);
                } else {
                  ivIdScanOverlay.setImageResource(ColorResources.d);
                }
                if (isTimerRunning == false && (qualityHybrid || qualityAuto) && !isCaptureInferenceRunning) {
                  isTimerRunning = true; // Set the flag to true to indicate that the timer is running
                  if (countDownTimer == null) {
                    countDownTimer = new CountDownTimer(3000, 1000) {
                      @Override public void onTick(long millisUntilFinished) {
                        timers = (millisUntilFinished / 1000) + 1;
                        tvQualityCaption.post(() -> {
                          tvQualityCaption.setText(titleMessage);
                        });
                        tvQualitySubCaption.post(() -> {
                          tvQualitySubCaption.setText(subtitleMessage + "\n" + getString(StringResources.Z, timers));
                        });
                      }

                      // Unlike the front, the back captures when the timer finishes without
                      // checking isBadQuality again.
                      @Override public void onFinish() {
                        // This code will be executed when the timer finishes
                        // Proceed with capturing action
                        isTimerRunning = false;
                        backDetails = json;
                        if (qualityHybrid) {
                          actAsQualityAuto = true;
                        }
                        onQualityImageTaken(croppedBitmap); // Capture the image
                      }
                    }.start();
                  } else {
                    return;
                  }
                } else {
                  if (qualityManual) {
                    tvQualityCaption.post(() -> {
                      tvQualityCaption.setText(message);
                    });
                  } else {
                    return;
                  }
                }
              }
            }
          });
        } else {
          // With no quality mode nothing is scored, and the frame counts as good.
          isBadQuality = false;
        }
        // Once the latch count is zero, it is rebuilt first and then the uncropped frame is
        // captured.
        if (idQualityCounter.getCount() <= 0) {
          idQualityCounter = new CountDownLatch(idQualityCounterMax);
          onQualityImageTaken(fullBitmap); // Capture the image
        }
        if (qualityManual) {
          // The listener is replaced on every frame, so a press captures the latest cropped frame
          // and its details for the side now on screen.
          btnCapture.setOnClickListener(v -> {
            if (isFront) {
              frontDetails = json;
            } else {
              backDetails = json;
            }
            onQualityImageTaken(croppedBitmap);
          });
        } else if (qualityHybrid) {
          // A hybrid press cancels any countdown, forces the review path by clearing
          // actAsQualityAuto, and pauses frame processing until the dialog ends.
          btnCapture.setOnClickListener(v -> {
            if (countDownTimer != null) {
              countDownTimer.cancel();
              countDownTimer = null;
            }
            isTimerRunning = false;
            if (isFront) {
              frontDetails = json;
            } else {
              backDetails = json;
            }
            actAsQualityAuto = false;
            onQualityImageTaken(croppedBitmap);
            isCaptureInferenceRunning = true;
          });
        } else {
          // Auto mode binds no button, since setupView hides it.
          return;
        }
      }
    };
  }

  /**
   * Stops quality-based capture. It cancels any countdown, sets isInferenceStopped so later frames
   * are ignored, clears the quality caption and resets the overlay. Both upload methods call it
   * first, and the review dialog calls it when continuing on the back side.
   */
  private void stopInference() {
    if (countDownTimer != null) {
      countDownTimer.cancel();
      isTimerRunning = false;
      countDownTimer = null;
    }
    isInferenceStopped = true;
    tvQualityCaption.post(() -> {
      tvQualityCaption.setText("");
    });

    ivIdScanOverlay.setImageResource(ColorResources.a);
  }

  /**
   * Switches the screen to the back side. It clears isFront, sets the caption and overlay for the
   * card type and quality mode, and dismisses the progress dialog. For auto capture it also
   * re-arms both latches so the OCR processor can capture again.
   */
  private void takeMyKadBack() {
    isFront = false;
    if (idType.equalsIgnoreCase("mykad")) {
      if (!Objects.equals(qualityMode, "NONE")) {
        tvCaption.setText(StringResources.K);
      } else {
        tvCaption.setText(StringResources.I);
      }
      ivIdScanOverlay.setImageResource(ColorResources.a);
    } else {
      ivIdScanOverlay.setImageResource(ColorResources.f);
      if (!Objects.equals(qualityMode, "NONE")) {
        tvCaption.setText(getString(StringResources.r, idTypeFormatted));
      } else {
        tvCaption.setText(getString(StringResources.q, idTypeFormatted));
      }
    }
    DismissProgressDialog();
    if (isAutoCapturing) {
      icCounter = new CountDownLatch(icCounterMax);
      isCaptured = new CountDownLatch(1);
    }
  }

  /**
   * Accepts a text block when its text is a complete identity number for the side and it lies
   * vertically inside a centred band covering 45 percent of the preview's longer side. Only the
   * top and bottom edges are compared, so horizontal position does not matter.
   */
  private boolean validateInput(FirebaseVisionText.TextBlock text, Bitmap bitmap, boolean isFront) {
    String textUpper = text.getText();

    // Takes the longer and shorter view sides, whatever the orientation.
    int cameraHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
    int cameraWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());

    // Only text inside the central scan area of the preview is accepted
    Point previewCenter = new Point(cameraWidth / 2, cameraHeight / 2);
    int w = cameraWidth * 95 / 100;
    int h = cameraHeight * 45 / 100;

    // For example, a 1080x1920 preview is centred at (540, 960) with h 864, so the band runs from
    // 528 to 1392. A block needs a top greater than 528 and a bottom less than 1392.
    Rect bb = new Rect(previewCenter.x - w / 2, previewCenter.y - h / 2, previewCenter.x + w / 2, previewCenter.y + h / 2);
    if (isFront) {
      // The 12 to 14 character range fits the front pattern's two- to four-digit tail. Because
      // matches() needs the whole block to be the number, any surrounding text rejects it.
      if (textUpper.length() < 12 || textUpper.length() > 14) {
        return false;
      }
      Pattern pattern = Pattern.compile(IDENTITY_NO_REGEX);
      Matcher matcher = pattern.matcher(textUpper);
      if (!matcher.matches()) {
        return false;
      }
      if (text.getBoundingBox().top <= bb.top || text.getBoundingBox().bottom >= bb.bottom) {
        return false;
      }
    } else {
      // Back text must be longer than 14 characters and, through matches(), consist only of the
      // number, a hyphen and the suffix.
      if (textUpper.length() <= 14) {
        return false;
      }
      Pattern pattern = Pattern.compile(IDENTITY_NO_BACK_REGEX);
      Matcher matcher = pattern.matcher(textUpper);
      if (!matcher.matches()) {
        return false;
      }
      if (text.getBoundingBox().top <= bb.top || text.getBoundingBox().bottom >= bb.bottom) {
        return false;
      }
    }
    return true;
  }

  /**
   * Loads the layout and views. If camera permission is held, it reads the intent and sets up the
   * camera and view; otherwise it requests permission and onRequestPermissionsResult finishes
   * setup. getAttribute must run before setupView, which reads idType and the quality flags, and
   * the isFinishing check stops setup if getAttribute has already ended the activity.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    qualityChecker = QualityChecker.getInstance(getBaseContext());
    setContentView(DrawableResources.k);
    mView = findViewById(IdResources.C);
    cameraView = findViewById(IdResources.g);
    if (isFinishing()) return;

    //Request Camera Permission or run straight away
    if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
      getAttribute();
      if (isFinishing()) return;
      setupCamera();
      setupView();
    } else {
      androidx.core.app.ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_TAG);
    }
  }

  /**
   * Converts a taken picture to a bitmap asynchronously, crops it to the screen, refreshes
   * isRequiredBack for the card type and passes it to handleIDCaptureAndUpload. A null bitmap is
   * ignored.
   */
  @Override public void onImageTaken(PictureResult result) {
    result.toBitmap(bitmap -> {
      // Convert the native result to a bitmap.
      if (bitmap != null) {
        Bitmap cropped = cropBitmapToScreenSize(bitmap, getWindowManager());
        JsonObject data = Assets.ekycService.isBackRequired;

        try {
          isRequiredBack = data.get(idType).getAsBoolean();
        } catch (Exception exception) {
          exception.printStackTrace();
        }

        handleIDCaptureAndUpload(cropped);
      }
    });
  }

  /**
   * Handles a capture from the quality flow. Manual mode and button-driven hybrid captures open a
   * review dialog and leave the upload to its continue action. Auto mode and countdown-driven
   * hybrid captures upload at once, with a short progress dialog for the front. A null bitmap is
   * ignored.
   */
  public void onQualityImageTaken(Bitmap result) {
    if (result != null) {
      JsonObject data = Assets.ekycService.isBackRequired;
      try {
        isRequiredBack = data.get(idType).getAsBoolean();
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      if (qualityManual || (qualityHybrid && !actAsQualityAuto)) {
        shouldUpload = false;
        isCaptureInferenceRunning = true;

        // Proceed starts enabled, and only manual mode disables it. For example, a manual front
        // with class 3 and bad quality is disabled, while a hybrid front with class 1 stays
        // enabled.
        disableProceed = false;
        if (isFront) {
          if (outputClass != 8 && outputClass != 1) {
            if (isBadQuality && qualityManual) {
              disableProceed = true;
            }
          } else if (outputClass == 1) {
            if (qualityManual) {
              disableProceed = true;
            }
          } else {
            if (qualityManual) {
              disableProceed = true;
            }
          }
        } else {
          // On the back, only classes 8 and 1 disable proceed, only in manual mode, and quality is
          // not checked.
          if (outputClass == 8 || outputClass == 1) {
            if (qualityManual) {
              disableProceed = true;
            }
          }
        }

        DismissProgressDialog();

        popUpDialog(result, titleMessage, subtitleMessage, new DialogCallback() {
          @Override public void onContinue() {
            // Continuing on the back side stops inference; on the front side inference keeps
            // running so the back can be scored.
            if (!isFront) {
              stopInference();
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              ShowProgressDialog("", getString(StringResources.n));
            }, 0);

            // The upload starts 1.5 seconds later, after the progress dialog is dismissed. The
            // flags below are reset immediately, so frames are processed again during the delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              DismissProgressDialog();
              handleIDCaptureAndUpload(result);
            }, 1500);
            isCaptureInferenceRunning = false;
            shouldUpload = true;
          }

          // Retake and cancel only resume frame processing; nothing is uploaded.
          @Override public void onRetake() {
            isCaptureInferenceRunning = false;
          }

          @Override public void onCancel() {
            isCaptureInferenceRunning = false;
          }
        });
      } else if (qualityAuto || (qualityHybrid && actAsQualityAuto)) {
        shouldUpload = true;
        if (isFront) {
          // Shows the progress dialog and dismisses it after 1.5 seconds.
          // isCaptureInferenceRunning is set and cleared in the same runnable, so frames are not
          // paused during that time.
          runOnUiThread(() -> {
            isCaptureInferenceRunning = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              // Show the progress dialog
              ShowProgressDialog("", getString(StringResources.n));
            }, 0);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              // Dismiss the progress dialog
              DismissProgressDialog();
            }, 1500);
            isCaptureInferenceRunning = false;
          });
        }
        actAsQualityAuto = false;
      }
      // With no quality mode neither branch runs, and shouldUpload keeps its previous value: true
      // unless a review dialog left it false.
      if (shouldUpload) {
        handleIDCaptureAndUpload(result);
      }
    }
  }

  /**
   * Finishes setup only for this activity's request code. A denial, or an exception during setup,
   * ends the activity with an error message.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Check if the request code matches the one used for requesting permissions.
    if (requestCode == PERMISSION_TAG) {
      try {
        // If all permissions are granted
        if (Assets.isAllPermissionGranted(mContext, PERMISSIONS)) {
          getAttribute();
          if (isFinishing()) return;
          setupCamera();
          setupView();
        }
        // If any permission is denied
        else {
          finishWithError("Missing Camera & Record Audio Permissions");
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        finishWithError("Failed getting permissions, please try again");
      }
    }
  }

  /**
   * Outcome of the review dialog; popUpDialog reports at most one of these per dialog.
   */
  public interface DialogCallback {
    void onContinue();

    void onRetake();

    void onCancel();
  }

  /**
   * Shows the captured image and the quality texts in a dialog. Proceed is disabled when
   * disableProceed is set; otherwise it dismisses the dialog and reports onContinue. Retake
   * dismisses and reports onRetake, and cancelling the dialog reports onCancel, which the buttons'
   * dismiss() calls do not trigger.
   */
  public void popUpDialog(Bitmap capturedImage, String title, String subMessage, DialogCallback callback) {

    Dialog mBottomSheetDialog = new Dialog(this, DimenResources.a);
    View sheetView = getLayoutInflater().inflate(DrawableResources.a, null);
    ImageView capturedImageView = sheetView.findViewById(IdResources.i);
    Button proceed = sheetView.findViewById(IdResources.k);
    Button reTake = sheetView.findViewById(IdResources.y);

    TextView message = sheetView.findViewById(IdResources.m);
    TextView subMsg = sheetView.findViewById(IdResources.l);

    message.setText(title);
    subMsg.setText(subMessage);

    capturedImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    capturedImageView.setImageBitmap(capturedImage);

    if (disableProceed) {
      proceed.setEnabled(false);
    } else {
      proceed.setOnClickListener(v -> {
        mBottomSheetDialog.dismiss();
        callback.onContinue();
      });
    }

    reTake.setOnClickListener(v -> {
      mBottomSheetDialog.dismiss();
      callback.onRetake();
    });

    mBottomSheetDialog.setOnCancelListener(v -> callback.onCancel());
    mBottomSheetDialog.setContentView(sheetView);
    mBottomSheetDialog.show();
  }

  /**
   * Creates the on-device text recognizer used by the OCR processor and a fast face detector with
   * all classifications. getAttribute calls it only for auto capture.
   */
  void setupRecognizer() {
    textRecognizer = com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceTextRecognizer();
    FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions.Builder().setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST).setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS).build();

    faceDetector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getVisionFaceDetector(options);
  }

  /**
   * Sizes and fills the capture screen from the settings read by getAttribute. It then moves
   * straight to the back side for single-shot back launches, sets up auto capture and, optionally,
   * uploads local test images.
   */
  @Override void setupView() {
    super.setupView();

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    int screenHeight = displayMetrics.heightPixels;
    // Convert percentage to pixels
    int topPaddingPx = (int) (screenHeight * 0.1);
    tvCaption.setPadding(20, topPaddingPx, 20, 20);

    tvQualityCaption = findViewById(IdResources.w);
    tvQualityCaption.setPadding(20, topPaddingPx, 20, 0);

    tvQualitySubCaption = findViewById(IdResources.x);
    int subtop = (int) (screenHeight * 0.03);
    tvQualitySubCaption.setPadding(20, subtop, 20, 0);

    // Get the layout parameters of the button
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnCapture.getLayoutParams();

    int marginInDp = (int) (screenHeight * 0.05);

    // Set the marginBottom property
    params.setMargins(0, 0, 0, marginInDp);

    // Set the modified layout parameters back to the button
    btnCapture.setLayoutParams(params);

    if (idType.equalsIgnoreCase("mykad")) {
      idTypeFormatted = "MyKad";
      if (!Objects.equals(qualityMode, "NONE")) {
        tvCaption.setText(StringResources.L);
      } else {
        tvCaption.setText(StringResources.J);
      }
      ivIdScanOverlay.setImageResource(ColorResources.i);
    } else {
      // A non-mykad idType must contain an underscore, because the second part of the split is
      // read.
      idTypeFormatted = idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
      if (!Objects.equals(qualityMode, "NONE")) {
        tvCaption.setText(getString(StringResources.r, idTypeFormatted));
      } else {
        tvCaption.setText(getString(StringResources.q, idTypeFormatted));
      }
      ivIdScanOverlay.setImageResource(ColorResources.f);
    }

    // Quality captions appear only in a quality mode, and auto mode also hides the capture button.
    if (!qualityAuto && !qualityManual && !qualityHybrid) {
      tvQualityCaption.setVisibility(View.GONE);
      tvQualitySubCaption.setVisibility(View.GONE);
    } else {
      tvQualityCaption.setText(StringResources.Y);
      tvQualitySubCaption.setText(getString(StringResources.n0, idTypeFormatted, getString(isFront ? StringResources.p : StringResources.m).toLowerCase()));
      if (qualityAuto) {
        btnCapture.setVisibility(View.GONE);
      }
    }

    // A single-shot launch for the back skips the front and switches straight to the back
    // captions.
    if (isSingleShot && !isFront) {
      takeMyKadBack();
    }
    if (isAutoCapturing) {
      // Sets the run length before frames arrive; icCounter takes the new size the next time the
      // OCR processor or takeMyKadBack rebuilds it.
      icCounterMax = getResources().getInteger(LayoutResources.b);
      btnCapture.setVisibility(View.GONE);
    }

    // If a file does not exist, its bitmap is left unchanged; the front then goes through
    // UploadMyKad like a front capture.
    if (uploadLocal) {
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File ekycDir = new File(downloadDir, "ekyc_test");
      // Specify the name of your image file
      String imageFileNameFront = "ic_front.jpg";
      String imageFileName = "ic_back.jpg";
      // Create a File object for the image
      File imageFRONT = new File(ekycDir, imageFileNameFront);
      File imageBACK = new File(ekycDir, imageFileName);
      // Decode the image file into a Bitmap
      if (imageFRONT.exists()) {
        frontImage = BitmapFactory.decodeFile(imageFRONT.getAbsolutePath());
      }
      if (imageBACK.exists()) {
        backImage = BitmapFactory.decodeFile(imageBACK.getAbsolutePath());
      }
      ShowProgressDialog("", getString(StringResources.n));
      UploadMyKad(frontImage, true);
    }
  }

  /**
   * Reads the launch settings from the intent with their defaults, maps QUALITY_MODE to one flag
   * and looks up isRequiredBack. It then adjusts the settings: a missing ID_TYPE ends the
   * activity, non-mykad types lose single-shot and auto capture, and a two-sided flow starts on
   * the front without background mode.
   */
  void getAttribute() {
    Intent i = getIntent();
    ocrMethod = i.getStringExtra("OCR_METHOD");
    isSingleShot = i.getBooleanExtra("SINGLE_SHOT", false);
    isAutoCapturing = i.getBooleanExtra("AUTO_CAPTURE", false);
    isFront = i.getBooleanExtra("IS_FRONT", true);
    isRunInBackground = i.getBooleanExtra("RUN_IN_BACKGROUND", false);
    isExportFace = i.getBooleanExtra("EXPORT_FACE", false);
    idType = i.getStringExtra("ID_TYPE");
    isHashChecking = i.getBooleanExtra("HASH_CHECKING", true);
    isFaceIcChecking = i.getBooleanExtra("FACE_IC_CHECKING", true);
    isFaceChecking = i.getBooleanExtra("FACE_CHECKING", true);
    // An absent QUALITY_MODE becomes NONE; an extra that is present but null fails the
    // requireNonNull check.
    qualityMode = i.hasExtra("QUALITY_MODE") ? i.getStringExtra("QUALITY_MODE") : "NONE";

    Objects.requireNonNull(qualityMode);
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

    // Without the service map the back is treated as required; a missing key or a non-boolean
    // value leaves the default of true.
    JsonObject data = Assets.ekycService.isBackRequired;
    if (data == null) {
      isRequiredBack = true;
    } else {
      try {
        isRequiredBack = data.get(idType).getAsBoolean();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // This check comes after the lookup above, which is wrapped in a try, so a null idType ends
    // the activity here and skips the adjustments below.
    if (idType == null) {
      finishWithError("Missing Parameter");
      return;
    }

    if (!idType.equalsIgnoreCase("mykad")) {
      isSingleShot = false;
      isAutoCapturing = false;
    }

    if (!isSingleShot) {
      isFront = true;
      isRunInBackground = false;
    }

    // By this point auto capture can only be set for mykad, so the recognizer is created only for
    // mykad.
    if (isAutoCapturing) {
      setupRecognizer();
    }
  }

  /**
   * Routes a captured image by side and flow. A front image is stored; the screen then switches to
   * the back when a two-sided flow needs it, and otherwise the front is uploaded. A back image is
   * uploaded alone in single-shot mode; a two-sided mykad flow uploads the front, whose response
   * starts the back upload, and other card types upload both sides together through UploadID.
   */
  public void handleIDCaptureAndUpload(Bitmap imageCaptured) {
    if (isFront) {
      frontImage = imageCaptured;
      if (!isSingleShot && isRequiredBack) {
        takeMyKadBack();
      } else {
        UploadMyKad(frontImage, true);
      }
    } else {
      backImage = imageCaptured;
      if (isSingleShot) {
        UploadMyKad(imageCaptured, false);
      } else if (!idType.equalsIgnoreCase("mykad")) {
        UploadID(frontImage, backImage);
      } else {
        // Starting from the front makes UploadMyKad send the stored front first, then backImage
        // from the front's response.
        UploadMyKad(frontImage, true);
      }
    }
  }
}
