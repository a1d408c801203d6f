package com.cyretor.a3d;

public final class R {

    public static final class color {

        public static int black = 2131034145;

        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class dimen {

        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131165323;

        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {

        public static int FirstFragment = 2131230725;

        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230773;
        public static int action_SecondFragment_to_FirstFragment = 2131230774;
        public static int action_settings = 2131230791;
        public static int applyButton = 2131230806;
        public static int clearCustomBtn = 2131230842;
        public static int gravityEffectSwitch = 2131230931;
        public static int nav_graph = 2131231030;
        public static int selectWallpaperBtn = 2131231119;
        public static int sensitivityBar = 2131231123;
        public static int sensitivityValue = 2131231124;
        public static int smoothnessBar = 2131231137;
        public static int smoothnessValue = 2131231138;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_settings = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {

        public static int action_settings = 2131820571;

        public static int app_name = 2131820573;

        public static int first_fragment_label = 2131820591;
        public static int lorem_ipsum = 2131820595;
        public static int next = 2131820698;
        public static int previous = 2131820704;

        public static int second_fragment_label = 2131820709;

        public static int wallpaper_description = 2131820713;

        private string() {
        }
    }

    public static final class style {

        public static int Base_Theme_系统3D壁纸服务 = 2131886200;

        public static int Theme_系统3D壁纸服务 = 2131886706;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int wallpaper_info = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
