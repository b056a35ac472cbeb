package com.obletix.mobile.userdata;

/**
 * Resource ids.
 */
 public final class R {
    public static final class string {
        /**  
         * This is the application name in the xml resource file. 
         */ 
        public static final int app_name = 0x7f060026;
    };

    public static final class raw {
        public static final int userdata_create = 0x7f050007;

        public static final int userdata_upgrade_6_1101 = 0x7f05000c;

        public static final int userdata_upgrade_1101_1102 = 0x7f050008;

        public static final int userdata_upgrade_1102_1103 = 0x7f050009;

        public static final int userdata_upgrade_1103_1104 = 0x7f05000a;

        public static final int userdata_upgrade_1104_1105 = 0x7f05000b;
    };
}
