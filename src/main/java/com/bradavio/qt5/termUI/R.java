package com.bradavio.qt5.termUI;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
    }
    public static final class id {
        public static final int dummy=0x7f080000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int splash=0x7f030001;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int fatal_error_msg=0x7f060003;
        public static final int ministro_needed_msg=0x7f060002;
        public static final int ministro_not_found_msg=0x7f060001;
        public static final int unsupported_android_version=0x7f060004;
    }
    public static final class array {
        public static final int bundled_in_assets=0x7f050004;
        public static final int bundled_in_lib=0x7f050003;
        public static final int bundled_libs=0x7f050001;
        public static final int qt_libs=0x7f050002;
        public static final int qt_sources=0x7f050000;
        public static final int load_local_libs=0x7f050005;
    }
    public static final class raw {
        public static final int notify=0x7f040000;
        public static final int pager=0x7f040001;
    };
}
