package com.cyrevo.stream;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_background = 2131099681;
        public static int brand_rail_background = 2131099682;
        public static int btn_ad_skip_text_selector = 2131099689;
        public static int btn_vpn_secondary_text_selector = 2131099690;
        public static int btn_vpn_watch_text_selector = 2131099691;
        public static int card_background = 2131099696;
        public static int card_text_primary = 2131099697;
        public static int card_text_secondary = 2131099698;
        public static int colorAccent = 2131099703;
        public static int colorPrimary = 2131099704;
        public static int colorPrimaryDark = 2131099705;
        public static int ic_launcher_background = 2131099724;
        public static int search_orb_color = 2131099803;
        public static int selector_pill_white_text = 2131099808;
        public static int selector_tv_chip_text = 2131099809;
        public static int selector_tv_circle_icon_tint = 2131099810;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_logo_icon = 2131230799;
        public static int banner = 2131230800;
        public static int bg_detail_scrim = 2131230801;
        public static int bg_glass_panel = 2131230802;
        public static int bg_tv_circle_button = 2131230803;
        public static int bg_tv_season_chip = 2131230804;
        public static int bg_update_badge = 2131230805;
        public static int bg_update_card = 2131230806;
        public static int bg_update_changelog = 2131230807;
        public static int bg_update_guide = 2131230808;
        public static int bg_vpn_card = 2131230809;
        public static int bg_vpn_offer_box = 2131230810;
        public static int bg_vpn_qr_card = 2131230811;
        public static int btn_ad_skip_selector = 2131230812;
        public static int btn_vpn_secondary_selector = 2131230821;
        public static int btn_vpn_watch_selector = 2131230822;
        public static int button_primary_selector = 2131230823;
        public static int button_secondary_selector = 2131230824;
        public static int episode_pill_selector = 2131230827;
        public static int ic_check = 2131230913;
        public static int ic_home = 2131230914;
        public static int ic_launcher_background = 2131230915;
        public static int ic_library = 2131230916;
        public static int ic_movies = 2131230917;
        public static int ic_next_episode = 2131230918;
        public static int ic_play_arrow = 2131230919;
        public static int ic_plus = 2131230920;
        public static int ic_search = 2131230921;
        public static int ic_series = 2131230922;
        public static int ic_star = 2131230923;
        public static int ic_trailer = 2131230924;
        public static int poster_placeholder = 2131230989;
        public static int progress_bar_cyan = 2131230990;
        public static int progress_bar_red = 2131230991;
        public static int season_pill_selector = 2131230992;
        public static int seek_pill_background = 2131230993;
        public static int splash = 2131230994;
        public static int subtitle_background = 2131230995;
        public static int tv_banner = 2131230999;
        public static int tv_pill_white = 2131231000;
        public static int watch_progress = 2131231001;
    }

    public static final class id {
        private id() {}

        public static int ad_overlay_container = 2131427397;
        public static int btn_action_favorite = 2131427423;
        public static int btn_action_trailer = 2131427424;
        public static int btn_action_watchlist = 2131427425;
        public static int btn_ad_skip = 2131427426;
        public static int btn_read_more = 2131427427;
        public static int btn_tv_play = 2131427428;
        public static int btn_update_now = 2131427429;
        public static int btn_vpn_snooze = 2131427430;
        public static int btn_vpn_watch_now = 2131427431;
        public static int card_progress_bar = 2131427436;
        public static int detail_backdrop = 2131427466;
        public static int detail_header = 2131427467;
        public static int detail_loading_spinner = 2131427468;
        public static int detail_scroll_view = 2131427469;
        public static int episodes_grid_view = 2131427488;
        public static int header_icon = 2131427581;
        public static int header_label = 2131427582;
        public static int img_vpn_qr = 2131427591;
        public static int layout_episodes = 2131427602;
        public static int layout_seasons = 2131427603;
        public static int ll_update_actions = 2131427641;
        public static int ll_update_progress = 2131427642;
        public static int main_browse_fragment = 2131427646;
        public static int mandatory_update_overlay = 2131427649;
        public static int pb_update_progress = 2131427681;
        public static int playback_fragment_container = 2131427685;
        public static int season_tabs_container = 2131427717;
        public static int seek_indicator_overlay = 2131427719;
        public static int startup_loading_spinner = 2131427737;
        public static int subtitle_overlay = 2131427741;
        public static int tvCell = 2131427776;
        public static int tvDetailActionBar = 2131427777;
        public static int tvDetailCopy = 2131427778;
        public static int tvDetailDot1 = 2131427779;
        public static int tvDetailDot2 = 2131427780;
        public static int tvDetailGenres = 2131427781;
        public static int tvDetailLogo = 2131427782;
        public static int tvDetailMetaRow = 2131427783;
        public static int tvDetailRating = 2131427784;
        public static int tvDetailRuntime = 2131427785;
        public static int tvDetailSide = 2131427786;
        public static int tvDetailSynopsis = 2131427787;
        public static int tvDetailTitle = 2131427788;
        public static int tvDetailYear = 2131427789;
        public static int tvEpisodeMeta = 2131427790;
        public static int tvEpisodePillBadge = 2131427791;
        public static int tvEpisodeProgress = 2131427792;
        public static int tvEpisodeSeen = 2131427793;
        public static int tvEpisodeStill = 2131427794;
        public static int tvEpisodeTitle = 2131427795;
        public static int tvSideAudio = 2131427796;
        public static int tvSideNetwork = 2131427797;
        public static int tvSideRelease = 2131427798;
        public static int tvSideSeasons = 2131427799;
        public static int tvSideSeasonsDivider = 2131427800;
        public static int tvSideSeasonsLabel = 2131427801;
        public static int tvSideStatus = 2131427802;
        public static int tvSideStudioBadges = 2131427803;
        public static int tv_ad_badge = 2131427804;
        public static int tv_ad_countdown = 2131427805;
        public static int tv_ad_skip_countdown = 2131427806;
        public static int tv_play_label = 2131427807;
        public static int tv_update_badge = 2131427808;
        public static int tv_update_changelog = 2131427809;
        public static int tv_update_progress_status = 2131427810;
        public static int tv_update_subtitle = 2131427811;
        public static int tv_update_title = 2131427812;
        public static int tv_vpn_headline = 2131427813;
        public static int vpn_advisory_container = 2131427826;
    }

    public static final class layout {
        private layout() {}

        public static int activity_detail = 2131623964;
        public static int activity_main = 2131623965;
        public static int activity_playback = 2131623966;
        public static int custom_header_item = 2131623969;
        public static int item_tv_episode = 2131623983;
        public static int layout_tv_detail_head = 2131623984;
        public static int layout_vpn_advisory = 2131623985;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886116;
        public static int package_name = 2131886210;
        public static int title_activity_main = 2131886213;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951621;
        public static int AppTheme_Leanback = 2131951622;
        public static int AppTheme_NoActionBar = 2131951623;
        public static int AppTheme_NoActionBarLaunch = 2131951624;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2132148224;
        public static int file_paths = 2132148225;
        public static int network_security_config = 2132148226;
    }
}
