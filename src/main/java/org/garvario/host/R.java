package org.garvario.host;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_menu_back = 0x7f050007;
        public static int ic_menu_clipboard = 0x7f050008;
        public static int ic_menu_home = 0x7f050009;
        public static int ic_menu_recents = 0x7f05000a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int bundle_local_qt_libs = 0x7f0a0003;
        public static int fatal_error_msg = 0x7f0a000b;
        public static int menu_back = 0x7f0a000c;
        public static int menu_home = 0x7f0a000d;
        public static int menu_recents = 0x7f0a000e;
        public static int menu_sync_clipboard = 0x7f0a000f;
        public static int system_libs_prefix = 0x7f0a0011;
        public static int use_local_qt_libs = 0x7f0a0012;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0d0000;
        public static int qtprovider_paths = 0x7f0d0001;

        private xml() {
        }
    }
}
