package com.obletix.mobile.tracking;

public final class R
{

	public static final class string
	{
		public static final int	networktimeout_cancel	= 2131099689;

		public static final int	networktimeout_message	= 2131099688;
		public static final int	networktimeout_wait		= 2131099690;
		public static final int	networktimeout_title	= 2131099687;
		public static final int	app_name				= 2131099686;
		public static final int	networktimeout_message2	= 2131099691;
	}
	
	public static final class id
	{
		public static final int	msg_network_interrupted_complete	= 2131361795;
		public static final int	msg_network_interrupted				= 2131361794;
		public static final int	msg_network_complete				= 2131361793;
		public static final int	msg_network_timout					= 2131361792;
		public static final int	msg_show_network_error				= 2131361796;
	}

}
