package com.jaltadex.canonsglens;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int add_bookmark=0x7f020000;
        public static final int add_bookmark_selected=0x7f020001;
        public static final int add_notes=0x7f020002;
        public static final int add_notes_selected=0x7f020003;
        public static final int bookmarks_40=0x7f020004;
        public static final int bookmarks_60=0x7f020005;
        public static final int bookmarks_sel_40=0x7f020006;
        public static final int bookmarks_sel_60=0x7f020007;
        public static final int bookmarks_selected=0x7f020008;
        public static final int bookmarks_unselected=0x7f020009;
        public static final int done_selected=0x7f02000a;
        public static final int done_unselected=0x7f02000b;
        public static final int edit_notes=0x7f02000c;
        public static final int edit_notes_selected=0x7f02000d;
        public static final int ic_button_bookmarks_40=0x7f02000e;
        public static final int ic_button_bookmarks_60=0x7f02000f;
        public static final int ic_button_next_page_40=0x7f020010;
        public static final int ic_button_next_page_60=0x7f020011;
        public static final int ic_button_plus_40=0x7f020012;
        public static final int ic_button_plus_60=0x7f020013;
        public static final int ic_button_plus_red_40=0x7f020014;
        public static final int ic_button_plus_red_60=0x7f020015;
        public static final int ic_button_prev_page_40=0x7f020016;
        public static final int ic_button_prev_page_60=0x7f020017;
        public static final int ic_button_prev_view_40=0x7f020018;
        public static final int ic_button_prev_view_60=0x7f020019;
        public static final int ic_launcher=0x7f02001a;
        public static final int ic_stat_ic_notification=0x7f02001b;
        public static final int ic_tab_add_bookmark=0x7f02001c;
        public static final int ic_tab_add_notes=0x7f02001d;
        public static final int ic_tab_bookmarks=0x7f02001e;
        public static final int ic_tab_done=0x7f02001f;
        public static final int ic_tab_edit_notes=0x7f020020;
        public static final int nextpage_40=0x7f020021;
        public static final int nextpage_60=0x7f020022;
        public static final int nextpage_sel_40=0x7f020023;
        public static final int nextpage_sel_60=0x7f020024;
        public static final int plus_image_normal_40=0x7f020025;
        public static final int plus_image_normal_60=0x7f020026;
        public static final int plus_image_normal_sel_40=0x7f020027;
        public static final int plus_image_normal_sel_60=0x7f020028;
        public static final int plus_image_red_40=0x7f020029;
        public static final int plus_image_red_60=0x7f02002a;
        public static final int plus_image_red_sel_40=0x7f02002b;
        public static final int plus_image_red_sel_60=0x7f02002c;
        public static final int previouspage_40=0x7f02002d;
        public static final int previouspage_60=0x7f02002e;
        public static final int previouspage_sel_40=0x7f02002f;
        public static final int previouspage_sel_60=0x7f020030;
        public static final int previousview_40=0x7f020031;
        public static final int previousview_60=0x7f020032;
        public static final int previousview_sel_40=0x7f020033;
        public static final int previousview_sel_60=0x7f020034;
        public static final int toc_selected=0x7f020035;
        public static final int toc_unselected=0x7f020036;
        public static final int trash=0x7f020037;
        public static final int trash_selected=0x7f020038;
    }
    public static final class id {
        public static final int addButton=0x7f080006;
        public static final int add_bookmark_menu=0x7f08000f;
        public static final int add_notes_menu=0x7f080010;
        public static final int bookmarksButton=0x7f080005;
        public static final int btnAddBookmark=0x7f080000;
        public static final int btnAddNote=0x7f080001;
        public static final int innerLayout=0x7f080004;
        public static final int nextPageButton=0x7f080009;
        public static final int notesCancelButton=0x7f08000a;
        public static final int notesEditText=0x7f08000d;
        public static final int notesSaveButton=0x7f08000c;
        public static final int notesTrashButton=0x7f08000e;
        public static final int outerLayout=0x7f080002;
        public static final int prevPageButton=0x7f080008;
        public static final int prevViewButton=0x7f080007;
        public static final int view1=0x7f08000b;
        public static final int webView=0x7f080003;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f060000;
    }
    public static final class layout {
        public static final int bookmarks_tab_layout=0x7f030000;
        public static final int fragment_add_bookmark_note=0x7f030001;
        public static final int main=0x7f030002;
        public static final int notes_layout=0x7f030003;
    }
    public static final class menu {
        public static final int bookmark_notes_menu=0x7f070000;
    }
    public static final class raw {
        public static final int appdata=0x7f040000;
    }
    public static final class string {
        public static final int add_bookmark=0x7f050001;
        public static final int add_button=0x7f050002;
        public static final int add_notes=0x7f050003;
        public static final int app_name=0x7f050004;
        public static final int bookmarks_button=0x7f050005;
        public static final int bookmarks_tab=0x7f050006;
        public static final int cancel=0x7f050007;
        public static final int common_google_play_services_unknown_issue=0x7f050000;
        public static final int default_web_client_id=0x7f050014;
        public static final int delete=0x7f050008;
        public static final int delete_bookmark=0x7f050009;
        public static final int dummy_page=0x7f05000a;
        public static final int edit_notes=0x7f05000b;
        public static final int fcm_fallback_notification_channel_label=0x7f050015;
        public static final int firebase_database_url=0x7f050016;
        public static final int fnf_page=0x7f05000c;
        public static final int gcm_defaultSenderId=0x7f050017;
        public static final int google_api_key=0x7f050018;
        public static final int google_app_id=0x7f050019;
        public static final int google_crash_reporting_api_key=0x7f05001a;
        public static final int google_storage_bucket=0x7f05001b;
        public static final int new_content_title=0x7f05000d;
        public static final int next_page_button=0x7f05000e;
        public static final int prev_page_button=0x7f05000f;
        public static final int prev_view_button=0x7f050010;
        public static final int project_id=0x7f05001c;
        public static final int save=0x7f050011;
        public static final int trash=0x7f050012;
        public static final int view_new_content=0x7f050013;
    }
}
