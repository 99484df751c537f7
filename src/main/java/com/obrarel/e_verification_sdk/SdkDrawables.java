/*
 * Drawable ids of the neutral idle icon and the alert recording icon.
 */
package com.obrarel.e_verification_sdk;

public class SdkDrawables {
    public static int ICON_NEUTRAL = R.drawable.ic_idle;
    public static int ICON_ALERT = R.drawable.ic_recording;
}
