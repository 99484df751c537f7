package my.bririlia.digitalid;

/**
 * Where the app backend is: the setting mydigitalid.api.url (a system property), else this device.
 */
public class ApiConfig {

    public static final String BASE_URL_SETTING = "mydigitalid.api.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";

    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
