package io.element.android.x;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.codextext.android.debug";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "gplay";

  public static final int VERSION_CODE = 202609040;

  public static final String VERSION_NAME = "26.09.4";

  public static final String GIT_BRANCH_NAME = "codex-main";

  public static final String GIT_REVISION = "8f078659";

  public static final String FLAVOR_DESCRIPTION = "GooglePlay";

  public static final String SHORT_FLAVOR_DESCRIPTION = "G";
}
