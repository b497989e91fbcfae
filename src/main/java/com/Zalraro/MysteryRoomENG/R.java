package com.Zalraro.MysteryRoomENG;

public final class R {

    public static final class mipmap {
        public static int app_icon = 2131230720;
        public static int app_icon_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361797;

        private string() {
        }
    }

    private R() {
    }
}
