package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f03002f;
        public static int font = 0x7f0300b2;
        public static int fontProviderAuthority = 0x7f0300b4;
        public static int fontProviderCerts = 0x7f0300b5;
        public static int fontProviderFetchStrategy = 0x7f0300b7;
        public static int fontProviderFetchTimeout = 0x7f0300b8;
        public static int fontProviderPackage = 0x7f0300b9;
        public static int fontProviderQuery = 0x7f0300ba;
        public static int fontStyle = 0x7f0300bc;
        public static int fontVariationSettings = 0x7f0300bd;
        public static int fontWeight = 0x7f0300be;
        public static int ttcIndex = 0x7f030194;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f05005e;
        public static int notification_icon_bg_color = 0x7f05005f;
        public static int ripple_material_light = 0x7f05006c;
        public static int secondary_text_default_material_light = 0x7f05006e;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f06005f;
        public static int compat_button_inset_vertical_material = 0x7f060060;
        public static int compat_button_padding_horizontal_material = 0x7f060061;
        public static int compat_button_padding_vertical_material = 0x7f060062;
        public static int compat_control_corner_material = 0x7f060063;
        public static int compat_notification_large_icon_max_height = 0x7f060064;
        public static int compat_notification_large_icon_max_width = 0x7f060065;
        public static int notification_action_icon_size = 0x7f060075;
        public static int notification_action_text_size = 0x7f060076;
        public static int notification_big_circle_margin = 0x7f060077;
        public static int notification_content_margin_start = 0x7f060078;
        public static int notification_large_icon_height = 0x7f060079;
        public static int notification_large_icon_width = 0x7f06007a;
        public static int notification_main_column_padding_top = 0x7f06007b;
        public static int notification_media_narrow_margin = 0x7f06007c;
        public static int notification_right_icon_size = 0x7f06007d;
        public static int notification_right_side_padding_top = 0x7f06007e;
        public static int notification_small_icon_background_padding = 0x7f06007f;
        public static int notification_small_icon_size_as_large = 0x7f060080;
        public static int notification_subtext_size = 0x7f060081;
        public static int notification_top_pad = 0x7f060082;
        public static int notification_top_pad_large_text = 0x7f060083;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f070098;
        public static int notification_bg = 0x7f070099;
        public static int notification_bg_low = 0x7f07009a;
        public static int notification_bg_low_normal = 0x7f07009b;
        public static int notification_bg_low_pressed = 0x7f07009c;
        public static int notification_bg_normal = 0x7f07009d;
        public static int notification_bg_normal_pressed = 0x7f07009e;
        public static int notification_icon_background = 0x7f0700a0;
        public static int notification_template_icon_bg = 0x7f0700a2;
        public static int notification_template_icon_low_bg = 0x7f0700a3;
        public static int notification_tile_bg = 0x7f0700a4;
        public static int notify_panel_notification_icon_bg = 0x7f0700a5;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f080030;
        public static int action_divider = 0x7f080032;
        public static int action_image = 0x7f080035;
        public static int action_text = 0x7f08003d;
        public static int actions = 0x7f08003e;
        public static int async = 0x7f08004b;
        public static int blocking = 0x7f08004e;
        public static int chronometer = 0x7f08005e;
        public static int forever = 0x7f080079;
        public static int icon = 0x7f080089;
        public static int icon_group = 0x7f08008b;
        public static int info = 0x7f080094;
        public static int italic = 0x7f080095;
        public static int line1 = 0x7f0800a1;
        public static int line3 = 0x7f0800a2;
        public static int normal = 0x7f0800b7;
        public static int notification_background = 0x7f0800b8;
        public static int notification_main_column = 0x7f0800b9;
        public static int notification_main_column_container = 0x7f0800ba;
        public static int right_icon = 0x7f0800ca;
        public static int right_side = 0x7f0800cb;
        public static int tag_transition_group = 0x7f080103;
        public static int tag_unhandled_key_event_manager = 0x7f080104;
        public static int tag_unhandled_key_listeners = 0x7f080105;
        public static int text = 0x7f080108;
        public static int text2 = 0x7f080109;
        public static int time = 0x7f08010f;
        public static int title = 0x7f080110;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f090007;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f0b0036;
        public static int notification_action_tombstone = 0x7f0b0037;
        public static int notification_template_custom_big = 0x7f0b003e;
        public static int notification_template_icon_group = 0x7f0b003f;
        public static int notification_template_part_chronometer = 0x7f0b0043;
        public static int notification_template_part_time = 0x7f0b0044;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0f005f;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f100116;
        public static int TextAppearance_Compat_Notification_Info = 0x7f100117;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f100119;
        public static int TextAppearance_Compat_Notification_Time = 0x7f10011c;
        public static int TextAppearance_Compat_Notification_Title = 0x7f10011e;
        public static int Widget_Compat_NotificationActionContainer = 0x7f10018d;
        public static int Widget_Compat_NotificationActionText = 0x7f10018e;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = new int[]{
                0x010101a5,
                0x0101031f,
                0x01010647,
                0x7f03002f,
                0x7f0300d6
        };
        public static int[] FontFamily = new int[]{
                0x7f0300b4,
                0x7f0300b5,
                0x7f0300b6,
                0x7f0300b7,
                0x7f0300b8,
                0x7f0300b9,
                0x7f0300ba,
                0x7f0300bb
        };
        public static int[] FontFamilyFont = new int[]{
                0x01010532,
                0x01010533,
                0x0101053f,
                0x0101056f,
                0x01010570,
                0x7f0300b2,
                0x7f0300bc,
                0x7f0300bd,
                0x7f0300be,
                0x7f030194
        };
        public static int[] GradientColor = new int[]{
                0x0101019d,
                0x0101019e,
                0x010101a1,
                0x010101a2,
                0x010101a3,
                0x010101a4,
                0x01010201,
                0x0101020b,
                0x01010510,
                0x01010511,
                0x01010512,
                0x01010513
        };
        public static int[] GradientColorItem = new int[]{
                0x010101a5,
                0x01010514
        };

        private styleable() {
        }
    }
}
