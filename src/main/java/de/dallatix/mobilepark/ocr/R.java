package de.dallatix.mobilepark.ocr;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05005e;
        public static int white = 0x7f0502e6;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f07008a;
        public static int ic_service = 0x7f070093;
    }

    public static final class id {
        private id() {
        }

        public static int buttonRestart = 0x7f080063;
        public static int buttonSubmit = 0x7f080064;
        public static int buttonTorch = 0x7f080065;
        public static int layoutDebug = 0x7f0800ed;
        public static int loading = 0x7f0800f6;
        public static int textDebug = 0x7f0801c2;
        public static int text_result = 0x7f0801cb;
        public static int viewFinder = 0x7f0801e8;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int icon_name = 0x7f0f002f;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_MobileParkOcr = 0x7f100072;
        public static int Theme_MobileParkOcr = 0x7f100269;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
