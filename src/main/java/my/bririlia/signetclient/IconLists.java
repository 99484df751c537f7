package my.bririlia.signetclient;

// array resource ids: certificate type names and their icons, in the same order
public abstract class IconLists {

    public static int certIcons = R.array.ca_squareicon_array;
    public static int certTypes = R.array.ca_cn_array;
}
