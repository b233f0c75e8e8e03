package es.dradavel.onowifi;

/** Application-wide resources. */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int left_arrow = 0x7f020001;
        public static final int ono_authentication_failed_wifi_notification_icon = 0x7f020002;
        /** Icon for the offload to Wi-Fi notification.
      
         */
        public static final int ono_offload_wifi_notification_icon = 0x7f020003;
        public static final int right_arrow = 0x7f020004;
        public static final int zoom_in = 0x7f020005;
        public static final int zoom_out = 0x7f020006;
    }
    public static final class id {
        public static final int action_settings = 0x7f080001;
        public static final int webview_navweb = 0x7f080000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }
    public static final class menu {
        public static final int main = 0x7f070000;
    }
    public static final class string {
        public static final int action_settings = 0x7f050001;
        public static final int app_name = 0x7f050000;
        public static final int hello_world = 0x7f050002;
        /**

         Notifications
    
         */
        public static final int notification_S14_authentication_failed_text = 0x7f050006;
        public static final int notification_S14_authentication_failed_title = 0x7f050005;
        public static final int notification_offload_wifi_text = 0x7f050004;
        public static final int notification_offload_wifi_title = 0x7f050003;
    }
    public static final class style {
        /**

        Base application theme.
     
         */
        public static final int AppBaseTheme = 0x7f060000;
        /**

        Application theme.
     
         */
        public static final int AppTheme = 0x7f060001;
    }
}
