package com.telvafen.sip.ui;

public final class R {
    public static final class array {
        public static final int bufferValues=0x7f080007;
        public static final int dtmfMethodValues=0x7f080003;
        public static final int dtmfMethods=0x7f080002;
        public static final int keepAliveValues=0x7f080004;
        public static final int lockWiFiMethodValues=0x7f080001;
        public static final int lockWiFiMethods=0x7f080000;
        public static final int micGains=0x7f080006;
        public static final int regTimeoutValues=0x7f080005;
    }
    public static final class attr {
        public static final int dragndrop_background=0x7f010005;
        public static final int expanded_height=0x7f010003;
        public static final int grabber=0x7f010004;
        public static final int normal_height=0x7f010002;
        public static final int numColumns=0x7f010000;
        public static final int numRows=0x7f010001;
        public static final int remove_mode=0x7f010006;
    }
    public static final class drawable {
        public static final int anonymous=0x7f020000;
        public static final int backspace=0x7f020001;
        public static final int blue_border=0x7f020002;
        public static final int button_green=0x7f020003;
        public static final int button_green_normal=0x7f020004;
        public static final int button_green_normal_top=0x7f020005;
        public static final int button_green_top=0x7f020006;
        public static final int button_pressed=0x7f020007;
        public static final int button_pressed_top=0x7f020008;
        public static final int button_red=0x7f020009;
        public static final int button_red_normal=0x7f02000a;
        public static final int button_red_normal_top=0x7f02000b;
        public static final int button_red_top=0x7f02000c;
        public static final int button_search=0x7f02000d;
        public static final int button_search_normal=0x7f02000e;
        public static final int button_search_pressed=0x7f02000f;
        public static final int button_white=0x7f020010;
        public static final int button_white_normal=0x7f020011;
        public static final int call=0x7f020012;
        public static final int call_bottom=0x7f020013;
        public static final int call_green_left=0x7f020014;
        public static final int call_green_right=0x7f020015;
        public static final int call_not=0x7f020016;
        public static final int call_red_left=0x7f020017;
        public static final int call_red_right=0x7f020018;
        public static final int call_top=0x7f020019;
        public static final int config=0x7f02001a;
        public static final int contact=0x7f02001b;
        public static final int contact_item_bg=0x7f02001c;
        public static final int contact_item_selected=0x7f02001d;
        public static final int digit_bg=0x7f02001e;
        public static final int digit_bg_green=0x7f02001f;
        public static final int digit_bg_red=0x7f020020;
        public static final int digit_border=0x7f020021;
        public static final int drop=0x7f020022;
        public static final int exit=0x7f020023;
        public static final int grabber=0x7f020024;
        public static final int green=0x7f020025;
        public static final int green_border=0x7f020026;
        public static final int green_not=0x7f020027;
        public static final int grey_border=0x7f020028;
        public static final int hangup=0x7f020029;
        public static final int highlight_disabled=0x7f02002a;
        public static final int history=0x7f02002b;
        public static final int hold=0x7f02002c;
        public static final int icon=0x7f02002d;
        public static final int in=0x7f02002e;
        public static final int ind_bg=0x7f02002f;
        public static final int ind_green=0x7f020030;
        public static final int ind_green_off=0x7f020031;
        public static final int ind_grey=0x7f020032;
        public static final int ind_orange=0x7f020033;
        public static final int ind_orange_off=0x7f020034;
        public static final int ind_red=0x7f020035;
        public static final int ind_red_off=0x7f020036;
        public static final int ind_white=0x7f020037;
        public static final int logo=0x7f020038;
        public static final int mute=0x7f020039;
        public static final int numbers_bg=0x7f02003a;
        public static final int orange=0x7f02003b;
        public static final int orange_not=0x7f02003c;
        public static final int out=0x7f02003d;
        public static final int pickup=0x7f02003e;
        public static final int record=0x7f02003f;
        public static final int recording=0x7f020040;
        public static final int red=0x7f020041;
        public static final int red_not=0x7f020042;
        public static final int resume=0x7f020043;
        public static final int search=0x7f020044;
        public static final int status_white=0x7f020045;
        public static final int status_white_normal=0x7f020046;
        public static final int transfer=0x7f020047;
        public static final int transfercancel=0x7f020048;
        public static final int transparent=0x7f020049;
        public static final int transparent_black=0x7f02004a;
        public static final int user_background=0x7f02004b;
        public static final int white_border=0x7f02004c;
    }
    public static final class id {
        public static final int accept=0x7f060007;
        public static final int action=0x7f06002b;
        public static final int active=0x7f060008;
        public static final int back=0x7f060031;
        public static final int buttons=0x7f060005;
        public static final int curtain=0x7f060023;
        public static final int d_0=0x7f060015;
        public static final int d_1=0x7f06000b;
        public static final int d_2=0x7f06000c;
        public static final int d_3=0x7f06000d;
        public static final int d_4=0x7f06000e;
        public static final int d_5=0x7f06000f;
        public static final int d_6=0x7f060010;
        public static final int d_7=0x7f060011;
        public static final int d_8=0x7f060012;
        public static final int d_9=0x7f060013;
        public static final int d_pound=0x7f060016;
        public static final int d_star=0x7f060014;
        public static final int date=0x7f06002c;
        public static final int dialer=0x7f06000a;
        public static final int dialerButtons=0x7f060017;
        public static final int domain=0x7f060029;
        public static final int duration=0x7f06002d;
        public static final int entry=0x7f06002a;
        public static final int fling=0x7f060001;
        public static final int grabber=0x7f060009;
        public static final int green=0x7f060027;
        public static final int keypad=0x7f060024;
        public static final int left=0x7f060018;
        public static final int line_status=0x7f060020;
        public static final int logo=0x7f06001b;
        public static final int middle=0x7f060019;
        public static final int name=0x7f06002e;
        public static final int none=0x7f060000;
        public static final int number=0x7f060030;
        public static final int orange=0x7f060026;
        public static final int profile_status=0x7f06001e;
        public static final int red=0x7f060025;
        public static final int reject=0x7f060006;
        public static final int right=0x7f06001a;
        public static final int slide=0x7f060002;
        public static final int slideLeft=0x7f060004;
        public static final int slideRight=0x7f060003;
        public static final int tags=0x7f06002f;
        public static final int user=0x7f060028;
        public static final int user_image=0x7f06001c;
        public static final int user_name=0x7f060022;
        public static final int user_number=0x7f060021;
        public static final int user_status=0x7f06001f;
        public static final int version_status=0x7f06001d;
        public static final int webview=0x7f060032;
        public static final int zoom=0x7f060033;
    }
    public static final class layout {
        public static final int buttons=0x7f030000;
        public static final int codec_item=0x7f030001;
        public static final int codecs=0x7f030002;
        public static final int desktop=0x7f030003;
        public static final int gen_item=0x7f030004;
        public static final int gen_list=0x7f030005;
        public static final int keypad_bottom_right_with_labels=0x7f030006;
        public static final int prefs=0x7f030007;
        public static final int profile_item=0x7f030008;
        public static final int profiles=0x7f030009;
        public static final int recording_item=0x7f03000a;
        public static final int recordings=0x7f03000b;
        public static final int tag_item=0x7f03000c;
        public static final int tags=0x7f03000d;
        public static final int web=0x7f03000e;
    }
    public static final class raw {
        public static final int alerting=0x7f050000;
        public static final int eula=0x7f050001;
        public static final int license=0x7f050002;
        public static final int ringtone=0x7f050003;
        public static final int tweeting=0x7f050004;
    }
    public static final class string {
        public static final int d_0=0x7f07000e;
        public static final int d_1=0x7f070004;
        public static final int d_2=0x7f070005;
        public static final int d_3=0x7f070006;
        public static final int d_4=0x7f070007;
        public static final int d_5=0x7f070008;
        public static final int d_6=0x7f070009;
        public static final int d_7=0x7f07000a;
        public static final int d_8=0x7f07000b;
        public static final int d_9=0x7f07000c;
        public static final int d_pound=0x7f07000f;
        public static final int d_star=0x7f07000d;
        public static final int dataWarning=0x7f070000;
        public static final int noProfile=0x7f070002;
        public static final int noProfileAuto=0x7f070003;
        public static final int recordWarning=0x7f070001;
    }
    public static final class style {
        public static final int MyDialog=0x7f090001;
        public static final int MyTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int[] GridLayout={
            0x7f010000, 0x7f010001
        };
        public static final int GridLayout_numColumns=0;
        public static final int GridLayout_numRows=1;
        public static final int[] TouchListView={
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006
        };
        public static final int TouchListView_dragndrop_background=3;
        public static final int TouchListView_expanded_height=1;
        public static final int TouchListView_grabber=2;
        public static final int TouchListView_normal_height=0;
        public static final int TouchListView_remove_mode=4;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
    }
}
