package com.eldevan.guard;

/**
 * Auto-generated resource index.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099746;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131230864;
        public static int ic_shield = 2131230873;
        public static int ic_sos = 2131230874;
    }

    public static final class id {
        private id() {}
        public static int btnAccessibility = 2131296344;
        public static int btnAdmin = 2131296345;
        public static int btnCall = 2131296346;
        public static int btnCallLog = 2131296347;
        public static int btnDone = 2131296348;
        public static int btnHome = 2131296349;
        public static int btnLocation = 2131296350;
        public static int btnNewCode = 2131296351;
        public static int btnRefresh = 2131296352;
        public static int btnRequestTime = 2131296353;
        public static int btnSafeBrowsing = 2131296354;
        public static int btnSos = 2131296355;
        public static int btnStart = 2131296356;
        public static int btnStop = 2131296357;
        public static int btnUnlock = 2131296358;
        public static int btnUsageAccess = 2131296359;
        public static int etName = 2131296429;
        public static int etPin = 2131296430;
        public static int etServer = 2131296431;
        public static int groupCode = 2131296456;
        public static int groupPermissions = 2131296457;
        public static int groupPin = 2131296458;
        public static int groupSetup = 2131296459;
        public static int groupStatus = 2131296460;
        public static int groupTasks = 2131296461;
        public static int pbUsage = 2131296594;
        public static int tasksList = 2131296683;
        public static int tvActivity = 2131296719;
        public static int tvBedtime = 2131296720;
        public static int tvBlocked = 2131296721;
        public static int tvBonus = 2131296722;
        public static int tvCode = 2131296723;
        public static int tvCodeHint = 2131296724;
        public static int tvHello = 2131296725;
        public static int tvLocation = 2131296726;
        public static int tvMessage = 2131296727;
        public static int tvPass = 2131296728;
        public static int tvPrayer = 2131296729;
        public static int tvRequest = 2131296730;
        public static int tvSafe = 2131296731;
        public static int tvStudy = 2131296732;
        public static int tvSync = 2131296733;
        public static int tvTask = 2131296734;
        public static int tvTitle = 2131296735;
        public static int tvUsage = 2131296736;
        public static int tvWarning = 2131296737;
    }

    public static final class layout {
        private layout() {}
        public static int activity_block = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_ring = 2131492894;
        public static int item_task = 2131492913;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}
        public static int accessibility_description = 2131755035;
        public static int admin_description = 2131755036;
        public static int admin_disable_warning = 2131755037;
        public static int admin_explanation = 2131755038;
        public static int app_name = 2131755040;
        public static int bedtime_off = 2131755042;
        public static int bedtime_rule = 2131755043;
        public static int block_app_limit_message = 2131755044;
        public static int block_app_limit_title = 2131755045;
        public static int block_app_message = 2131755046;
        public static int block_app_title = 2131755047;
        public static int block_ask = 2131755048;
        public static int block_bedtime_message = 2131755049;
        public static int block_bedtime_title = 2131755050;
        public static int block_limit_message = 2131755051;
        public static int block_limit_title = 2131755052;
        public static int block_paused_message = 2131755053;
        public static int block_paused_title = 2131755054;
        public static int block_pending_message = 2131755055;
        public static int block_pending_title = 2131755056;
        public static int block_prayer_message = 2131755057;
        public static int block_prayer_title = 2131755058;
        public static int block_settings_message = 2131755059;
        public static int block_settings_title = 2131755060;
        public static int block_study_message = 2131755061;
        public static int block_study_title = 2131755062;
        public static int blocked_count = 2131755063;
        public static int bonus_today = 2131755064;
        public static int call_parent = 2131755078;
        public static int child_name = 2131755082;
        public static int code_expired = 2131755084;
        public static int code_hint = 2131755085;
        public static int code_title = 2131755086;
        public static int continue_ = 2131755087;
        public static int go_home = 2131755097;
        public static int grant_accessibility = 2131755098;
        public static int grant_admin = 2131755099;
        public static int grant_call_log = 2131755100;
        public static int grant_location = 2131755101;
        public static int grant_safe_browsing = 2131755102;
        public static int grant_usage_access = 2131755103;
        public static int hello = 2131755104;
        public static int last_sync = 2131755108;
        public static int location_auto = 2131755109;
        public static int location_background_explained = 2131755110;
        public static int location_history = 2131755111;
        public static int location_off = 2131755112;
        public static int location_on_request = 2131755113;
        public static int location_places = 2131755114;
        public static int name_required = 2131755215;
        public static int never_synced = 2131755216;
        public static int new_code = 2131755217;
        public static int pass_until = 2131755218;
        public static int paused_until = 2131755224;
        public static int permissions_title = 2131755225;
        public static int permissions_warning = 2131755226;
        public static int pin_blocked = 2131755227;
        public static int pin_hint = 2131755228;
        public static int pin_wrong = 2131755229;
        public static int prayer_off = 2131755230;
        public static int prayer_rule = 2131755231;
        public static int refresh = 2131755232;
        public static int request_failed = 2131755233;
        public static int request_reason_hint = 2131755234;
        public static int request_send = 2131755235;
        public static int request_sent = 2131755236;
        public static int request_status_approved = 2131755237;
        public static int request_status_denied = 2131755238;
        public static int request_status_pending = 2131755239;
        public static int request_time = 2131755240;
        public static int request_time_title = 2131755241;
        public static int request_waiting = 2131755242;
        public static int ring_message = 2131755243;
        public static int ring_stop = 2131755244;
        public static int ring_title = 2131755245;
        public static int safe_browsing = 2131755246;
        public static int safe_off = 2131755247;
        public static int safe_on = 2131755248;
        public static int safe_waiting = 2131755249;
        public static int server_required = 2131755254;
        public static int settings_unlocked = 2131755255;
        public static int setup_intro = 2131755256;
        public static int setup_title = 2131755257;
        public static int shared_browsing = 2131755258;
        public static int shared_calls = 2131755259;
        public static int shared_with_parents = 2131755260;
        public static int sos_button = 2131755263;
        public static int sos_cancel = 2131755264;
        public static int sos_confirm = 2131755265;
        public static int sos_failed = 2131755266;
        public static int sos_send = 2131755267;
        public static int sos_sending = 2131755268;
        public static int sos_sent = 2131755269;
        public static int sos_short = 2131755270;
        public static int sos_title = 2131755271;
        public static int start = 2131755272;
        public static int status_intro = 2131755274;
        public static int study_off = 2131755275;
        public static int study_rule = 2131755276;
        public static int task_approved = 2131755277;
        public static int task_done = 2131755278;
        public static int task_pending = 2131755279;
        public static int task_row = 2131755280;
        public static int task_sent = 2131755281;
        public static int tasks_hint = 2131755282;
        public static int tasks_title = 2131755283;
        public static int today = 2131755284;
        public static int unlock = 2131755285;
        public static int used_no_limit = 2131755286;
        public static int used_of_limit = 2131755287;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 2131951616;
        public static int device_admin = 2131951617;
        public static int shortcuts = 2131951619;
    }
}
