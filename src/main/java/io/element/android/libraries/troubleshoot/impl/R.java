package io.element.android.libraries.troubleshoot.impl;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int screen_push_history_title = 0x7f1205da;

    public static int troubleshoot_notifications_screen_action = 0x7f120840;

    public static int troubleshoot_notifications_screen_action_again = 0x7f120841;

    public static int troubleshoot_notifications_screen_failure = 0x7f120842;

    public static int troubleshoot_notifications_screen_notice = 0x7f120843;

    public static int troubleshoot_notifications_screen_quick_fix_action = 0x7f120844;

    public static int troubleshoot_notifications_screen_success = 0x7f120845;

    public static int troubleshoot_notifications_screen_title = 0x7f120846;

    public static int troubleshoot_notifications_screen_waiting = 0x7f120847;
  }
}
