package ve.fleet.campo;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
}
