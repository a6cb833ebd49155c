package click.payrun.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099744;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230866;
        public static int pin_dot_empty = 2131230947;
        public static int pin_dot_filled = 2131230948;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn0 = 2131296344;
        public static int btn1 = 2131296345;
        public static int btn2 = 2131296346;
        public static int btn3 = 2131296347;
        public static int btn4 = 2131296348;
        public static int btn5 = 2131296349;
        public static int btn6 = 2131296350;
        public static int btn7 = 2131296351;
        public static int btn8 = 2131296352;
        public static int btn9 = 2131296353;
        public static int btn_bio = 2131296354;
        public static int btn_del = 2131296355;
        public static int btn_other_login = 2131296356;
        public static int btn_skip_pin = 2131296357;
        public static int lock_subtitle = 2131296486;
        public static int pin_dots = 2131296590;
        public static int pin_error = 2131296591;
        public static int pin_pad = 2131296592;
        public static int progress = 2131296596;
        public static int s_btn0 = 2131296610;
        public static int s_btn1 = 2131296611;
        public static int s_btn2 = 2131296612;
        public static int s_btn3 = 2131296613;
        public static int s_btn4 = 2131296614;
        public static int s_btn5 = 2131296615;
        public static int s_btn6 = 2131296616;
        public static int s_btn7 = 2131296617;
        public static int s_btn8 = 2131296618;
        public static int s_btn9 = 2131296619;
        public static int s_btn_del = 2131296620;
        public static int setup_error = 2131296644;
        public static int setup_pin_dots = 2131296645;
        public static int setup_pin_pad = 2131296646;
        public static int setup_subtitle = 2131296647;
        public static int webview = 2131296738;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_lock = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_setup_pin = 2131492894;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int api_base_url = 2131755036;
        public static int app_name = 2131755037;
        public static int app_url = 2131755038;
        public static int biometric_subtitle = 2131755040;
        public static int biometric_title = 2131755041;
        public static int biometric_unavailable = 2131755042;
        public static int biometric_use_pin = 2131755043;
        public static int lock_enter_pin = 2131755081;
        public static int lock_other_login = 2131755082;
        public static int lock_wrong_pin = 2131755083;
        public static int setup_pin_confirm = 2131755193;
        public static int setup_pin_create = 2131755194;
        public static int setup_pin_mismatch = 2131755195;
        public static int setup_pin_skip = 2131755196;
        public static int setup_pin_title = 2131755197;

        private string() {
        }
    }

    public static final class style {
        public static int PinButton = 2131820854;
        public static int Theme_PayrunApp = 2131821170;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}
