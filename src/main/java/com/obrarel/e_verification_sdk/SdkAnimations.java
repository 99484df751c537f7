/*
 * Maps each liveness action tip (open mouth, smile, blink, shake head, nod head) to its raw
 * animation resource id.
 */
package com.obrarel.e_verification_sdk;

public class SdkAnimations {
    public static int ANIM_OPEN_MOUTH = R.raw.h8_anim_open_mouth;
    public static int ANIM_SMILE = R.raw.h8_anim_smile;
    public static int ANIM_BLINK = R.raw.h8_anim_blink;
    public static int ANIM_SHAKE_HEAD = R.raw.h8_anim_shake_head;
    public static int ANIM_NOD_HEAD = R.raw.h8_anim_nod_head;
}
