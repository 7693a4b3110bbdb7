package ca.valnefen.lorne.fastclockclient;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f030002;
        public static final int padding_medium=0x7f030001;
        public static final int padding_small=0x7f030000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class string {
        public static final int Initializing=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int connected=0x7f040005;
        public static final int device_does_not_support_bluetooth=0x7f040001;
        public static final int no_sleep=0x7f040006;
        public static final int please_turn_on_bluetooth=0x7f040002;
        public static final int waiting_to_connect=0x7f040004;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
        public static final int fullScreenTheme=0x7f050001;
    }
}
