package com.mivivio.mivivio_mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int def_list_icon=0x7f010000;
        public static int diginn=0x7f010001;
        public static int fb_cancel=0x7f010002;
        public static int fb_check=0x7f010003;
        public static int fb_connect=0x7f010004;
        public static int fb_delete=0x7f010005;
        public static int fb_edit=0x7f010006;
        public static int fb_failed=0x7f010007;
        public static int fb_new=0x7f010008;
        public static int fb_normal=0x7f010009;
        public static int fb_pressed=0x7f01000a;
        public static int fb_refresh=0x7f01000b;
        public static int fb_save=0x7f01000c;
        public static int fb_style=0x7f01000d;
        public static int fb_trash=0x7f01000e;
        public static int mivivio=0x7f01000f;
        public static int ic_launcher=0x7f010010;
        public static int mail=0x7f010011;
        public static int phone=0x7f010012;
        public static int progress_horizontal=0x7f010013;
        public static int warning=0x7f010014;
        public static int www=0x7f010015;

        private drawable() {}
    }
    public static final class id {
        public static int action_about=0x7f020000;
        public static int action_about_mivivio=0x7f020001;
        public static int action_default=0x7f020002;
        public static int button_div=0x7f020003;
        public static int choose_list=0x7f020004;
        public static int choose_text=0x7f020005;
        public static int editSettIP=0x7f020006;
        public static int editSettName=0x7f020007;
        public static int editSettPort=0x7f020008;
        public static int editSettSlave=0x7f020009;
        public static int editSettTimeout=0x7f02000a;
        public static int layout_mivivio_button=0x7f02000b;
        public static int layout_mivivio_button_param=0x7f02000c;
        public static int layout_ster_choose=0x7f02000d;
        public static int layout_ster_settings=0x7f02000e;
        public static int layout_ster_update=0x7f02000f;
        public static int listParam=0x7f020010;
        public static int listView1=0x7f020011;
        public static int message_view=0x7f020012;
        public static int message_view_param=0x7f020013;
        public static int progress_bar=0x7f020014;
        public static int row_button=0x7f020015;
        public static int row_param_ico_dis=0x7f020016;
        public static int row_param_ico_jedn=0x7f020017;
        public static int row_param_ico_name=0x7f020018;
        public static int row_param_ico_remove=0x7f020019;
        public static int row_param_ico_spinner=0x7f02001a;
        public static int row_param_list_jedn=0x7f02001b;
        public static int row_param_list_name=0x7f02001c;
        public static int row_param_list_remove=0x7f02001d;
        public static int row_param_list_spinner=0x7f02001e;
        public static int row_param_prg_div=0x7f02001f;
        public static int row_param_prg_div_p1=0x7f020020;
        public static int row_param_prg_div_p2=0x7f020021;
        public static int row_param_prg_name=0x7f020022;
        public static int row_param_prg_p11=0x7f020023;
        public static int row_param_prg_p12=0x7f020024;
        public static int row_param_prg_p21=0x7f020025;
        public static int row_param_prg_p22=0x7f020026;
        public static int row_param_prg_remove=0x7f020027;
        public static int row_param_time_div=0x7f020028;
        public static int row_param_time_h=0x7f020029;
        public static int row_param_time_m=0x7f02002a;
        public static int row_param_time_name=0x7f02002b;
        public static int row_param_time_remove=0x7f02002c;
        public static int row_param_val=0x7f02002d;
        public static int row_param_val_jedn=0x7f02002e;
        public static int row_param_val_name=0x7f02002f;
        public static int row_param_val_remove=0x7f020030;
        public static int row_remove=0x7f020031;
        public static int spinnerSettSter=0x7f020032;
        public static int spinner_chb=0x7f020033;
        public static int spinner_ico=0x7f020034;
        public static int spinner_txt=0x7f020035;
        public static int switchSignal=0x7f020036;
        public static int textSett=0x7f020037;
        public static int textSettIP=0x7f020038;
        public static int textSettName=0x7f020039;
        public static int textSettPort=0x7f02003a;
        public static int textSettSlave=0x7f02003b;
        public static int textSettSter=0x7f02003c;
        public static int thumbnail_view=0x7f02003d;
        public static int thumbnail_view_param=0x7f02003e;
        public static int trash_thumb_param=0x7f02003f;
        public static int update_text=0x7f020040;

        private id() {}
    }
    public static final class layout {
        public static int about=0x7f030000;
        public static int aboutcomp=0x7f030001;
        public static int mivivio_button=0x7f030002;
        public static int mivivio_button_param=0x7f030003;
        public static int row_dd_null=0x7f030004;
        public static int row_list=0x7f030005;
        public static int row_param_ico=0x7f030006;
        public static int row_param_ico_dis=0x7f030007;
        public static int row_param_list=0x7f030008;
        public static int row_param_prg=0x7f030009;
        public static int row_param_time=0x7f03000a;
        public static int row_param_val=0x7f03000b;
        public static int row_param_val_dis=0x7f03000c;
        public static int spinner_dd_ico=0x7f03000d;
        public static int spinner_dd_ico_txt=0x7f03000e;
        public static int spinner_dd_ico_txt_cb=0x7f03000f;
        public static int spinner_dd_txt=0x7f030010;
        public static int ster_choose=0x7f030011;
        public static int ster_mainmenu=0x7f030012;
        public static int ster_param=0x7f030013;
        public static int ster_settings=0x7f030014;
        public static int ster_update=0x7f030015;

        private layout() {}
    }
    
    public static final class menu {
        public static int main=0x7f040000;
        public static int menu_2=0x7f040001;

        private menu() {}
    }
    public static final class string {
        public static int about_addr=0x7f050000;
        public static int about_addr_mail=0x7f050001;
        public static int about_addr_tel=0x7f050002;
        public static int about_addr_www=0x7f050003;
        public static int about_app=0x7f050004;
        public static int about_comp=0x7f050005;
        public static int about_developer=0x7f050006;
        public static int about_dig_www=0x7f050007;
        public static int about_info=0x7f050008;
        public static int about_ver=0x7f050009;
        public static int about_warning=0x7f05000a;
        public static int action_about=0x7f05000b;
        public static int action_about_mivivio=0x7f05000c;
        public static int action_default=0x7f05000d;
        public static int list_view_empty=0x7f05000e;
        public static int main_menu=0x7f05000f;
        public static int param_prg_div=0x7f050010;
        public static int param_time_div=0x7f050011;
        public static int ster_ch_add=0x7f050012;
        public static int ster_ch_choose=0x7f050013;
        public static int ster_ch_connect=0x7f050014;
        public static int ster_sett_def_port=0x7f050015;
        public static int ster_sett_def_slave=0x7f050016;
        public static int ster_sett_def_timeout=0x7f050017;
        public static int ster_sett_ip=0x7f050018;
        public static int ster_sett_name=0x7f050019;
        public static int ster_sett_port=0x7f05001a;
        public static int ster_sett_save=0x7f05001b;
        public static int ster_sett_signal=0x7f05001c;
        public static int ster_sett_slave=0x7f05001d;
        public static int ster_sett_timeout=0x7f05001e;
        public static int ster_sett_type=0x7f05001f;
        public static int title_about=0x7f050020;
        public static int title_app=0x7f050021;
        public static int title_menu=0x7f050022;
        public static int title_param=0x7f050023;
        public static int title_ster_ch=0x7f050024;
        public static int title_ster_sett=0x7f050025;
        public static int title_ster_sett_edit=0x7f050026;
        public static int title_upd=0x7f050027;
        public static int title_update=0x7f050028;
        public static int title_update_cancel=0x7f050029;
        public static int title_update_ko=0x7f05002a;
        public static int title_update_ok=0x7f05002b;
        public static int trash=0x7f05002c;

        private string() {}
    }
    public static final class style {
        public static int Divider=0x7f060000;

        private style() {}
    }
}
