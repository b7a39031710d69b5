package mob.exchange.tech.conn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pro.changelly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "changellypro";
  public static final int VERSION_CODE = 40114;
  public static final String VERSION_NAME = "1.0.9";
  public static final String BACKEND_URL = System.getProperty("backend.url", "https://api.backend.example/api/2/");
  public static final String BACKEND_WS_URL = System.getProperty("backend.ws.url", "wss://api.backend.example/api/2/ws");
  public static final String BACKEND_LOGIN_URL = System.getProperty("backend.login.url", "https://reg.backend.example/");
  public static final Boolean FREEWALLET_INTEGRATION = true;
}
