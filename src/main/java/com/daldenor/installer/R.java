package com.daldenor.installer;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int hero_title = 0x7f09001b;
        public static int hero_subtitle = 0x7f09001a;
        public static int step_backup = 0x7f090078;
        public static int step_check = 0x7f090079;
        public static int step_download_title = 0x7f09007b;
        public static int step_install_title = 0x7f09007c;
        public static int step_restore_title = 0x7f09007d;
        public static int step_done_title = 0x7f09007a;
        public static int btn_start = 0x7f09000c;
        public static int btn_download = 0x7f090008;
        public static int btn_retry = 0x7f09000b;
        public static int btn_finish = 0x7f090009;
        public static int btn_open_game = 0x7f09000a;
        public static int backup_opt_shizuku_title = 0x7f090005;
        public static int backup_opt_shizuku_sub = 0x7f090004;
        public static int backup_opt_skip_title = 0x7f090007;
        public static int backup_opt_skip_sub = 0x7f090006;
        public static int backup_choose_title = 0x7f090003;
        public static int backup_choose_subtitle = 0x7f090002;
        public static int uninstall_title = 0x7f090085;
        public static int uninstall_sub = 0x7f090084;
        public static int uninstall_action = 0x7f090083;
        public static int shizuku_wizard_title = 0x7f090073;
        public static int shizuku_step_install = 0x7f090070;
        public static int shizuku_step_run = 0x7f090072;
        public static int shizuku_step_grant = 0x7f09006f;
        public static int shizuku_step_ready = 0x7f090071;
        public static int shizuku_open_github = 0x7f090068;
        public static int shizuku_open_playstore = 0x7f090069;
        public static int shizuku_open_wireless = 0x7f09006a;
        public static int shizuku_open_dev = 0x7f090067;
        public static int shizuku_open_app = 0x7f090066;
        public static int shizuku_recheck = 0x7f09006c;
        public static int shizuku_grant_action = 0x7f090063;
        public static int shizuku_backup_now = 0x7f090062;
        public static int shizuku_install_hint = 0x7f090065;
        public static int shizuku_run_hint = 0x7f09006e;
        public static int shizuku_grant_hint = 0x7f090064;
        public static int shizuku_ready_hint = 0x7f09006b;
        public static int shizuku_recheck_running = 0x7f09006d;
        public static int install_method_title = 0x7f090022;
        public static int install_method_subtitle = 0x7f090021;
        public static int install_method_shizuku = 0x7f090020;
        public static int install_method_normal = 0x7f09001f;
        public static int download_running = 0x7f090018;
        public static int install_ok_msg = 0x7f090023;
        public static int install_fail_msg = 0x7f09001e;
    }

    public static final class color {
        private color() {}

        public static int bg              = 0x7f020003;
        public static int surface         = 0x7f02000d;
        public static int surface_variant = 0x7f02000e;
        public static int primary         = 0x7f02000b;
        public static int primary_variant = 0x7f02000c;
        public static int accent          = 0x7f020000;
        public static int on_primary      = 0x7f02000a;
        public static int text_primary    = 0x7f02000f;
        public static int text_secondary  = 0x7f020010;
        public static int divider         = 0x7f020007;
        public static int danger          = 0x7f020006;
    }

    public static final class style {
        private style() {}

        public static int Theme_AOVInstaller = 0x7f0a000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths             = 0x7f0c0001;
        public static int data_extraction_rules  = 0x7f0c0000;
    }
}
