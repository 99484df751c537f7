package com.obrarel.ekyc110.helper;

/**
 * Result of {@link FaceVideoExtraction#extractFrameToVideo}: "success", or the error text.
 */
public interface ExtractionCallback {
    void onComplete(String result);
}
