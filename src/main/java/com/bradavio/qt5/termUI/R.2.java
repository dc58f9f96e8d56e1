package com.bradavio.qt5.termUI;

public final class R {
    public static final class array {
        public static final int bundled_libs = 2130771968;
        public static final int load_local_libs = 2130771969;
        public static final int qt_libs = 2130771970;
        public static final int qt_sources = 2130771971;
        private array() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int icon = 2130837505;
        public static final int logo = 2130837506;
        private drawable() {
        }
    }

    public static final class id {
        public static final int dummy = 2130903040;
        private id() {
        }
    }

    public static final class layout {
        public static final int splash = 2130968576;
        private layout() {
        }
    }

    public static final class menu {
        public static final int mainmenu = 2131034112;
        private menu() {
        }
    }

    public static final class raw {
        public static final int notify = 2131099648;
        public static final int pager = 2131099649;
        private raw() {
        }
    }

    public static final class string {
        public static final int fatal_error_msg = 2131165184;
        public static final int ministro_needed_msg = 2131165185;
        public static final int ministro_not_found_msg = 2131165186;
        public static final int unsupported_android_version = 2131165187;
        private string() {
        }
    }

    private R() {
    }
}
