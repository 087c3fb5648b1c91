package io.element.android.libraries.pushproviders.unifiedpush;

public final class R {
  private R() {}

  public static final class plurals {
    private plurals() {}

    public static int troubleshoot_notifications_test_unified_push_success = 0x7f10002f;
  }

  public static final class string {
    private string() {}

    public static int troubleshoot_notifications_test_unified_push_description = 0x7f120867;

    public static int troubleshoot_notifications_test_unified_push_failure = 0x7f120868;

    public static int troubleshoot_notifications_test_unified_push_title = 0x7f120869;
  }
}
