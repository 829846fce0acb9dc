package com.bravimex.apps.library;

/**
 * The library's resources under the names its classes use. Each constant is the R value that aapt
 * generates for this package.
 */
public class AppResources {

    public static class Layouts {
        public static final int activity_image_scanner = R.layout.activity_image_scanner;
        public static final int feedback_dialog = R.layout.feedback_dialog;
        public static final int native_dialog_fragment = R.layout.native_dialog_fragment;
        public static final int native_list_fragment = R.layout.native_list_fragment;
        public static final int native_list_item = R.layout.native_list_item;
        public static final int native_list_item_overflow = R.layout.native_list_item_overflow;
        public static final int navbar = R.layout.navbar;
        public static final int navbar_item = R.layout.navbar_item;
    }

    public static class Ids {
        public static final int fd_cancel = R.id.fd_cancel;
        public static final int fd_message = R.id.fd_message;
        public static final int fd_send = R.id.fd_send;
        public static final int fd_text = R.id.fd_text;
        public static final int fd_title = R.id.fd_title;
        public static final int ivApeAppsLoginIcon = R.id.ivApeAppsLoginIcon;
        public static final int iv_nav_feature = R.id.iv_nav_feature;
        public static final int llApeAppsLoginButtonHolder = R.id.llApeAppsLoginButtonHolder;
        public static final int lv_items = R.id.lv_items;
        public static final int navbar_ad_indicator = R.id.navbar_ad_indicator;
        public static final int navbar_divider = R.id.navbar_divider;
        public static final int navbar_icon = R.id.navbar_icon;
        public static final int navbar_item_text = R.id.navbar_item_text;
        public static final int navbar_overall_holder = R.id.navbar_overall_holder;
        public static final int navbar_progress_meter = R.id.navbar_progress_meter;
        public static final int navbar_social_area = R.id.navbar_social_area;
        public static final int navbar_social_area_facebook = R.id.navbar_social_area_facebook;
        public static final int navbar_social_area_hangar = R.id.navbar_social_area_hangar;
        public static final int navbar_social_area_twitter = R.id.navbar_social_area_twitter;
        public static final int navbar_social_area_youtube = R.id.navbar_social_area_youtube;
        public static final int ndf_background_holder = R.id.ndf_background_holder;
        public static final int ndf_buttons_area = R.id.ndf_buttons_area;
        public static final int ndf_icon = R.id.ndf_icon;
        public static final int ndf_message = R.id.ndf_message;
        public static final int ndf_seek_status = R.id.ndf_seek_status;
        public static final int ndf_slider = R.id.ndf_slider;
        public static final int ndf_title = R.id.ndf_title;
        public static final int nl_iv_icon = R.id.nl_iv_icon;
        public static final int nl_ll_overflow = R.id.nl_ll_overflow;
        public static final int nl_progress_bar = R.id.nl_progress_bar;
        public static final int nl_tv_description = R.id.nl_tv_description;
        public static final int nl_tv_status = R.id.nl_tv_status;
        public static final int nl_tv_title = R.id.nl_tv_title;
        public static final int nlo_icon = R.id.nlo_icon;
        public static final int nlo_post_heading = R.id.nlo_post_heading;
        public static final int nlo_pre_heading = R.id.nlo_pre_heading;
        public static final int nlv_background_holder = R.id.nlv_background_holder;
        public static final int nlv_dismiss_button = R.id.nlv_dismiss_button;
        public static final int nlv_list = R.id.nlv_list;
        public static final int nlv_title = R.id.nlv_title;
        public static final int tvApeAppsLoginText = R.id.tvApeAppsLoginText;
        public static final int tvFindUsNavbar = R.id.tvFindUsNavbar;
    }

    public static class Drawables {
        public static final int listHighlightWhite = R.drawable.list_highlight_white;
    }

    public static class Drawables2 {
        public static final int am = R.drawable.am;
        public static final int ape_apps_128 = R.drawable.ape_apps_128;
    }

    public static class drawable {
        public static final int ape_apps_128 = R.drawable.ape_apps_128;
        public static final int apeshow128 = R.drawable.apeshow128;
        public static final int hangar128 = R.drawable.hangar128;
        public static final int img_patreon = R.drawable.img_patreon;
        public static final int ind_mail = R.drawable.ind_mail;
        public static final int ind_money = R.drawable.ind_money;
        public static final int twitter = R.drawable.twitter;
        public static final int youtube = R.drawable.youtube;
    }

    public static class mipmap {
        public static final int ic_launcher = R.mipmap.ic_launcher;
    }

    public static class style {
        public static final int AppTheme = R.style.AppTheme;
        public static final int AppThemeFullscreen = R.style.AppThemeFullscreen;
        public static final int AppThemeFullscreenTV = R.style.AppThemeFullscreenTV;
        public static final int AppThemeLight = R.style.AppThemeLight;
        public static final int AppThemeNoActionbar = R.style.AppThemeNoActionbar;
        public static final int AppThemeNoActionbarDark = R.style.AppThemeNoActionbarDark;
        public static final int AppThemeWallpaperFullscreen = R.style.AppThemeWallpaperFullscreen;
    }
}
