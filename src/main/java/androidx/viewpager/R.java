package androidx.viewpager;

public final class R {

    public static final class attr {
        public static final int alpha = 2130772138;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131427328;
        public static final int notification_icon_bg_color = 2131427408;
        public static final int ripple_material_light = 2131427419;
        public static final int secondary_text_default_material_light = 2131427421;
    }

    public static final class dimen {
        public static final int notification_action_icon_size = 2131230828;
        public static final int notification_action_text_size = 2131230829;
        public static final int notification_big_circle_margin = 2131230830;
        public static final int notification_content_margin_start = 2131230739;
        public static final int notification_large_icon_height = 2131230831;
        public static final int notification_large_icon_width = 2131230832;
        public static final int notification_main_column_padding_top = 2131230740;
        public static final int notification_media_narrow_margin = 2131230741;
        public static final int notification_right_icon_size = 2131230833;
        public static final int notification_right_side_padding_top = 2131230737;
        public static final int notification_small_icon_background_padding = 2131230834;
        public static final int notification_small_icon_size_as_large = 2131230835;
        public static final int notification_subtext_size = 2131230836;
        public static final int notification_top_pad = 2131230837;
        public static final int notification_top_pad_large_text = 2131230838;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837650;
        public static final int notification_bg = 2130837651;
        public static final int notification_bg_low = 2130837652;
        public static final int notification_bg_low_normal = 2130837653;
        public static final int notification_bg_low_pressed = 2130837654;
        public static final int notification_bg_normal = 2130837655;
        public static final int notification_bg_normal_pressed = 2130837656;
        public static final int notification_icon_background = 2130837657;
        public static final int notification_template_icon_bg = 2130837661;
        public static final int notification_template_icon_low_bg = 2130837662;
        public static final int notification_tile_bg = 2130837658;
        public static final int notify_panel_notification_icon_bg = 2130837659;
    }

    public static final class id {
        public static final int action_container = 2131493023;
        public static final int action_divider = 2131493030;
        public static final int action_image = 2131493024;
        public static final int action_text = 2131493025;
        public static final int actions = 2131493039;
        public static final int chronometer = 2131493035;
        public static final int icon = 2131492939;
        public static final int icon_group = 2131493040;
        public static final int info = 2131493036;
        public static final int line1 = 2131493041;
        public static final int line3 = 2131493043;
        public static final int normal = 2131492874;
        public static final int notification_background = 2131493037;
        public static final int notification_main_column = 2131493032;
        public static final int notification_main_column_container = 2131493031;
        public static final int right_icon = 2131493038;
        public static final int right_side = 2131493033;
        public static final int text = 2131493044;
        public static final int text2 = 2131493042;
        public static final int time = 2131493034;
        public static final int title = 2131492940;

    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131558404;
    }

    public static final class layout {
        public static final int notification_action = 2130903085;
        public static final int notification_action_tombstone = 2130903086;
        public static final int notification_template_custom_big = 2130903093;
        public static final int notification_template_icon_group = 2130903094;
        public static final int notification_template_part_chronometer = 2130903098;
        public static final int notification_template_part_time = 2130903099;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131165245;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130772138};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
    }
}
