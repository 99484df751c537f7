package com.obrarel.ekyc110_service;

import com.obrarel.middleware_service.urlconnect.HttpRequest;

class EkycEndpoints {

  private String accessToken = "";
  private String baseUrl = "";

  public EkycEndpoints(String accessToken, String baseUrl) {
    this.accessToken = accessToken;
    this.baseUrl = baseUrl;
  }

  HttpRequest livenessRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "face/liveness");
    return request;
  }

  HttpRequest faceRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face");
    return request;
  }

  HttpRequest faceVideoRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face/video");
    return request;
  }

  HttpRequest idRequest(String type) {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/id/" + type);
    return request;
  }

  HttpRequest ocrIdRequest(String type) {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/ocr-only/id/" + type);
    return request;
  }

  HttpRequest ocrPassportRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/ocr-only/passport");
    return request;
  }

  HttpRequest updatePassportInfoRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/nfc/update_passport_info");
    return request;
  }

  HttpRequest faceImagesRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/face/images");
    return request;
  }

  HttpRequest sessionRequest() {
    HttpRequest request = new HttpRequest()
        .addHeader("Authorization", "Bearer " + accessToken)
        .expectJsonResponse()
        .setUrl(baseUrl + "ekyc/session");
    return request;
  }

  HttpRequest sessionWithEncryptionRequest() {
    HttpRequest request = new HttpRequest()
            .addHeader("Authorization", "Bearer " + accessToken)
            .expectJsonResponse()
            .setUrl(baseUrl + "ekyc/sessionWithEncryption");
    return request;
  }

}
