package my.bririlia.signetclient;

// password visibility icon ids
public abstract class IconIds {

    public static int visibleIcon = R.drawable.blind_eye;
    public static int hiddenIcon = R.drawable.eye;
}
