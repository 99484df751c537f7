package com.obrarel.ekyc110.faceliveness.landmarker;

/**
 * Adapter for a debug list of landmarker output. FaceActiveLiveness only declares a field of this type.
 */
public class LandmarkerAdapter {
}
