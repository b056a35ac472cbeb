package com.obletix.mobile.couponing;

public final class R {
	public final static class raw {
		public final static int offersdata_create = 0x7f050005;
		public final static int offersdata_upgrade_1_to_2 = 0x7f050006;
	}
    
	public final static class string {
		public final static int app_name = 0x7f060026;
		public final static int networktimeout_title = 0x7f060027;
		public final static int networktimeout_message = 0x7f060028;
		public final static int networktimeout_cancel = 0x7f060029;
		public final static int networktimeout_wait = 0x7f06002a;
		public final static int networktimeout_message2 = 0x7f06002b;
    }
	public static final class id {
		public static final int msg_network_timout = 0x7f0a0000;
		
		public static final int msg_network_complete = 0x7f0a0001;
		
		public static final int msg_network_interrupted = 0x7f0a0002;
		
		public static final int msg_network_interrupted_complete = 0x7f0a0003;
		
		public static final int msg_show_network_error = 0x7f0a0004;

	}

}
