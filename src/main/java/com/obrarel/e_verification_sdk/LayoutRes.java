/*
 * Exposes the resource id of the eKYC screen layout.
 */
package com.obrarel.e_verification_sdk;

public class LayoutRes {
    public static int EKYC_LAYOUT = R.layout.h8_ekyc;
}
