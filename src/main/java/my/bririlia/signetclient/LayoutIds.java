/*
 * Static, non-final fields give each screen or dialog role its layout resource, so reassigning one
 * changes the layout for every reader.
 */
package my.bririlia.signetclient;

// layout resource ids
public abstract class LayoutIds {

    public static int executionRequest = R.layout.activity_execution;
    public static int LAYOUT_SAVE_PASSWORD = R.layout.activity_save_password;
    public static int LAYOUT_ENROLL = R.layout.dialog_biometricenroll;
    public static int LAYOUT_LOCKOUT = R.layout.dialog_biometriclockout;
    public static int LAYOUT_INFO = R.layout.dialog_error;
}
