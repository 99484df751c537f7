/*
 * Builds a new HttpRequest for each eKYC backend call. Every request carries the same bearer
 * token, expects a JSON response and uses baseUrl with a fixed path appended. Because each method
 * creates a fresh request, calls share no request state and can be made in any order. The path is
 * joined by plain concatenation, so baseUrl must already end in a slash: a baseUrl ending "/api/"
 * gives ".../api/face/liveness", while one ending "/api" would give ".../apiface/liveness".
 */
package com.obrarel.ekyc110_service;

import com.obrarel.middleware_service.urlconnect.HttpRequest;

class EkycEndpoints {

  private String accessToken = "";
  private String baseUrl = "";

  /**
   * Both values are kept for the object's lifetime; every request built later embeds them.
   */
  public EkycEndpoints(String accessToken, String baseUrl) {
    this.accessToken = accessToken;
    this.baseUrl = baseUrl;
  }

  HttpRequest livenessRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "face/liveness");
  }

  HttpRequest faceRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face");
  }

  HttpRequest faceVideoRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face/video");
  }

  /**
   * The given type becomes the last path segment, so type "MYKAD" produces the path
   * "ekyc/id/MYKAD".
   */
  HttpRequest idRequest(String type) {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/id/" + type);
  }

  /**
   * Same as idRequest but under the "ekyc/ocr-only/id/" prefix, with type again as the last
   * segment.
   */
  HttpRequest ocrIdRequest(String type) {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/ocr-only/id/" + type);
  }

  HttpRequest ocrPassportRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/ocr-only/passport");
  }

  HttpRequest updatePassportInfoRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/nfc/update_passport_info");
  }

  HttpRequest faceImagesRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face/images");
  }

  HttpRequest sessionRequest() {
    return new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/session");
  }

  HttpRequest sessionWithEncryptionRequest() {
    return new HttpRequest()
            .addHeader("Authorization", "Bearer " + accessToken)
            .expectJsonResponse()
            .setUrl(baseUrl + "ekyc/sessionWithEncryption");
  }

}
