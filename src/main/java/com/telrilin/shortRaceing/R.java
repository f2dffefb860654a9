package com.telrilin.shortRaceing;

public final class R {
    public static final class attr {
        public static final int backgroundColor = 0x7f010000;
        public static final int keywords = 0x7f010003;
        public static final int primaryTextColor = 0x7f010001;
        public static final int refreshInterval = 0x7f010004;
        public static final int secondaryTextColor = 0x7f010002;
    }
    public static final class color {
        public static final int background_dialog = 0x7f050001;
        public static final int background_game = 0x7f050000;
        public static final int background_options = 0x7f050002;
    }
    public static final class drawable {
        public static final int icon = 0x7f020000;
    }
    public static final class id {
        public static final int mainmenu_root = 0x7f080000;
        public static final int menu_garage = 0x7f080003;
        public static final int menu_play = 0x7f080002;
        public static final int menu_root = 0x7f080001;
        public static final int menu_settings = 0x7f080004;
        public static final int menu_social = 0x7f080005;
        public static final int menu_start = 0x7f080009;
        public static final int menu_stats = 0x7f080006;
        public static final int spinner_mycar = 0x7f080007;
        public static final int spinner_opponent = 0x7f080008;
    }
    public static final class layout {
        public static final int mainmenu = 0x7f030000;
        public static final int racemenu = 0x7f030001;
    }
    public static final class raw {
        public static final int bov10 = 0x7f040000;
        public static final int bov8 = 0x7f040001;
        public static final int gearchange = 0x7f040002;
        public static final int nitro = 0x7f040003;
        public static final int race_8_4fun = 0x7f040004;
        public static final int tires_1 = 0x7f040005;
        public static final int turbo = 0x7f040006;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int carBinFileName = 0x7f060001;
    }
    public static final class style {
        public static final int font_size_normal = 0x7f070000;
        public static final int text_normal_normal = 0x7f070001;
        public static final int text_normal_normal_inverted = 0x7f070002;
    }

    public static final class styleable {
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
        public static final int[] com_admob_android_ads_AdView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004
        };
    }
}
