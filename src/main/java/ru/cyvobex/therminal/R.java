package ru.cyvobex.therminal;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int disabledMode=0x7f070000;
    }
    public static final class drawable {
        public static final int action_alarm=0x7f020000;
        public static final int action_interval=0x7f020001;
        public static final int action_power=0x7f020002;
        public static final int action_timer=0x7f020003;
        public static final int add=0x7f020004;
        public static final int button_ok=0x7f020005;
        public static final int button_ok_down=0x7f020006;
        public static final int button_ok_drawable=0x7f020007;
        public static final int button_start=0x7f020008;
        public static final int button_start_down=0x7f020009;
        public static final int button_start_drawable=0x7f02000a;
        public static final int button_stop_drawable=0x7f02000b;
        public static final int button_stop_heating=0x7f02000c;
        public static final int button_stop_heating_blink=0x7f02000d;
        public static final int button_stop_heating_down=0x7f02000e;
        public static final int button_stop_timer=0x7f02000f;
        public static final int button_stop_timer_down=0x7f020010;
        public static final int button_stop_timer_drawable=0x7f020011;
        public static final int cal_one_day=0x7f020012;
        public static final int cal_one_day_off=0x7f020013;
        public static final int cal_rotating_work=0x7f020014;
        public static final int cal_rotating_work_off=0x7f020015;
        public static final int cal_week=0x7f020016;
        public static final int cal_week_off=0x7f020017;
        public static final int delete=0x7f020018;
        public static final int delete_logs=0x7f020019;
        public static final int email_logs=0x7f02001a;
        public static final int heating_blink=0x7f02001b;
        public static final int ic_launcher=0x7f02001c;
        public static final int list_item=0x7f02001d;
        public static final int logo=0x7f02001e;
        public static final int logo_about=0x7f02001f;
        public static final int notify_error=0x7f020020;
        public static final int notify_ready=0x7f020021;
        public static final int notify_timer=0x7f020022;
        public static final int notify_working=0x7f020023;
        public static final int preference_clickable=0x7f020024;
        public static final int pressed=0x7f020025;
        public static final int rotating=0x7f020026;
        public static final int settings=0x7f020027;
        public static final int timer_blink=0x7f020028;
        public static final int weekly=0x7f020029;
    }
    public static final class id {
        public static final int add_schedule_item=0x7f0b0017;
        public static final int commands_list=0x7f0b0008;
        public static final int delete=0x7f0b0015;
        public static final int delete_logs=0x7f0b0016;
        public static final int divider=0x7f0b0014;
        public static final int enabled1=0x7f0b0010;
        public static final int enabled2=0x7f0b0013;
        public static final int log_message=0x7f0b0004;
        public static final int log_time=0x7f0b0003;
        public static final int mode_name=0x7f0b0009;
        public static final int mode_settings=0x7f0b000b;
        public static final int radio_button=0x7f0b000e;
        public static final int radio_settings=0x7f0b000f;
        public static final int radio_title=0x7f0b000d;
        public static final int radio_wrapper=0x7f0b000c;
        public static final int sms_progress=0x7f0b0001;
        public static final int sms_text=0x7f0b0002;
        public static final int state_label=0x7f0b0006;
        public static final int the_button=0x7f0b0007;
        public static final int time_start=0x7f0b0011;
        public static final int time_stop=0x7f0b0012;
        public static final int timer=0x7f0b0005;
        public static final int title=0x7f0b0000;
        public static final int vertical_divider=0x7f0b000a;
    }
    public static final class layout {
        public static final int about=0x7f040000;
        public static final int balance_activity=0x7f040001;
        public static final int date_picker_preference=0x7f040002;
        public static final int icontab=0x7f040003;
        public static final int log_row=0x7f040004;
        public static final int main=0x7f040005;
        public static final int mode_item=0x7f040006;
        public static final int preference_holo=0x7f040007;
        public static final int radio_preference=0x7f040008;
        public static final int schedule_item=0x7f040009;
        public static final int schedule_list=0x7f04000a;
        public static final int time_picker_preference=0x7f04000b;
        public static final int voltage_activity=0x7f04000c;
    }
    public static final class menu {
        public static final int log_menu=0x7f0a0000;
        public static final int rotating_settings=0x7f0a0001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int about=0x7f080000;
        public static final int about_copy=0x7f080001;
        public static final int about_designer_email=0x7f080002;
        public static final int about_license=0x7f080003;
        public static final int about_main=0x7f080004;
        public static final int about_name=0x7f080005;
        public static final int about_programmer_email=0x7f080006;
        public static final int about_site=0x7f080007;
        public static final int app_name=0x7f080008;
        public static final int ask_balance=0x7f080009;
        public static final int ask_voltage=0x7f08000a;
        public static final int balance_progress=0x7f08000b;
        public static final int bubochkin=0x7f08000c;
        public static final int director=0x7f08000d;
        public static final int error_hood=0x7f08000e;
        public static final int error_not_initialized=0x7f08000f;
        public static final int error_ringtone=0x7f080010;
        public static final int error_sms_not_received=0x7f080011;
        public static final int error_sms_sending=0x7f080012;
        public static final int error_title=0x7f080013;
        public static final int error_unknown=0x7f080014;
        public static final int error_wrong_phone=0x7f080015;
        public static final int heat_duration=0x7f080016;
        public static final int heat_notification=0x7f080017;
        public static final int heat_ringtone=0x7f080018;
        public static final int initialization=0x7f080019;
        public static final int initialization_error=0x7f08001a;
        public static final int initialized=0x7f08001b;
        public static final int initializing=0x7f08001c;
        public static final int log_activity_title=0x7f08001d;
        public static final int mode_clock=0x7f08001e;
        public static final int mode_direct=0x7f08001f;
        public static final int mode_stopwatch=0x7f080020;
        public static final int mode_timer=0x7f080021;
        public static final int modem_initialized=0x7f080022;
        public static final int not_initialized=0x7f080023;
        public static final int ok=0x7f080024;
        public static final int one_date_program=0x7f080025;
        public static final int phone_number=0x7f080026;
        public static final int programmer=0x7f080027;
        public static final int set_date=0x7f080028;
        public static final int set_time=0x7f080029;
        public static final int shift_work=0x7f08002a;
        public static final int skip_init=0x7f08002b;
        public static final int sms_error=0x7f08002c;
        public static final int sounds_vibration=0x7f08002d;
        public static final int state_command_sent=0x7f08002e;
        public static final int state_error=0x7f08002f;
        public static final int state_finished=0x7f080030;
        public static final int state_running=0x7f080031;
        public static final int state_starting=0x7f080032;
        public static final int state_stop_command_sent=0x7f080033;
        public static final int state_stopped=0x7f080034;
        public static final int state_timer=0x7f080035;
        public static final int state_timer_clock=0x7f080036;
        public static final int state_unknown=0x7f080037;
        public static final int stop_method=0x7f080038;
        public static final int tab_control=0x7f080039;
        public static final int tab_schedule=0x7f08003a;
        public static final int ussd_code=0x7f08003b;
        public static final int viner=0x7f08003c;
        public static final int volt=0x7f08003d;
        public static final int voltage_progress=0x7f08003e;
        public static final int weekly=0x7f08003f;
        public static final int work_week=0x7f080040;
    }
    public static final class style {
        public static final int MyActionBarTabStyle_TabText=0x7f090000;
        public static final int MyActionBarTabStyle_TabView=0x7f090001;
        public static final int MyTheme=0x7f090002;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int schedule=0x7f050001;
        public static final int week_schedule=0x7f050002;
    }
    public static final class array {
        public static final int heat_durations=0x7f060000;
        public static final int heat_durations_values=0x7f060001;
        public static final int heat_notification_values=0x7f060002;
        public static final int heat_notifications=0x7f060003;
        public static final int stop_mode=0x7f060004;
        public static final int stop_mode_values=0x7f060005;
    }
}
