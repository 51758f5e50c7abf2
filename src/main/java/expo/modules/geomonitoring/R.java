package expo.modules.geomonitoring;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int geotrack_channel_name = 0x7f110085;
        public static int geotrack_error_action = 0x7f110086;
        public static int geotrack_error_background_required = 0x7f110087;
        public static int geotrack_error_change_device = 0x7f110088;
        public static int geotrack_error_location_unavailable = 0x7f110089;
        public static int geotrack_error_not_configured = 0x7f11008a;
        public static int geotrack_error_offline = 0x7f11008b;
        public static int geotrack_error_permission_revoked = 0x7f11008c;
        public static int geotrack_error_precise_location_removed = 0x7f11008d;
        public static int geotrack_error_precise_location_required = 0x7f11008e;
        public static int geotrack_error_provider_rejected = 0x7f11008f;
        public static int geotrack_error_queue_read_failed = 0x7f110090;
        public static int geotrack_error_restore_failed = 0x7f110091;
        public static int geotrack_error_save_settings = 0x7f110092;
        public static int geotrack_error_save_state = 0x7f110093;
        public static int geotrack_error_service_blocked = 0x7f110094;
        public static int geotrack_error_start_failed = 0x7f110095;
        public static int geotrack_error_storage_full = 0x7f110096;
        public static int geotrack_error_storage_unavailable = 0x7f110097;
        public static int geotrack_error_sync_failed = 0x7f110098;
        public static int geotrack_error_sync_rejected = 0x7f110099;
        public static int geotrack_notification_active = 0x7f11009a;
        public static int geotrack_notification_paused = 0x7f11009b;
        public static int geotrack_notification_preparing = 0x7f11009c;
        public static int geotrack_notification_ready = 0x7f11009d;
        public static int geotrack_notification_stop = 0x7f11009e;
        public static int geotrack_notification_title = 0x7f11009f;
    }
}
