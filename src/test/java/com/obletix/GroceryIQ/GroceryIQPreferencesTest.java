package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.productsearch.ItemProviderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

/**
 * The preference rules. These tests end the app before its network status service has connected
 * (the main looper is never run), so GroceryIQApp.onTerminate must not need the service.
 */
@RunWith(RobolectricTestRunner.class)
public class GroceryIQPreferencesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void screenDefaultsAgreeWithTheCodesDefaults() {
        mContext.getSharedPreferences("preferences_internal", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
        GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
        Map<ePreferenceId, Object> before = new EnumMap<ePreferenceId, Object>(ePreferenceId.class);
        for (ePreferenceId id : ePreferenceId.values()) {
            before.put(id, prefs.getPreference(id));
        }
        prefs.initialize();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).contains("SHOW_PRICING"));
        for (ePreferenceId id : ePreferenceId.values()) {
            assertEquals(id.name(), before.get(id), prefs.getPreference(id));
        }
        assertEquals(Boolean.TRUE, before.get(ePreferenceId.SHOW_TUTORIAL));
        assertEquals(Boolean.FALSE, before.get(ePreferenceId.STARTER_LIST_CREATED));
    }

    @Test
    public void valuesAreStoredAndReadAsTheirIdsType() {
        GroceryIQPreferences prefs = new GroceryIQPreferences(mContext);
        // EditListsActivity writes an int into a Long id; readers cast to Long.
        prefs.setPreference(ePreferenceId.LAST_SELECTED_LIST, -1);
        assertEquals(Long.valueOf(-1), prefs.getPreference(ePreferenceId.LAST_SELECTED_LIST));
        // The settings screen stores text; StartupActivity reads the interval as Long.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("UAT_POST_INTERVAL", "60").commit();
        assertEquals(Long.valueOf(60), prefs.getPreference(ePreferenceId.UAT_POST_INTERVAL));
        // DATABASE_LOCAL goes where the item provider reads it.
        prefs.setPreference(ePreferenceId.DATABASE_LOCAL, true);
        assertTrue(ItemProviderConfiguration.isDatabaseLocal(mContext));
    }
}
