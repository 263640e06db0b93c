package fi.vtt.nubomedia.webrtcpeerandroid;

public final class R {

    public static final class color {
        public static final int colorAccent = 2131623958;
        public static final int colorPrimary = 2131623959;
        public static final int colorPrimaryDark = 2131623960;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903070;
    }

    public static final class string {
        public static final int app_name = 2131230919;
    }

    public static final class style {
        public static final int AppTheme = 2131361921;
    }
}
