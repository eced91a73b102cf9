package in.brivira.system_alert_window;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f050032;
        public static int colorPrimary = 0x7f050033;
        public static int colorPrimaryDark = 0x7f050034;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_desktop_windows_black_24dp = 0x7f070087;
        public static int ic_launcher_background = 0x7f070088;
        public static int ic_notification = 0x7f07008b;
        public static int ic_todo_list = 0x7f07008c;

        private drawable() {
        }
    }

    public static final class id {
        public static int bubbleLayout = 0x7f080056;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bubble = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f0f001f;
        public static int bubbles_activity = 0x7f0f0022;
        public static int channel_description = 0x7f0f002a;
        public static int channel_name = 0x7f0f002b;
        public static int foreground_service_special_use = 0x7f0f0053;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_AppBarOverlay = 0x7f100006;
        public static int AppTheme_NoActionBar = 0x7f100007;
        public static int AppTheme_PopupOverlay = 0x7f100008;

        private style() {
        }
    }
}
