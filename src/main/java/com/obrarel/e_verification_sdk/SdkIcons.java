/*
 * Status icons for idle and in-position, the same drawables as SdkDrawables.
 */
package com.obrarel.e_verification_sdk;

public class SdkIcons {
    public static int statusIdle = R.drawable.ic_idle;
    public static int statusInPosition = R.drawable.ic_recording;
}
