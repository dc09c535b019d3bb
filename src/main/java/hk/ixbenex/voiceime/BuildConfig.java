package hk.ixbenex.voiceime;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "hk.ixbenex.voiceime";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 101;

  public static final String VERSION_NAME = "0.4.71";

  public static final String API_BASE_URL = "https://voice-ime-api.example";
}
