package com.news.manager;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int read_bgcolor=0x7f040001;
        public static final int softkey_text=0x7f040009;
        public static final int softkey_text_dark=0x7f040003;
        public static final int softkey_text_highlight=0x7f040002;
        public static final int text_dark=0x7f040006;
        public static final int text_readed=0x7f040005;
        public static final int text_readed_message=0x7f04000a;
        public static final int text_unread=0x7f040004;
        public static final int text_unread_message=0x7f04000b;
        public static final int unread_bgcolor=0x7f040000;
        public static final int color_view_boom=0x7f040008;
        public static final int color_view_top=0x7f040007;
    }
    public static final class drawable {
        public static final int divider_vertical_dark=0x7f020000;
        public static final int ic_advertise=0x7f020001;
        public static final int ic_besttone=0x7f020002;
        public static final int ic_call=0x7f020003;
        public static final int ic_consult=0x7f020004;
        public static final int ic_globe=0x7f020005;
        public static final int ic_locked_message=0x7f020006;
        public static final int ic_menu_info_details=0x7f020007;
        public static final int ic_menu_refresh=0x7f020008;
        public static final int ic_menu_trash_holo_dark=0x7f020009;
        public static final int ic_message=0x7f02000a;
        public static final int ic_message_readed=0x7f02000b;
        public static final int ic_message_unread=0x7f02000c;
        public static final int ic_order=0x7f02000d;
        public static final int ic_scrollbar=0x7f02000e;
        public static final int ic_unlocked_message=0x7f02000f;
        public static final int ic_urgency=0x7f020010;
        public static final int ic_weather=0x7f020011;
        public static final int icon=0x7f020012;
        public static final int icon_news=0x7f020013;
        public static final int icon_telcom=0x7f020014;
        public static final int list_selected_holo_light=0x7f020015;
        public static final int lock_background=0x7f020016;
        public static final int new_message=0x7f020017;
        public static final int news_item_background_read=0x7f020018;
        public static final int news_item_background_unread=0x7f020019;
        public static final int notify_new_message=0x7f02001a;
        public static final int old_message=0x7f02001b;
        public static final int softkey_btn_dial=0x7f02001c;
        public static final int softkey_btn_dial_normal=0x7f02001d;
        public static final int softkey_btn_dial_pressed=0x7f02001e;
        public static final int softkey_btn_dial_selected=0x7f02001f;
        public static final int softkey_splite=0x7f020020;
        public static final int toast=0x7f020021;
    }
    public static final class id {
        public static final int raw=0x7f080000;
        public static final int listRaw_locked=0x7f080003;
        public static final int listRaw_title=0x7f080002;
        public static final int listRaw_msgType=0x7f080005;
        public static final int listRaw_date=0x7f080004;
        public static final int view_image=0x7f080009;
        public static final int view_date=0x7f08000a;
        public static final int view_text=0x7f08000b;
        public static final int softKey1=0x7f08000e;
        public static final int softKey2=0x7f08000f;
        public static final int softKey3=0x7f080010;
        public static final int softKey4=0x7f080011;
        public static final int title_unread=0x7f08000c;
        public static final int title_sum=0x7f08000d;
        public static final int toast_image=0x7f080012;
        public static final int toast_title=0x7f080013;
        public static final int toast_text=0x7f080014;
        public static final int listRaw_msgReaded=0x7f080001;
        public static final int title=0x7f080007;
        public static final int selected_conv_count=0x7f080008;
        public static final int black_menu_delete=0x7f080015;
        public static final int custom_title_root=0x7f080006;
    }
    public static final class array {
        public static final int item_options=0x7f060000;
    }
    public static final class menu {
        public static final int notes_multi_select_menu=0x7f070000;
    }
    public static final class layout {
        public static final int list_view_row=0x7f030000;
        public static final int main=0x7f030001;
        public static final int news_list_multi_select_actionbar=0x7f030002;
        public static final int news_view=0x7f030003;
        public static final int newsmanager_title=0x7f030004;
        public static final int softkey=0x7f030005;
        public static final int toast_view=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int link=0x7f050002;
        public static final int notification_multiple=0x7f050003;
        public static final int notification_title=0x7f050004;
        public static final int title_unread_count=0x7f050005;
        public static final int delete=0x7f050006;
        public static final int delete_news=0x7f050007;
        public static final int msg_delete_all_news=0x7f050008;
        public static final int yes=0x7f050009;
        public static final int no=0x7f05000a;
        public static final int ok=0x7f05000b;
        public static final int list_empty=0x7f05000c;
        public static final int no_news=0x7f05000d;
        public static final int text_empty=0x7f05000e;
        public static final int wait=0x7f05000f;
        public static final int refresh=0x7f050010;
        public static final int help=0x7f050011;
        public static final int helpInfo=0x7f050012;
        public static final int close=0x7f050013;
        public static final int tab_readed=0x7f050017;
        public static final int tab_all=0x7f050018;
        public static final int menu_delete=0x7f050019;
        public static final int menu_cancel=0x7f05001a;
        public static final int item_options_title=0x7f05001b;
        public static final int locked_title=0x7f05001d;
        public static final int unlock_message=0x7f05001c;
        public static final int locked_message=0x7f05001e;
        public static final int emergency=0x7f050015;
        public static final int unread=0x7f050014;
        public static final int tab_unread=0x7f050016;
        public static final int softkey_delete=0x7f05001f;
        public static final int softkey_preview=0x7f050020;
        public static final int softkey_next=0x7f050021;
        public static final int softkey_exit=0x7f050022;
        public static final int deleteConfirmation_title=0x7f050023;
        public static final int select_news=0x7f050024;
    }
}
