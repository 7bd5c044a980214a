package cn.valnetia.liveness;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int bg_tips = 0x7f07006e;
        public static final int bg_tips_no = 0x7f07006f;

        private drawable() {}
    }

    public static final class id {
        public static final int detect_bottom_tips = 0x7f0800ac;
        public static final int detect_close = 0x7f0800ad;
        public static final int detect_face_round = 0x7f0800ae;
        public static final int detect_result_image_layout = 0x7f0800af;
        public static final int detect_root_layout = 0x7f0800b0;
        public static final int detect_sound = 0x7f0800b1;
        public static final int detect_success_image = 0x7f0800b2;
        public static final int detect_surface_layout = 0x7f0800b3;
        public static final int detect_surface_overlay = 0x7f0800b4;
        public static final int detect_surface_overlay_image = 0x7f0800b5;
        public static final int detect_surface_overlay_layout = 0x7f0800b6;
        public static final int detect_surface_view = 0x7f0800b7;
        public static final int detect_tips = 0x7f0800b8;
        public static final int detect_top_tips = 0x7f0800b9;
        public static final int liveness_bottom_tips = 0x7f080175;
        public static final int liveness_close = 0x7f080176;
        public static final int liveness_face_round = 0x7f080177;
        public static final int liveness_result_image_layout = 0x7f080178;
        public static final int liveness_root_layout = 0x7f080179;
        public static final int liveness_sound = 0x7f08017a;
        public static final int liveness_success_image = 0x7f08017b;
        public static final int liveness_surface_layout = 0x7f08017c;
        public static final int liveness_surface_overlay = 0x7f08017d;
        public static final int liveness_surface_overlay_image = 0x7f08017e;
        public static final int liveness_surface_overlay_layout = 0x7f08017f;
        public static final int liveness_surface_view = 0x7f080180;
        public static final int liveness_tips = 0x7f080181;
        public static final int liveness_top_tips = 0x7f080182;

        private id() {}
    }

    public static final class layout {
        public static final int activity_face_detect = 0x7f0b0023;
        public static final int activity_face_detect_v3100 = 0x7f0b0024;
        public static final int activity_face_liveness = 0x7f0b0025;
        public static final int activity_face_liveness_v3100 = 0x7f0b0026;

        private layout() {}
    }

    public static final class mipmap {
        public static final int bg_face_round = 0x7f0d0000;
        public static final int ic_close = 0x7f0d0012;
        public static final int ic_close_ext = 0x7f0d0013;
        public static final int ic_disable_sound = 0x7f0d0014;
        public static final int ic_disable_sound_ext = 0x7f0d0015;
        public static final int ic_enable_sound = 0x7f0d0016;
        public static final int ic_enable_sound_ext = 0x7f0d0017;
        public static final int ic_success = 0x7f0d0019;
        public static final int ic_success_new = 0x7f0d001a;
        public static final int ic_warning = 0x7f0d001b;
        public static final int ic_warning_new = 0x7f0d001c;

        private mipmap() {}
    }

    public static final class raw {
        public static final int detect_face_in = 0x7f0f0001;
        public static final int face_good = 0x7f0f0002;
        public static final int liveness_eye = 0x7f0f0003;
        public static final int liveness_head_down = 0x7f0f0004;
        public static final int liveness_head_left = 0x7f0f0005;
        public static final int liveness_head_left_right = 0x7f0f0006;
        public static final int liveness_head_right = 0x7f0f0007;
        public static final int liveness_head_up = 0x7f0f0008;
        public static final int liveness_mouth = 0x7f0f0009;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f10002b;
        public static final int detect_face_in = 0x7f100052;
        public static final int detect_head_down = 0x7f100053;
        public static final int detect_head_left = 0x7f100054;
        public static final int detect_head_right = 0x7f100055;
        public static final int detect_head_up = 0x7f100056;
        public static final int detect_keep = 0x7f100057;
        public static final int detect_low_light = 0x7f100058;
        public static final int detect_no_face = 0x7f100059;
        public static final int detect_occ_face = 0x7f10005a;
        public static final int detect_standard = 0x7f10005b;
        public static final int detect_timeout = 0x7f10005c;
        public static final int detect_zoom_in = 0x7f10005d;
        public static final int detect_zoom_out = 0x7f10005e;
        public static final int liveness_eye = 0x7f1000af;
        public static final int liveness_eye_left = 0x7f1000b0;
        public static final int liveness_eye_right = 0x7f1000b1;
        public static final int liveness_good = 0x7f1000b2;
        public static final int liveness_head_down = 0x7f1000b3;
        public static final int liveness_head_left = 0x7f1000b4;
        public static final int liveness_head_left_right = 0x7f1000b5;
        public static final int liveness_head_right = 0x7f1000b6;
        public static final int liveness_head_up = 0x7f1000b7;
        public static final int liveness_mouth = 0x7f1000b8;

        private string() {}
    }
}
