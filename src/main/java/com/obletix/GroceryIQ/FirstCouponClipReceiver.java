/*
 * On the broadcast action "com.obletix.mobile.action_first_clip", starts FirstClipDialogActivity;
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context isn't an activity. Other actions
 * are ignored.
 */
package com.obletix.GroceryIQ;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FirstCouponClipReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals("com.obletix.mobile.action_first_clip")) {
			Intent firstCouponClipActivity = new Intent(context, FirstClipDialogActivity.class);
			firstCouponClipActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(firstCouponClipActivity);
		}
	}
	
}
