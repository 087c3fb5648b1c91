package io.element.android.libraries.slashcommands.impl;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int common_spoiler = 0x7f1201cf;

    public static int slash_command_confetti = 0x7f1207b9;

    public static int slash_command_description_avatar = 0x7f1207ba;

    public static int slash_command_description_avatar_for_room = 0x7f1207bb;

    public static int slash_command_description_ban_user = 0x7f1207bc;

    public static int slash_command_description_crash_application = 0x7f1207bd;

    public static int slash_command_description_deop_user = 0x7f1207be;

    public static int slash_command_description_devtools = 0x7f1207bf;

    public static int slash_command_description_discard_session = 0x7f1207c0;

    public static int slash_command_description_discard_session_not_handled = 0x7f1207c1;

    public static int slash_command_description_emote = 0x7f1207c2;

    public static int slash_command_description_ignore_user = 0x7f1207c3;

    public static int slash_command_description_invite_user = 0x7f1207c4;

    public static int slash_command_description_join_room = 0x7f1207c5;

    public static int slash_command_description_leave_room = 0x7f1207c6;

    public static int slash_command_description_lenny = 0x7f1207c7;

    public static int slash_command_description_nick = 0x7f1207c8;

    public static int slash_command_description_nick_for_room = 0x7f1207c9;

    public static int slash_command_description_op_user = 0x7f1207ca;

    public static int slash_command_description_plain = 0x7f1207cb;

    public static int slash_command_description_rainbow = 0x7f1207cc;

    public static int slash_command_description_rainbow_emote = 0x7f1207cd;

    public static int slash_command_description_remove_user = 0x7f1207ce;

    public static int slash_command_description_room_avatar = 0x7f1207cf;

    public static int slash_command_description_room_name = 0x7f1207d0;

    public static int slash_command_description_shrug = 0x7f1207d1;

    public static int slash_command_description_spoiler = 0x7f1207d2;

    public static int slash_command_description_table_flip = 0x7f1207d3;

    public static int slash_command_description_topic = 0x7f1207d4;

    public static int slash_command_description_unban_user = 0x7f1207d5;

    public static int slash_command_description_unflip = 0x7f1207d6;

    public static int slash_command_description_unignore_user = 0x7f1207d7;

    public static int slash_command_description_upgrade_room = 0x7f1207d8;

    public static int slash_command_description_whois = 0x7f1207d9;

    public static int slash_command_error = 0x7f1207da;

    public static int slash_command_not_supported_in_threads = 0x7f1207db;

    public static int slash_command_parameters_error = 0x7f1207dc;

    public static int slash_command_snow = 0x7f1207dd;

    public static int slash_command_unrecognized = 0x7f1207de;
  }
}
