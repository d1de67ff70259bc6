package com.aliyun.alink.linksdk;

public final class R {
    public static final class raw {
        public static final int version = 0x7f080001;
    }
    public static final class string {
        public static final int app_name = 0x7f09011b;
    }
}
