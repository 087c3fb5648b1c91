package io.element.android.wysiwyg;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int bulletGap = 0x7f04009a;

    public static int bulletRadius = 0x7f04009b;

    public static int codeBlockBackgroundDrawable = 0x7f0400fd;

    public static int codeBlockLeadingMargin = 0x7f0400fe;

    public static int codeBlockRelativeTextSize = 0x7f0400ff;

    public static int codeBlockVerticalPadding = 0x7f040100;

    public static int inlineCodeHorizontalPadding = 0x7f04028a;

    public static int inlineCodeMultiLineBgLeft = 0x7f04028b;

    public static int inlineCodeMultiLineBgMid = 0x7f04028c;

    public static int inlineCodeMultiLineBgRight = 0x7f04028d;

    public static int inlineCodeRelativeTextSize = 0x7f04028e;

    public static int inlineCodeSingleLineBg = 0x7f04028f;

    public static int inlineCodeVerticalPadding = 0x7f040290;

    public static int pillBackgroundColor = 0x7f0403d5;
  }

  public static final class color {
    private color() {}

    public static int default_pill_bg = 0x7f06003f;

    public static int inline_code_bg = 0x7f060077;

    public static int inline_code_border = 0x7f060078;
  }

  public static final class dimen {
    private dimen() {}

    public static int code_block_border_radius = 0x7f070058;

    public static int code_block_border_width = 0x7f070059;

    public static int inline_code_border_radius = 0x7f0700c2;

    public static int inline_code_border_width = 0x7f0700c3;
  }

  public static final class drawable {
    private drawable() {}

    public static int code_block_bg = 0x7f080083;

    public static int inline_code_multi_line_bg_left = 0x7f08023d;

    public static int inline_code_multi_line_bg_mid = 0x7f08023e;

    public static int inline_code_multi_line_bg_right = 0x7f08023f;

    public static int inline_code_single_line_bg = 0x7f080240;
  }

  public static final class integer {
    private integer() {}

    public static int defaultCodeTextSizeProportion = 0x7f0b0006;
  }

  public static final class style {
    private style() {}

    public static int EditorEditText = 0x7f13012d;

    public static int EditorStyledTextView = 0x7f13012e;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] EditorEditText = new int[] {
      0x7f04009a, 0x7f04009b, 0x7f0400fd, 0x7f0400fe,
      0x7f0400ff, 0x7f040100, 0x7f04028a, 0x7f04028b,
      0x7f04028c, 0x7f04028d, 0x7f04028e, 0x7f04028f,
      0x7f040290, 0x7f0403d5
    };

    public static int EditorEditText_bulletGap = 0;

    public static int EditorEditText_bulletRadius = 1;

    public static int EditorEditText_codeBlockBackgroundDrawable = 2;

    public static int EditorEditText_codeBlockLeadingMargin = 3;

    public static int EditorEditText_codeBlockRelativeTextSize = 4;

    public static int EditorEditText_codeBlockVerticalPadding = 5;

    public static int EditorEditText_inlineCodeHorizontalPadding = 6;

    public static int EditorEditText_inlineCodeMultiLineBgLeft = 7;

    public static int EditorEditText_inlineCodeMultiLineBgMid = 8;

    public static int EditorEditText_inlineCodeMultiLineBgRight = 9;

    public static int EditorEditText_inlineCodeRelativeTextSize = 10;

    public static int EditorEditText_inlineCodeSingleLineBg = 11;

    public static int EditorEditText_inlineCodeVerticalPadding = 12;

    public static int EditorEditText_pillBackgroundColor = 13;

    public static int[] EditorStyledTextView = new int[] {
      0x7f0400fd, 0x7f0400fe, 0x7f0400ff, 0x7f040100,
      0x7f04028a, 0x7f04028b, 0x7f04028c, 0x7f04028d,
      0x7f04028e, 0x7f04028f, 0x7f040290, 0x7f0403d5
    };

    public static int EditorStyledTextView_codeBlockBackgroundDrawable = 0;

    public static int EditorStyledTextView_codeBlockLeadingMargin = 1;

    public static int EditorStyledTextView_codeBlockRelativeTextSize = 2;

    public static int EditorStyledTextView_codeBlockVerticalPadding = 3;

    public static int EditorStyledTextView_inlineCodeHorizontalPadding = 4;

    public static int EditorStyledTextView_inlineCodeMultiLineBgLeft = 5;

    public static int EditorStyledTextView_inlineCodeMultiLineBgMid = 6;

    public static int EditorStyledTextView_inlineCodeMultiLineBgRight = 7;

    public static int EditorStyledTextView_inlineCodeRelativeTextSize = 8;

    public static int EditorStyledTextView_inlineCodeSingleLineBg = 9;

    public static int EditorStyledTextView_inlineCodeVerticalPadding = 10;

    public static int EditorStyledTextView_pillBackgroundColor = 11;
  }
}
