package androidx.core.kotlin;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int font = 0x7f0300f7;

    public static final int fontProviderAuthority = 0x7f0300f9;

    public static final int fontProviderCerts = 0x7f0300fa;

    public static final int fontProviderFetchStrategy = 0x7f0300fb;

    public static final int fontProviderFetchTimeout = 0x7f0300fc;

    public static final int fontProviderPackage = 0x7f0300fd;

    public static final int fontProviderQuery = 0x7f0300fe;

    public static final int fontStyle = 0x7f0300ff;

    public static final int fontWeight = 0x7f030100;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f040000;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f050071;

    public static final int notification_icon_bg_color = 0x7f050072;

    public static final int ripple_material_light = 0x7f050080;

    public static final int secondary_text_default_material_light = 0x7f050082;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f060055;

    public static final int compat_button_inset_vertical_material = 0x7f060056;

    public static final int compat_button_padding_horizontal_material = 0x7f060057;

    public static final int compat_button_padding_vertical_material = 0x7f060058;

    public static final int compat_control_corner_material = 0x7f060059;

    public static final int notification_action_icon_size = 0x7f0600bc;

    public static final int notification_action_text_size = 0x7f0600bd;

    public static final int notification_big_circle_margin = 0x7f0600be;

    public static final int notification_content_margin_start = 0x7f0600bf;

    public static final int notification_large_icon_height = 0x7f0600c0;

    public static final int notification_large_icon_width = 0x7f0600c1;

    public static final int notification_main_column_padding_top = 0x7f0600c2;

    public static final int notification_media_narrow_margin = 0x7f0600c3;

    public static final int notification_right_icon_size = 0x7f0600c4;

    public static final int notification_right_side_padding_top = 0x7f0600c5;

    public static final int notification_small_icon_background_padding = 0x7f0600c6;

    public static final int notification_small_icon_size_as_large = 0x7f0600c7;

    public static final int notification_subtext_size = 0x7f0600c8;

    public static final int notification_top_pad = 0x7f0600c9;

    public static final int notification_top_pad_large_text = 0x7f0600ca;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f0701c0;

    public static final int notification_bg = 0x7f0701c1;

    public static final int notification_bg_low = 0x7f0701c2;

    public static final int notification_bg_low_normal = 0x7f0701c3;

    public static final int notification_bg_low_pressed = 0x7f0701c4;

    public static final int notification_bg_normal = 0x7f0701c5;

    public static final int notification_bg_normal_pressed = 0x7f0701c6;

    public static final int notification_icon_background = 0x7f0701c7;

    public static final int notification_template_icon_bg = 0x7f0701c8;

    public static final int notification_template_icon_low_bg = 0x7f0701c9;

    public static final int notification_tile_bg = 0x7f0701ca;

    public static final int notify_panel_notification_icon_bg = 0x7f0701cb;
  }

  public static final class id {
    private id() {}

    public static final int action_container = 0x7f080046;

    public static final int action_divider = 0x7f080048;

    public static final int action_image = 0x7f08004b;

    public static final int action_text = 0x7f080051;

    public static final int actions = 0x7f080052;

    public static final int async = 0x7f080067;

    public static final int blocking = 0x7f08006e;

    public static final int chronometer = 0x7f08008e;

    public static final int forever = 0x7f0800c7;

    public static final int icon = 0x7f0800ea;

    public static final int icon_group = 0x7f0800ec;

    public static final int info = 0x7f0800f4;

    public static final int italic = 0x7f0800f6;

    public static final int line1 = 0x7f0800fb;

    public static final int line3 = 0x7f0800fc;

    public static final int normal = 0x7f08012b;

    public static final int notification_background = 0x7f08012c;

    public static final int notification_main_column = 0x7f08012d;

    public static final int notification_main_column_container = 0x7f08012e;

    public static final int right_icon = 0x7f080152;

    public static final int right_side = 0x7f080153;

    public static final int tag_transition_group = 0x7f08018e;

    public static final int text = 0x7f080190;

    public static final int text2 = 0x7f080191;

    public static final int time = 0x7f08019c;

    public static final int title = 0x7f08019d;
  }

  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 0x7f09000a;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0a0065;

    public static final int notification_action_tombstone = 0x7f0a0066;

    public static final int notification_template_custom_big = 0x7f0a006c;

    public static final int notification_template_icon_group = 0x7f0a006d;

    public static final int notification_template_part_chronometer = 0x7f0a0070;

    public static final int notification_template_part_time = 0x7f0a0071;
  }

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 0x7f0e010f;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f0f0130;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f0f0131;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f0133;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0136;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0138;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f0f01ae;

    public static final int Widget_Compat_NotificationActionText = 0x7f0f01af;
  }

  public static final class styleable {
    public static final int[] FontFamily = { 0x7f0300f9, 0x7f0300fa, 0x7f0300fb,
        0x7f0300fc, 0x7f0300fd, 0x7f0300fe };

    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533,
        0x0101053f, 0x7f0300f7, 0x7f0300ff, 0x7f030100 };

    private styleable() {}

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_font = 3;

    public static final int FontFamilyFont_fontStyle = 4;

    public static final int FontFamilyFont_fontWeight = 5;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;
  }
}
