/*
 * Holds int constants that name drawable resources. Because they are static final ints, each value
 * is copied into every class that reads it at compile time, so a changed value only reaches code
 * that is recompiled against this class.
 */
package app.res.drawable;

public final class DrawableRes {
    public static final int abc_vector_test = 2131230811;
    public static final int notification_action_background = 2131230920;
    public static final int notification_bg = 2131230921;
    public static final int notification_bg_low = 2131230922;
    public static final int notification_bg_low_normal = 2131230923;
    public static final int notification_bg_low_pressed = 2131230924;
    public static final int notification_bg_normal = 2131230925;
    public static final int notification_bg_normal_pressed = 2131230926;
    public static final int notification_icon_background = 2131230927;
    public static final int notification_template_icon_bg = 2131230928;
    public static final int notification_template_icon_low_bg = 2131230929;
    public static final int notification_tile_bg = 2131230930;
    public static final int notify_panel_notification_icon_bg = 2131230931;
}
