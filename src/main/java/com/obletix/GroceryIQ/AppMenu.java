package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardAdminActivity;

/**
 * Main menu functionality of the GroceryIQ app. Handles the creation, manipulation and interaction
 * with the common app options menu.
 *
 */
public class AppMenu {

    /**
     * There is one shared instance. Each getApplicationMenu call replaces the stored activity, so
     * intents and dialogs always go to the most recent caller.
     */
    private static AppMenu sInstance = new AppMenu();
    private static WeakReference<Activity> sCurrentActivity;

    private AppMenu() {

    }

    public static AppMenu getApplicationMenu(Activity activity) {
        sCurrentActivity = new WeakReference<Activity>(activity);
        return sInstance;
    }

    // All the menu items in the application menu. Ensure proper ordinals are assigned.
    // Ensure any new additions are updated here as well.
    public enum eOptionId {
        MYACCOUNT(R.string.show_my_account, R.drawable.menu_button_myaccount, LoginActivity.class),
        SAVINGSCARDS(R.string.show_savings_cards, R.drawable.menu_button_savingscard, LoyaltyCardAdminActivity.class),
        LISTSHARING(R.string.show_sharing, R.drawable.ic_menu_allfriends, ListSharingActivity.class),
        STORELOCATOR(R.string.store_locator_menu_name, R.drawable.stores, StoreLocatorActivity.class),
        LICENSEAGREEMENT(R.string.show_license_agreement, android.R.drawable.ic_menu_help, LicenseAgreementActivity.class),
        /**
         * RATE_GIQ has no target, so getIntent would return null. onAppOptionsItemSelected handles
         * it before any intent is built.
         */
        RATE_GIQ(R.string.rate_giq, android.R.drawable.btn_star_big_off, null),
        PREFERENCES(R.string.preferences_caption, android.R.drawable.ic_menu_preferences, UserPreferencesActivity.class),
        ABOUT(R.string.show_about, android.R.drawable.ic_menu_info_details, AboutActivity.class),;

        int mTitle;
        private int mIcon;
        private Object mTarget;

        eOptionId(int title, int icon, Object target) {
            this.mTitle = title;
            this.mIcon = icon;
            this.mTarget = target;
        }

        private Intent getIntent() {

            // A Uri target opens with ACTION_VIEW and a Class target starts that activity. Any
            // other target yields null.
            if (this.mTarget instanceof Uri) {
                return new Intent(Intent.ACTION_VIEW, (Uri)mTarget);
            } else if (mTarget instanceof Class) {
                return new Intent(sCurrentActivity.get(), (Class)mTarget);
            }

            return null;
        }

        private int getMenuSequence() {
            return this.ordinal() + 1;
        }

        private static eOptionId getOptionFromMenuItem(MenuItem item) {
            eOptionId[] options = values();
            // Maps item ids 1..8 back to indexes 0..7. Any other id returns null, and the
            // selection is reported as unhandled.
            int idx = item.getItemId() - 1;
            if (idx < 0 || idx >= options.length) {
                return null;
            }

            return options[idx];
        }

        public static int getCount() {
            // Update this when new options are added.
            return ABOUT.ordinal();
        }
    }

    // Interfaces
    public boolean onCreateAppOptionsMenu(Menu menu) {
        MenuItem menuItem;

        for (eOptionId option : eOptionId.values()) {
            int menuPos = option.getMenuSequence();
            // All items share group 1, and each uses its sequence as both item id and order.
            menuItem = menu.add(1, menuPos, menuPos, option.mTitle);

            menuItem.setIcon(option.mIcon);
        }
        return true;
    }

    public boolean onPrepareAppOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onAppOptionsItemSelected(MenuItem item) {
        eOptionId option = eOptionId.getOptionFromMenuItem(item);
        if (option == null) {
            return false;
        }

        Activity currentActivity = sCurrentActivity.get();
        if (currentActivity == null) {
            return false;
        }

        // Being signed in means the key store holds a non-null user id.
        boolean userAuthenticated = GroceryIQApp.getKeyStore().getUserId() != null;
        boolean networkAvailable = ((GroceryIQApp)currentActivity.getApplication()).isNetworkAvailable();

        // Some items are either disabled w/o authentication or network availability. Do
        // appropriate actions when those aspects are not met.
        // At a high level, only My Account goes to the sign-in screen.
        if (option == eOptionId.RATE_GIQ) {
            // RATE_GIQ and PREFERENCES are checked before the network test, so they work offline.
            currentActivity.showDialog(109);
        } else if (option == eOptionId.PREFERENCES) {  // Never requires connection. Goes to local app screens.
            Intent intent = option.getIntent();
            currentActivity.startActivityForResult(intent, option.getMenuSequence());
        } else if (!networkAvailable) {
            // All other options require a network connection. Show proper error.
            currentActivity.showDialog(105);
        } else {
            if (option == eOptionId.LISTSHARING && !userAuthenticated) {
                // The user is not authenticated. Notify about list sharing requiring authentication
                currentActivity.showDialog(108);
                return true;
            } else if (option == eOptionId.SAVINGSCARDS && !userAuthenticated) {
                currentActivity.showDialog(107);
                return true;
            } else if (option == eOptionId.MYACCOUNT && userAuthenticated) {
                Intent intent = new Intent(currentActivity, AccountActivity.class);
                currentActivity.startActivity(intent);
                return true;
            }

            Intent intent = option.getIntent();
            if (intent != null) {
                currentActivity.startActivityForResult(intent, option.getMenuSequence());
            } else {
                // An option with no intent is reported as unhandled.
                return false;
            }
        }

        return true;
    }
}
