package com.norroza;

public final class R {
    public static final class color {
        public static final int default_text_color = 2131624147;
        public static final int floder_name_color_selector = 2131624150;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361821;
        public static final int activity_vertical_margin = 2131361879;
    }

    public static final class drawable {
        public static final int action_btn = 2130837587;
        public static final int back_arrow_black = 2130837606;
        public static final int bg_camera_selector = 2130837607;
        public static final int ic_dir_choose = 2130837641;
        public static final int ic_launcher = 2130837643;
        public static final int ic_photo_loading = 2130837645;
        public static final int img_select = 2130837648;
        public static final int img_select_mark = 2130837649;
        public static final int img_unselect = 2130837650;
        public static final int layout_selector = 2130837655;
        public static final int scrollbar_vertical_thumb = 2130837726;
        public static final int text_indicator_normal = 2130837783;
        public static final int text_indicator_pressed = 2130837784;
        public static final int text_indicator_selector = 2130837785;
    }

    public static final class id {
        public static final int bottom_tab_bar = 2131755546;
        public static final int btn_back = 2131755624;
        public static final int checkmark = 2131755531;
        public static final int commit = 2131755625;
        public static final int dim_layout = 2131755501;
        public static final int floder_name = 2131755547;
        public static final int floder_stub = 2131755549;
        public static final int imageview_floder_img = 2131755519;
        public static final int imageview_floder_select = 2131755522;
        public static final int imageview_photo = 2131755529;
        public static final int imageview_video = 2131755541;
        public static final int listview_floder = 2131755502;
        public static final int mask = 2131755530;
        public static final int photo_gridview = 2131755545;
        public static final int photo_num = 2131755548;
        public static final int textview_floder_name = 2131755520;
        public static final int textview_photo_num = 2131755521;
        public static final int textview_video_num = 2131755629;
        public static final int video_gridview = 2131755550;
        public static final int video_num = 2131755551;
        public static final int wrap_layout = 2131755528;
    }

    public static final class layout {
        public static final int fload_list_layout_stub = 2130968698;
        public static final int item_camera_layout = 2130968707;
        public static final int item_floder_layout = 2130968711;
        public static final int item_photo_layout = 2130968714;
        public static final int item_video_layout = 2130968719;
        public static final int layout_photo_picker = 2130968722;
        public static final int layout_video_picker = 2130968723;
        public static final int photo_picker_main = 2130968746;
        public static final int tabbar_layout = 2130968764;
        public static final int video_floder_item = 2130968767;
        public static final int video_picker_main = 2130968768;
    }

    public static final class string {
        public static final int app_name = 2131296539;
        public static final int commit = 2131296571;
        public static final int commit_num = 2131296572;
        public static final int msg_no_camera = 2131296600;
        public static final int photos_num = 2131296610;
        public static final int videos_num = 2131296726;
    }
}
