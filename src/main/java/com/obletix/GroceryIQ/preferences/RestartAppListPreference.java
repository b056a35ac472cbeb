package com.obletix.GroceryIQ.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obletix.GroceryIQ.UserPreferencesActivity;

/**
 * Every change to this list asks the hosting activity to show its restart dialog. The context must be an
 * Activity, or the cast in onPreferenceChange fails.
 */
public class RestartAppListPreference extends ListPreference implements
		Preference.OnPreferenceChangeListener 
{
	Context mContext = null;
	
	public RestartAppListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		// dialog id handled by the hosting activity
		((Activity)mContext).showDialog(UserPreferencesActivity.DIALOG_RESTART_GIQ);
		
		// Returning true lets the new value be stored.
		return true;
	}
}
