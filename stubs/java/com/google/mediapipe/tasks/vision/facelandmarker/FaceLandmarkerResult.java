// Stand-in for MediaPipe tasks-vision (FaceLandmarkerResult), not the real library.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;
import java.util.Optional;

/**
 * Unlike MediaPipe's class, this stub has no facialTransformationMatrixes() accessor; only
 * landmarks, blendshapes and timestamp exist.
 */
public class FaceLandmarkerResult {
    private final long timestampMs;
    private final List<List<NormalizedLandmark>> faceLandmarks;
    private final Optional<List<List<Category>>> faceBlendshapes;

    FaceLandmarkerResult(long timestampMs, List<List<NormalizedLandmark>> faceLandmarks,
                         Optional<List<List<Category>>> faceBlendshapes) {
        this.timestampMs = timestampMs;
        this.faceLandmarks = faceLandmarks;
        this.faceBlendshapes = faceBlendshapes;
    }

    public long timestampMs() {
        return timestampMs;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }

    public Optional<List<List<Category>>> faceBlendshapes() {
        return faceBlendshapes;
    }
}
