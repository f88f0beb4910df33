package com.cytebex.client;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int screen=0x7f020001;
    }
    public static final class id {
        public static final int downImage=0x7f060006;
        public static final int downPercent=0x7f060008;
        public static final int downProgress=0x7f060009;
        public static final int downTitle=0x7f060007;
        public static final int notificationImage=0x7f060000;
        public static final int notificationPercent=0x7f060002;
        public static final int notificationProgress=0x7f060003;
        public static final int notificationTitle=0x7f060001;
        public static final int upgadelayout=0x7f060005;
        public static final int videoview=0x7f060004;
    }
    public static final class layout {
        public static final int notification_item=0x7f030000;
        public static final int playerview=0x7f030001;
        public static final int upgradeview=0x7f030002;
    }
    public static final class string {
        public static final int activity_name=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int download_title=0x7f050003;
        public static final int launcher_name=0x7f050001;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
