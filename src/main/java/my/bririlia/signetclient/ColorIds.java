/*
 * Static, non-final fields that give status, error and overlay roles their colour resources;
 * reassigning one changes it for every reader.
 */
package my.bririlia.signetclient;

// color resource ids
public abstract class ColorIds {

    public static int colorSuccess = R.color.primary_green;
    public static int colorError = R.color.red_error;
    public static int COLOR_STATUS_SUCCESS = R.color.primary_green;
    public static int COLOR_STATUS_ERROR = R.color.red_error_dark;
    public static int COLOR_SCRIM = R.color.drawer_overlay;
}
