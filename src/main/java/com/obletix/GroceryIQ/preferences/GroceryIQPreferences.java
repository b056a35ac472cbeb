package com.obletix.GroceryIQ.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.tracking.TrackingNetworkCall;

/**
 * The app's settings. Each ePreferenceId is stored under its own name, with the type and default
 * of its default value. DATABASE_LOCAL and SYNC_LAST_SUCCESSFUL_DATE live in the file
 * "preferences_internal", where ItemProviderConfiguration and SyncUtils read them directly; all
 * others live in the default SharedPreferences, which the preference screens edit.
 */
public class GroceryIQPreferences {

    private static final String INTERNAL_PREF_FILENAME = "preferences_internal";

    public enum ePreferenceId {
        ASKED_TO_USE_LOCATION(Boolean.FALSE),
        // Dev-server overrides default to the built-in endpoints.
        CLIP_URL(NetworkHandler.CLIP_URL),
        CLIP_CONTEXT(NetworkHandler.CLIP_CONTEXT),
        COUPONWEB_URL(NetworkHandler.COUPONWEB_URL),
        COUPONWEB_CONTEXT(NetworkHandler.COUPONWEB_CONTEXT),
        COUPONS_LOADING_DATE(0L),
        DATABASE_LOCAL(Boolean.FALSE, true),
        FIRST_COUPON_CLIP(Boolean.TRUE),
        LAST_APP_VERSION_CODE(0),
        // 0 is the "All Items" list.
        LAST_SELECTED_LIST(0L),
        LAST_SELECTED_FAVORTIES_LIST(0L),
        LAST_SELECTED_HISTORY_LIST(0L),
        SHOW_PRICING(Boolean.TRUE),
        SHOW_TUTORIAL(Boolean.TRUE),
        STARTER_LIST_CREATED(Boolean.FALSE),
        SYNC_LAST_SUCCESSFUL_DATE(0L, true),
        // Seconds, as the list preference stores it.
        SYNC_POLLING_INTERVAL("300"),
        // Written as an int by ListSyncService under the same key.
        SYNC_POLLING_MODE(ListSyncService.SYNC_MODE_OFF),
        // Seconds.
        UAT_POST_INTERVAL(TrackingNetworkCall.UAT_POST_INTERVAL),
        UAT_POST_TIME(0L),
        UA_AUTHORITY(TrackingNetworkCall.UA_AUTHORITY),
        UA_PATH(TrackingNetworkCall.UA_PATH),
        USE_DEVICE_LOCATION(Boolean.FALSE),
        USE_DEV_SERVERS(Boolean.FALSE),
        // Empty selects the production PID.
        USE_PID(""),
        WEIGHT_UNIT("lb."),
        ZIP_LOCATION("");

        private final Object mDefault;
        private final boolean mInternal;

        ePreferenceId(Object defaultValue) {
            this(defaultValue, false);
        }

        ePreferenceId(Object defaultValue, boolean internal) {
            mDefault = defaultValue;
            mInternal = internal;
        }
    }

    private final Context mContext;

    public GroceryIQPreferences(Context context) {
        mContext = context;
    }

    /**
     * Stores the defaults of the preference screens for every key that holds no value yet. Read
     * again on each call, as the flag of setDefaultValues would let only the first screen in.
     */
    public void initialize() {
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences, true);
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences_devqa, true);
    }

    /**
     * Returns the stored value converted to the id's type (list and text preferences store
     * Strings), or the id's default when none is stored.
     */
    public Object getPreference(ePreferenceId id) {
        Object value = getSharedPreferences(id).getAll().get(id.name());
        return value == null ? id.mDefault : convert(id, value);
    }

    /**
     * Stores the value as the id's type, e.g. an Integer given for a Long id is stored as a long.
     */
    public void setPreference(ePreferenceId id, Object value) {
        Object typed = convert(id, value);
        SharedPreferences.Editor editor = getSharedPreferences(id).edit();
        if (typed instanceof Boolean) {
            editor.putBoolean(id.name(), (Boolean) typed);
        } else if (typed instanceof Integer) {
            editor.putInt(id.name(), (Integer) typed);
        } else if (typed instanceof Long) {
            editor.putLong(id.name(), (Long) typed);
        } else {
            editor.putString(id.name(), (String) typed);
        }
        editor.commit();
    }

    private SharedPreferences getSharedPreferences(ePreferenceId id) {
        return id.mInternal
                ? mContext.getSharedPreferences(INTERNAL_PREF_FILENAME, Context.MODE_PRIVATE)
                : PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private static Object convert(ePreferenceId id, Object value) {
        Class<?> type = id.mDefault.getClass();
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(value.toString().trim());
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
