package pl.ralrelix.qrskaner;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int pulse = 0x7f01002c;
        public static int slide_in_left = 0x7f01002d;
        public static int slide_in_right = 0x7f01002e;
        public static int slide_out_left = 0x7f01002f;
        public static int slide_out_right = 0x7f010030;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006b;
        public static int white = 0x7f050313;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_car = 0x7f0700a4;
        public static int ic_help = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int ic_lock = 0x7f0700ab;
        public static int ic_map = 0x7f0700af;
        public static int ic_person = 0x7f0700b4;
        public static int ic_qr_code = 0x7f0700b5;
        public static int ic_settings = 0x7f0700b7;
        public static int ic_terrain = 0x7f0700b8;
        public static int ic_time = 0x7f0700b9;
    }

    public static final class id {
        private id() {}

        public static int action_access = 0x7f080033;
        public static int action_help = 0x7f08003e;
        public static int action_settings = 0x7f080045;
        public static int apiStatusTv = 0x7f080056;
        public static int areaInput = 0x7f080058;
        public static int areaInputLayout = 0x7f080059;
        public static int areaRow = 0x7f08005a;
        public static int areaSelector = 0x7f08005b;
        public static int backBtn = 0x7f080062;
        public static int detailLabel = 0x7f0800a2;
        public static int detailValue = 0x7f0800a3;
        public static int detailsCard = 0x7f0800a4;
        public static int detailsContainer = 0x7f0800a5;
        public static int deviceIdLabelTv = 0x7f0800a6;
        public static int deviceIdTv = 0x7f0800a7;
        public static int helpLabelTv = 0x7f0800e4;
        public static int helpNameLabelTv = 0x7f0800e5;
        public static int helpNameTv = 0x7f0800e6;
        public static int helpPhoneLabelTv = 0x7f0800e7;
        public static int helpPhoneTv = 0x7f0800e8;
        public static int hiddenInput = 0x7f0800e9;
        public static int hiddenInputResult = 0x7f0800ea;
        public static int infoCard = 0x7f0800fd;
        public static int info_icon = 0x7f0800fe;
        public static int info_label = 0x7f0800ff;
        public static int info_value = 0x7f080100;
        public static int internetStatusTv = 0x7f080101;
        public static int loadingProgress = 0x7f080113;
        public static int messageTv = 0x7f080131;
        public static int newScanButton = 0x7f08015d;
        public static int openSettingsBtn = 0x7f080169;
        public static int placeInputLayout = 0x7f080187;
        public static int placeRow = 0x7f080188;
        public static int placeSelector = 0x7f080189;
        public static int resultSubtitle = 0x7f080197;
        public static int resultTitle = 0x7f080198;
        public static int retryBtn = 0x7f080199;
        public static int scanPlaceInput = 0x7f0801a6;
        public static int scanRow = 0x7f0801a7;
        public static int scanningProgress = 0x7f0801a8;
        public static int settingsContainer = 0x7f0801be;
        public static int statusStrip = 0x7f0801e1;
        public static int statusTv = 0x7f0801e2;
        public static int subtitleTv = 0x7f0801e7;
        public static int timeRow = 0x7f08020b;
        public static int titleTv = 0x7f08020e;
        public static int toolbar = 0x7f080211;
        public static int typeIcon = 0x7f080220;
        public static int unlockButton = 0x7f080224;
        public static int userRow = 0x7f080227;
        public static int zoneInput = 0x7f08023d;
        public static int zoneInputLayout = 0x7f08023e;
        public static int zoneRow = 0x7f08023f;
        public static int zoneSelector = 0x7f080240;
    }

    public static final class layout {
        private layout() {}

        public static int activity_access_settings = 0x7f0b001c;
        public static int activity_gate = 0x7f0b001d;
        public static int activity_help = 0x7f0b001e;
        public static int activity_no_internet = 0x7f0b001f;
        public static int activity_result = 0x7f0b0020;
        public static int activity_scan = 0x7f0b0021;
        public static int activity_settings = 0x7f0b0022;
        public static int activity_unauthorized = 0x7f0b0023;
        public static int custom_preference_category = 0x7f0b0025;
        public static int dialog_edit_config = 0x7f0b0035;
        public static int include_info_row = 0x7f0b003a;
        public static int item_detail_row = 0x7f0b003b;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_QrSkaner = 0x7f110078;
        public static int ShapeAppearance_App_Sharp = 0x7f110176;
        public static int Theme_QrSkaner = 0x7f110296;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int preferences = 0x7f130003;
        public static int preferences_access = 0x7f130004;
    }
}
