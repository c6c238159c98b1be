package jp.co.evsato.dotrangerlivewall;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_01=0x7f020000;
        public static final int bg_02=0x7f020001;
        public static final int bg_03=0x7f020002;
        public static final int bg_04=0x7f020003;
        public static final int fade=0x7f020004;
        public static final int fighter=0x7f020005;
        public static final int hunter=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int priest=0x7f020008;
        public static final int title=0x7f020009;
        public static final int wallpaper=0x7f02000a;
        public static final int wizard=0x7f02000b;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
    }
}
