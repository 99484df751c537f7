/*
 * Manages an eKYC backend session. setCredentials or setCredentialsWithExtraParam builds the
 * endpoint client, then startSession or startSessionWithEncryption gets a session id and records
 * its start time. The upload methods build multipart HttpRequests tied to that id. Each upload
 * checks that the client exists and that the session is under thirty minutes old, throws
 * RequestException otherwise, and returns the request without running it. Session calls report
 * through a ServiceCallback instead, and buildErrorJson turns their failures into a JSON string.
 */
package com.obrarel.ekyc110_service;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110_service.callback.ServiceCallback;
import com.obrarel.ekyc110_service.urlconnect.ResponseListener;
import com.obrarel.ekyc110_service.urlconnect.RequestException;
import com.obrarel.middleware_service.urlconnect.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EkycService {

  /**
   * Stays null until credentials are accepted; isInitialized tests exactly this field.
   */
  private EkycEndpoints endpoints;

  /**
   * Set only by a successful session response. Every upload sends it as the "sessionId" form
   * field.
   */
  private String sessionId = "";
  /**
   * A value of 0 makes isSessionValid false, because the elapsed time then equals the whole
   * current epoch in milliseconds. Uploads therefore fail with "Invalid session" until a session
   * has started.
   */
  private long sessionStartTime = 0;
  private String transactionRef = null;
  private String countryCode = null;

  private String deviceId = null;

  /**
   * Holds a deep copy of the caller's object. When it is set, it is sent as "extraParam" in the
   * session-start body.
   */
  private JsonObject extraParam = null;

  /**
   * Taken from the session response's data only when present; otherwise it keeps whatever a
   * previous session stored.
   */
  public JsonObject isBackRequired = null;

  /**
   * Replaced only when a session-with-encryption response contains "encryption". That method also
   * adds the current sessionId into this object.
   */
  public JsonObject encryption = null;

  /**
   * Encodes the whole bitmap as JPEG at quality 90 into an in-memory byte array, which the upload
   * methods then attach as image parts.
   */
  private byte[] compressBitmapToJpeg(Bitmap bitmap) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Throws when "data" is missing. If "data" is present but not a JSON object, Gson's
   * getAsJsonObject throws instead. Either way, the session listeners catch it and report it as an
   * error.
   */
  private JsonObject extractData(JsonObject response) throws RequestException {
    if (!response.has("data"))
      throw new RequestException("Invalid Response");

    return response.get("data").getAsJsonObject();
  }

  /**
   * The token check runs before the session check, so a service without credentials always reports
   * "Invalid token" first. The form marks the image as the FRONT side with exportFaceImage
   * "false".
   */
  public HttpRequest uploadFrontImage(Bitmap bitmap, String sdkExtraInfo)
      throws RequestException {
    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();
    params.put("sessionId", sessionId);
    params.put("type", "FRONT");
    params.put("exportFaceImage", "false");
    params.put("sdkExtraInfo", sdkExtraInfo);

    return endpoints.faceRequest()
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImage(compressBitmapToJpeg(bitmap));
  }

  /**
   * Each boolean flag is sent as the string "true" or "false". enableLiveness is always "true",
   * whatever the arguments.
   */
  public HttpRequest uploadFaceVideo(File video,
      boolean exportFaceImage,
      boolean extractFace,
      String sdkExtraInfo,
      boolean enableJPNFaceChecking) throws RequestException {
    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();
    params.put("sessionId", sessionId);

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    if (extractFace)
      params.put("extractFace", "true");
    else
      params.put("extractFace", "false");
    params.put("enableLiveness", "true");

    params.put("sdkExtraInfo", sdkExtraInfo);

    if (enableJPNFaceChecking)
      params.put("enableJPNFaceChecking", "true");
    else
      params.put("enableJPNFaceChecking", "false");

    return endpoints.faceVideoRequest()
        .expectStringResponse()
        .withMultipartFormAndVideo(params, video);
  }

  /**
   * Only the first three bitmaps go into the form, as faceImage1 to faceImage3, each holding the
   * bitmap's toString text. A list shorter than three throws IndexOutOfBoundsException before any
   * request is built. The full list is then handed to attachImagesWithVideo together with the
   * video.
   */
  public HttpRequest uploadFaceImages(
      List<Bitmap> bitmapList,
      File video) throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("exportFaceImage", "false");

    params.put("enableLiveness", "true");

    params.put("exportLivenessImages", "false");

    for (int i = 0; i < 3; i++) {
      params.put("faceImage" + (i + 1), bitmapList.get(i).toString());
    }

    return endpoints.faceImagesRequest()
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImagesWithVideo(bitmapList, video);
  }

  /**
   * Sends only the session id and sdkExtraInfo alongside the video, to the liveness endpoint
   * rather than the face-video endpoint.
   */
  public HttpRequest uploadLivenessVideo(File video, String sdkExtraInfo)
      throws RequestException {
    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("sdkExtraInfo", sdkExtraInfo);

    return endpoints.livenessRequest()
        .expectStringResponse()
        .withMultipartFormAndVideo(params, video);
  }

  /**
   * Uses the same face-video endpoint as uploadFaceVideo but omits the extractFace and
   * enableJPNFaceChecking fields.
   */
  public HttpRequest uploadVideoForSession(File video,
      boolean exportFaceImage,
      String sdkExtraInfo)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableLiveness", "true");
    params.put("sdkExtraInfo", sdkExtraInfo);

    return endpoints.faceVideoRequest()
        .expectStringResponse()
        .withMultipartFormAndVideo(params, video);
  }

  /**
   * The "code" field is the exception's class as text, such as "class ...RequestException", and
   * sessionId is always empty. The message is escaped with JSONObject.quote, so quotes and
   * newlines cannot break the JSON. A null message becomes the text "null" through String.valueOf.
   * Example: RequestException("Invalid token") gives a message field of "Invalid token".
   */
  protected String buildErrorJson(Exception error) {
    return String.format("{\"status\": \"error\",\"code\": \"%s\",\"message\": %s,\"sessionId\":\"%s\"}",
        error.getClass(), JSONObject.quote(String.valueOf(error.getMessage())), "");
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * docType is sent as the form field "type", while the separate type argument picks the URL path
   * segment through idRequest. Both images are JPEG-compressed and attached as a pair.
   */
  public HttpRequest uploadIdDocumentPair(Bitmap frontImage,
      Bitmap backImage,
      String docType,
      boolean exportFaceImage,
      String type,
      String sdkExtraInfo)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("type", docType);
    params.put("exportDocumentImage", "true");

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableIDFraudDetection", "true");
    params.put("sdkExtraInfo", sdkExtraInfo);

    return endpoints.idRequest(type)
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImages(compressBitmapToJpeg(frontImage), compressBitmapToJpeg(backImage));
  }

  /**
   * Attaches only the front image. modelDetails is sent as its JSON string, and the field is left
   * out when modelDetails is null.
   */
  public HttpRequest uploadIdDocumentWithModel(Bitmap frontImage,
      String docType,
      boolean exportFaceImage,
      String type,
      String sdkExtraInfo,
      JSONObject modelDetails,
      boolean enableJPNHashChecking,
      boolean enableJPNFaceChecking)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("type", docType);
    params.put("exportDocumentImage", "true");

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableIDFraudDetection", "true");
    params.put("sdkExtraInfo", sdkExtraInfo);

    if (enableJPNHashChecking)
      params.put("enableJPNHashChecking", "true");
    else
      params.put("enableJPNHashChecking", "false");

    if (enableJPNFaceChecking)
      params.put("enableJPNFaceChecking", "true");
    else
      params.put("enableJPNFaceChecking", "false");

    if (modelDetails != null)
      params.put("modelDetails", modelDetails.toString());

    return endpoints.idRequest(type)
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImage(compressBitmapToJpeg(frontImage));
  }

  /**
   * Sends the same form fields as uploadIdDocumentPair but to the OCR-only ID endpoint.
   */
  public HttpRequest uploadOcrIdDocumentPair(Bitmap frontImage,
      Bitmap backImage,
      String docType,
      boolean exportFaceImage,
      String type,
      String sdkExtraInfo)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("type", docType);
    params.put("exportDocumentImage", "true");

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableIDFraudDetection", "true");
    params.put("sdkExtraInfo", sdkExtraInfo);

    return endpoints.ocrIdRequest(type)
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImages(compressBitmapToJpeg(frontImage), compressBitmapToJpeg(backImage));
  }

  /**
   * Sends the same form fields as uploadIdDocumentWithModel, except the two JPN flags, to the
   * OCR-only ID endpoint.
   */
  public HttpRequest uploadOcrIdDocument(Bitmap frontImage,
      String docType,
      boolean exportFaceImage,
      String type,
      String sdkExtraInfo,
      JSONObject modelDetails)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("type", docType);
    params.put("exportDocumentImage", "true");

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableIDFraudDetection", "true");

    params.put("sdkExtraInfo", sdkExtraInfo);

    if (modelDetails != null)
      params.put("modelDetails", modelDetails.toString());

    return endpoints.ocrIdRequest(type)
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImage(compressBitmapToJpeg(frontImage));
  }

  /**
   * The passport endpoint has no type path segment, so only docType in the form tells the server
   * what document it receives.
   */
  public HttpRequest uploadOcrPassport(Bitmap frontImage,
      String docType,
      boolean exportFaceImage,
      String sdkExtraInfo)
      throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("type", docType);
    params.put("exportDocumentImage", "true");

    if (exportFaceImage)
      params.put("exportFaceImage", "true");
    else
      params.put("exportFaceImage", "false");

    params.put("enableIDFraudDetection", "true");
    params.put("sdkExtraInfo", sdkExtraInfo);
    return endpoints.ocrPassportRequest()
        .expectStringResponse()
        .withMultipartForm(params)
        .attachImage(compressBitmapToJpeg(frontImage));
  }

  /**
   * Creates the endpoint client only when both the token and the base URL are given.
   */
  public void setCredentials(String accessToken, String baseUrl) {
    // Rejected input returns silently: no exception, and any client created by an earlier call
    // stays in place.
    if (accessToken == null || accessToken.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
      return;
    }

    endpoints = new EkycEndpoints(accessToken, baseUrl);
  }

  /**
   * On rejection nothing changes, including any previously stored extraParam.
   */
  public void setCredentialsWithExtraParam(String accessToken, String baseUrl, JsonObject extraParam) {
    if (accessToken == null || accessToken.isEmpty() || baseUrl == null || baseUrl.isEmpty() || extraParam == null
        || extraParam.toString().length() <= 0) {
      return;
    }

    endpoints = new EkycEndpoints(accessToken, baseUrl);

    // The deep copy means later edits to the caller's object do not change the session-start body.
    this.extraParam = extraParam.deepCopy();
  }

  public boolean isInitialized() {
    return endpoints != null;
  }

  public boolean isSessionValid() {
    // 30 * 60 * 1000 = 1,800,000 ms, so a session counts as valid for thirty minutes after
    // startSession records its start time.
    return (System.currentTimeMillis() - sessionStartTime) < 30 * 60 * 1000;
  }

  /**
   * Argument names differ from the form fields sent: issuer becomes issuerAuthority, dob becomes
   * birthDate, doe becomes expiryDate and faceImage becomes faceIDImageBase64.
   */
  public HttpRequest updatePassportInfo(String nameOfHolder,
      String gender,
      String serialNumber,
      String personalNumber,
      String issuer,
      String nationality,
      String dob,
      String doe,
      String faceImage) throws RequestException {

    if (!isInitialized())
      throw new RequestException("Invalid token");
    if (!isSessionValid())
      throw new RequestException("Invalid session");

    Map<String, String> params = new HashMap<>();

    params.put("sessionId", sessionId);
    params.put("nameOfHolder", nameOfHolder);
    params.put("gender", gender);
    params.put("serialNumber", serialNumber);
    params.put("personalNumber", personalNumber);
    params.put("issuerAuthority", issuer);
    params.put("nationality", nationality);
    params.put("birthDate", dob);
    params.put("expiryDate", doe);
    params.put("faceIDImageBase64", faceImage);

    return endpoints.updatePassportInfoRequest()
        .expectStringResponse()
        .withMultipartForm(params);
  }

  /**
   * Builds the session body from Build's manufacturer, model and release version plus fixed app
   * identifiers. Unlike the upload methods, this method reports a missing client through the
   * callback rather than by throwing.
   */
  public void startSession(ServiceCallback callback) {

    JsonObject device = new JsonObject();
    device.addProperty("manufacturer", android.os.Build.MANUFACTURER);
    device.addProperty("model", android.os.Build.MODEL);
    device.addProperty("version", android.os.Build.VERSION.RELEASE);

    JsonObject body = new JsonObject();
    body.addProperty("appName", "ekyc110");
    body.addProperty("refNo", "usd.my.wisepass");
    body.add("device", device);
    if (extraParam != null) {
      body.add("extraParam", extraParam);
    }
    body.addProperty("isNeedIDDocInfo", true);

    ResponseListener listener = new ResponseListener() {
      @Override
      public void onCompleted(Object response) {
        try {

          // A null response becomes an empty object, which has no "status". It therefore ends in
          // the "Internal Server Error" path, which the catch block reports.
          if (response == null)
            response = new JsonObject();
          // If the response is not a JsonObject, the cast throws ClassCastException, which the
          // catch block below turns into error JSON.
          JsonObject json = (JsonObject) response;
          if (!json.has("status"))
            throw new RequestException("Internal Server Error");

          String status = json.get("status").getAsString();
          // A status of "success" stores the session id and start time, which the uploads depend
          // on. A status of "error" passes the raw response text to onError. Any other status
          // value reaches neither callback method.
          if (status.equals("success")) {
            JsonObject data = extractData(json);
            // If the data object lacks "sessionId", this throws, and the catch block reports it
            // through buildErrorJson.
            sessionId = data.get("sessionId").getAsString();
            sessionStartTime = System.currentTimeMillis();
            if (data.has("isBackRequired")) {
              isBackRequired = data.get("isBackRequired").getAsJsonObject();
            }
            callback.onCompleted(null);
          } else if (status.equals("error")) {
            callback.onError(json.toString());
          }
        } catch (Exception error) {
          error.printStackTrace();
          callback.onError(buildErrorJson(error));
        }
      }

      @Override
      public void onError(Exception error) {
        error.printStackTrace();
        callback.onError(buildErrorJson(error));
      }
    };

    // This check runs before execute, so without credentials no request is sent and the listener
    // above never fires.
    if (!isInitialized()) {
      callback.onError(buildErrorJson(new RequestException("Invalid token")));
      return;
    }
    endpoints.sessionRequest()
        .withJsonBody(body)
        .setCallback(listener)
        .expectJsonResponse()
        .execute();
  }

  /**
   * Follows the same flow as startSession against the encryption endpoint, and additionally keeps
   * the response's encryption object.
   */
  public void startSessionWithEncryption(ServiceCallback callback) {

    JsonObject device = new JsonObject();
    device.addProperty("manufacturer", android.os.Build.MANUFACTURER);
    device.addProperty("model", android.os.Build.MODEL);
    device.addProperty("version", android.os.Build.VERSION.RELEASE);

    JsonObject body = new JsonObject();
    body.addProperty("appName", "ekyc110");
    body.addProperty("refNo", "usd.my.wisepass");
    body.add("device", device);
    if (extraParam != null) {
      body.add("extraParam", extraParam);
    }
    body.addProperty("isNeedIDDocInfo", true);

    ResponseListener listener = new ResponseListener() {
      @Override
      public void onCompleted(Object response) {
        try {

          if (response == null)
            response = new JsonObject();
          JsonObject json = (JsonObject) response;
          if (!json.has("status"))
            throw new RequestException("Internal Server Error");

          String status = json.get("status").getAsString();
          if (status.equals("success")) {
            JsonObject data = extractData(json);
            sessionId = data.get("sessionId").getAsString();
            sessionStartTime = System.currentTimeMillis();
            if (data.has("isBackRequired")) {
              isBackRequired = data.get("isBackRequired").getAsJsonObject();
            }
            if (data.has("encryption")) {
              encryption = data.get("encryption").getAsJsonObject();
              // Copies the new session id into the encryption object, so the object passed to the
              // callback carries it.
              encryption.addProperty("sessionId", sessionId);
            }
            // When the response has no "encryption", this passes the field's previous value: null
            // on the first call, or the object from an earlier session.
            callback.onCompleted(encryption);
          } else if (status.equals("error")) {
            callback.onError(json.toString());
          }
        } catch (Exception error) {
          error.printStackTrace();
          callback.onError(buildErrorJson(error));
        }
      }

      @Override
      public void onError(Exception error) {
        error.printStackTrace();
        callback.onError(buildErrorJson(error));
      }
    };

    // Without credentials, the error goes to the callback and no request is sent.
    if (!isInitialized()) {
      callback.onError(buildErrorJson(new RequestException("Invalid token")));
      return;
    }
    endpoints.sessionWithEncryptionRequest()
        .withJsonBody(body)
        .setCallback(listener)
        .expectJsonResponse()
        .execute();
  }

}
