/*
 * Bundles one frame's MediaPipe face-landmark result with its capture timestamp, its CameraX
 * ImageProxy and its pixel width and height, so that code reading the landmarks also gets the size
 * of the frame they came from.
 */
package com.obrarel.ekyc110_face_verify.model;

import androidx.camera.core.ImageProxy;

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

public class FaceFrameResult {

    private final FaceLandmarkerResult landmarkerResult;
    private final long timestampMs;
    private final int width;
    private final int height;

    private ImageProxy imageProxy;
    public FaceFrameResult(
            FaceLandmarkerResult landmarkerResult,
            long timestampMs,
            ImageProxy imageProxy,
            int width,
            int height
    ) {
        this.landmarkerResult = landmarkerResult;
        this.timestampMs = timestampMs;
        this.imageProxy = imageProxy;
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public FaceLandmarkerResult getLandmarkerResult() {
        return landmarkerResult;
    }

}
