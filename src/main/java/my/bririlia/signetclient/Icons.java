package my.bririlia.signetclient;

// notification icon id
public abstract class Icons {

    public static int notification = R.drawable.ic_notification;
}
