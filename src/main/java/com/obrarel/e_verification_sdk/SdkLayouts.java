/*
 * Layout ids of the active-liveness screen and the automatic liveness-matching screen.
 */
package com.obrarel.e_verification_sdk;

public class SdkLayouts {
    public static int ACTIVITY_FACE_LIVENESS = R.layout.h8_face_active_liveness;
    public static int faceLivenessMatchingAuto = R.layout.activity_face_liveness_matching;
}
