package com.eldevan.guard.common;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int fg_prayer_names = 2130903040;
    }

    public static final class color {
        private color() {}
        public static int fg_primary = 2131099739;
        public static int fg_secondary = 2131099740;
        public static int fg_warning = 2131099741;
    }

    public static final class string {
        private string() {}
        public static int fg_duration_hm = 2131755093;
        public static int fg_duration_m = 2131755094;
        public static int fg_network_error = 2131755095;
        public static int fg_server_url = 2131755096;
    }

    public static final class style {
        private style() {}
        public static int FamilyGuard_Body = 2131820834;
        public static int FamilyGuard_Section = 2131820835;
        public static int FamilyGuard_Warning = 2131820836;
        public static int Theme_FamilyGuard = 2131821098;
        public static int Theme_FamilyGuard_NoActionBar = 2131821099;
    }

    public static final class xml {
        private xml() {}
        public static int fg_network_security_config = 2131951618;
    }
}
