/*
 * Static, non-final fields pairing each visibility state with an eye drawable.
 */
package my.bririlia.signetclient;

// drawable resource ids
public abstract class DrawableIds {

    public static int ic_visibility = R.drawable.blind_eye;
    public static int ic_visibility_off = R.drawable.eye;
}
