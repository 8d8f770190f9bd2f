package ru.telrenor.mea.gpr2017;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.telrenor.mea.gpr2017";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "releaseFlavor";
  public static final int VERSION_CODE = 547;
  public static final String VERSION_NAME = "12.0.547";
  public static final String API_BASE_SITE = "http://api.example/";
  public static final String API_HOST = "http://api.example/api/v1/";
}
