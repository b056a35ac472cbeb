/*
 * A checkbox preference that listens to its own changes. Each toggle shows the location-changed
 * dialog on the hosting activity and records tracking events about the switch.
 */
package com.obletix.GroceryIQ.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obletix.GroceryIQ.UserPreferencesActivity;
import com.obletix.mobile.tracking.UserActionTracking;

/* *
 * Overrides the CheckBoxPreference for the use of support classes and methods 
 * 
 * */
public class GrocerIQCheckBoxLocationPreference extends CheckBoxPreference implements Preference.OnPreferenceChangeListener {
	Context mContext = null;
	/**
	 * The context is kept for the listener, which casts it to Activity, so this preference must be
	 * inflated within an Activity.
	 */
	public GrocerIQCheckBoxLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mContext = context;
		this.setOnPreferenceChangeListener(this);
	}
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		((Activity)mContext).showDialog(UserPreferencesActivity.DIALOG_LOCATION_CHANGED);
		UserActionTracking uatInstance = UserActionTracking.getInstance(mContext);		
		// isChecked() still holds the value from before the change
		uatInstance.trackEvent("DeviceLocationSwitchChanged", this.isChecked() ? "OFF" : "ON" );
		// Turning the switch on (old value unchecked) also logs LocationSettingsChanged ON, while
		// turning it off logs only the switch event.
		if ( !this.isChecked() ) {
			uatInstance.trackEvent("LocationSettingsChanged", "ON");
		}
		// Returning true accepts every toggle, so the new state is always persisted.
		return true;
	}
}
