package io.element.android.libraries.textcomposer;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int rich_text_editor_a11y_add_attachment = 0x7f12039d;

    public static int rich_text_editor_bullet_list = 0x7f12039e;

    public static int rich_text_editor_close_formatting_options = 0x7f12039f;

    public static int rich_text_editor_code_block = 0x7f1203a0;

    public static int rich_text_editor_composer_caption_placeholder = 0x7f1203a1;

    public static int rich_text_editor_composer_encrypted_placeholder = 0x7f1203a2;

    public static int rich_text_editor_composer_placeholder = 0x7f1203a3;

    public static int rich_text_editor_composer_unencrypted_placeholder = 0x7f1203a4;

    public static int rich_text_editor_create_link = 0x7f1203a5;

    public static int rich_text_editor_edit_link = 0x7f1203a6;

    public static int rich_text_editor_format_action = 0x7f1203a7;

    public static int rich_text_editor_format_bold = 0x7f1203a8;

    public static int rich_text_editor_format_italic = 0x7f1203a9;

    public static int rich_text_editor_format_state_disabled = 0x7f1203aa;

    public static int rich_text_editor_format_state_off = 0x7f1203ab;

    public static int rich_text_editor_format_state_on = 0x7f1203ac;

    public static int rich_text_editor_format_strikethrough = 0x7f1203ad;

    public static int rich_text_editor_format_underline = 0x7f1203ae;

    public static int rich_text_editor_full_screen_toggle = 0x7f1203af;

    public static int rich_text_editor_indent = 0x7f1203b0;

    public static int rich_text_editor_inline_code = 0x7f1203b1;

    public static int rich_text_editor_link = 0x7f1203b2;

    public static int rich_text_editor_numbered_list = 0x7f1203b3;

    public static int rich_text_editor_open_compose_options = 0x7f1203b4;

    public static int rich_text_editor_quote = 0x7f1203b5;

    public static int rich_text_editor_remove_link = 0x7f1203b6;

    public static int rich_text_editor_unindent = 0x7f1203b7;

    public static int rich_text_editor_url_placeholder = 0x7f1203b8;

    public static int screen_media_upload_preview_caption_warning = 0x7f120585;

    public static int screen_room_voice_message_tooltip = 0x7f1206f5;
  }
}
