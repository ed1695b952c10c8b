package ve.fleet.campo;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ve.fleet.campo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";

    /** URL del servidor; la propiedad de sistema campo.server la reemplaza (tests y arranque local). */
    public static final String SERVER_URL = System.getProperty("campo.server", "https://tracker.example");
}
