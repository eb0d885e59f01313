package fi.selbenix.common;

public final class R {

    public static final class color {
        public static int richieCommonCustomTabSecondaryToolbarColor = 2131100623;
        public static int richieCommonCustomTabToolbarColor = 2131100624;

        private color() {
        }
    }

    public static final class id {
        public static int tab_fragment_container = 2131362672;

        private id() {
        }
    }

    public static final class layout {
        public static int richie_tab_fragment = 2131558625;

        private layout() {
        }
    }

    public static final class string {
        public static int richie_http_event_device_type = 2131952128;
        public static int richiecommon_device_type = 2131952129;
        public static int ui_richie_no_internet_connection = 2131952237;

        private string() {
        }
    }

    private R() {
    }
}
