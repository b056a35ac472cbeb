/*
 * Provides the app's settings screen, built from preference XML resources, with an extra developer
 * set when the app is debuggable. Tapping the zip code row opens a zip entry dialog created
 * through the managed showDialog/onCreateDialog mechanism, keyed by the DIALOG_* ids. That
 * dialog's view is inflated once and kept in mZipCodeView, so the OK and Cancel handlers read and
 * hide the same text field the dialog shows. A valid zip is saved to the ZIP_LOCATION preference
 * and tracked, and an invalid one opens another dialog. The start, stop and resume callbacks
 * report the session and the visit to analytics.
 */
package com.obletix.GroceryIQ;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.tracking.UserActionTracking;

public class UserPreferencesActivity extends PreferenceActivity {

    public static final String TAG = "UserPreferences";

    /**
     * Ids given to showDialog and matched in onCreateDialog; each must stay distinct or one case
     * would shadow another.
     */
    public static final int DIALOG_LOCATION_CHANGED = 100;
    public static final int DIALOG_DEVICE_LOCATION_OFF = 101;
    public static final int DIALOG_INVALID_ZIPCODE = 102;
    public static final int DIALOG_RESTART_GIQ = 103;
    public static final int DIALOG_ENTER_ZIPCODE = 104;

    /**
     * Shared between getEditZIPCodeView, which fills it, and the zip dialog's buttons; the OK
     * handler casts it to TextView, so the layout's root must be one.
     */
    private View mZipCodeView;

    /**
     * The framework calls this the first time showDialog is used with an id and reuses the result
     * later; any id not matched here yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_LOCATION_CHANGED:
             dialog = new AlertDialog.Builder(UserPreferencesActivity.this)
                    .setMessage(R.string.location_settings_saved)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_continue,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                        /*nothing*/
                                    }
                                })
                    .create();
            break;
        // Offers either a plain dismissal or a jump to the zip entry dialog, so the user can set a
        // location by hand.
        case DIALOG_DEVICE_LOCATION_OFF:
             dialog = new AlertDialog.Builder(UserPreferencesActivity.this)
                    .setMessage(R.string.location_use_device_location_turned_off)
                    .setNeutralButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       /*nothing*/
                                    }
                                })
                    .setPositiveButton(R.string.pref_enter_zipcde,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Chains straight into the zip dialog, which runs through the
                                    // DIALOG_ENTER_ZIPCODE case below.
                                    showDialog(DIALOG_ENTER_ZIPCODE);
                                }
                            })
                    .create();
            break;
        case DIALOG_INVALID_ZIPCODE:
            dialog = new AlertDialog.Builder(UserPreferencesActivity.this)
                    .setMessage(R.string.invalid_zipcode)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_continue,
                            new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {/*nothing*/}
                            })
                    .create();
            break;
        // Not cancellable, so the only way out is the button, which ends the process with
        // System.exit(0).
        case DIALOG_RESTART_GIQ:
            dialog = new AlertDialog.Builder(UserPreferencesActivity.this)
                    .setMessage(R.string.restart_application)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_continue,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(0);
                                }
                            })
                    .create();
            break;
        case DIALOG_ENTER_ZIPCODE:
            // Uses the cached view from getEditZIPCodeView, so the text typed here is the text the
            // OK handler reads.
            dialog = new AlertDialog.Builder(UserPreferencesActivity.this)
                    .setTitle(R.string.zipcode)
                    .setView(getEditZIPCodeView())
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mZipCodeView != null) {
                                        // Hides the soft keyboard on cancel, since the dialog
                                        // closing does not do it here.
                                        GroceryIQUtils.hideKeyboard(mZipCodeView);
                                    }
                                }
                            })
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Guards the cast below; without a view there is no text to
                                    // read, so nothing is saved.
                                    if (mZipCodeView == null) {
                                        Log.w(TAG, "Enter Zipcode dialog encountered a "
                                                + "null zipcode view");
                                        return;
                                    }
                                    String text = ((TextView) mZipCodeView).getText().toString();
                                    // Trimming makes input such as " 12345 " reach validation as
                                    // "12345".
                                    text = text.trim();
                                    if (GroceryIQUtils.isValidZipcode(text) == true) {
                                        GroceryIQPreferences prefs = GroceryIQApp.getPreferences();
                                        // Saves the zip, then logs a tracking event that pairs the
                                        // literal "OFF" with the entered zip.
                                        prefs.setPreference(GroceryIQPreferences.ePreferenceId.ZIP_LOCATION, text);
                                        UserActionTracking.getInstance(getBaseContext())
                                                .trackEvent(
                                                    "LocationSettingsChanged",
                                                    "OFF",
                                                    text);
                                    } else {
                                        // Nothing is saved on this path; the user only sees the
                                        // invalid-zip message.
                                        showDialog(DIALOG_INVALID_ZIPCODE);
                                    }
                                    // Runs after both branches, so the keyboard is hidden whether
                                    // or not the zip was accepted.
                                    GroceryIQUtils.hideKeyboard(mZipCodeView);
                                }
                            })
                    .create();
            break;

        }

        return dialog;
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);

        // The up arrow is enabled only when an action bar exists; onOptionsItemSelected handles
        // that button under the same check.
        if (ActionBarUtils.isActionBarSupported()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.preferences_caption);
            }
        }


        // If debuggable add the debug preferences
        ApplicationInfo info = getApplicationInfo();
        // Bitmask test on the application flags; the developer resource is added first, so its
        // entries come before the regular ones.
        if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            addPreferencesFromResource(R.xml.preferences_devqa);
        }
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // The zip code row has no editor of its own; it opens the zip code entry dialog.
        if (GroceryIQPreferences.ePreferenceId.ZIP_LOCATION.name().equals(preference.getKey())) {
            showDialog(DIALOG_ENTER_ZIPCODE);
            // Returning true consumes the click, so the default preference handling is skipped for
            // this row.
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with sessionStop in onStop, so each visible period of this screen is one
        // analytics session.
        AnalyticsManager.getInstance().sessionStart(); // session start
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance().sessionStop(); // session stop
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so one session can record several visits.
        AnalyticsManager.getInstance().recordEvent("sett.Visit.config"); // settings
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button closes this screen with finish rather than starting a parent activity.
        if (ActionBarUtils.isActionBarSupported()
                && (item.getItemId() == android.R.id.home)) {
            finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public View getEditZIPCodeView() {
        // Inflated lazily with no parent and reused afterwards, so text typed earlier can still be
        // there when the dialog reopens.
        if (mZipCodeView == null) {
            mZipCodeView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.user_preferences_activity_edit_zip_code, null);
        }
        return mZipCodeView;
    }
}
