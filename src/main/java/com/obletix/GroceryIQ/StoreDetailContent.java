/*
 * A layout that shows one store's name, phone number, address and a savings-card button, and opens
 * the dialer, the loyalty card screens or a login prompt when tapped. The hosting activity drives
 * it: onFinishInflate binds the child views, initializeStoreDetails then fills them and stores the
 * activity and application, and onResume and onPause must follow because they use that store and
 * application. onResume decides the button mode and mStoreId, which onClick reads. A login prompt
 * built through onCreateDialog can lead to the login or register screens, and their results come
 * back through onActivityResult to open the add-card screen.
 */
package com.obletix.GroceryIQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCard;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardDetailActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardInsertActivity;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardStore;
import com.obletix.GroceryIQ.utils.DeviceInfo;
import com.obletix.mobile.tracking.UserActionTracking;

import java.util.ArrayList;

public class StoreDetailContent extends LinearLayout implements View.OnClickListener, DialogInterface.OnClickListener {
    
    private Store mStore = null; 
    private TextView mPhoneNumber;
    private TextView mStoreName;
    private TextView mSavingsCardNumber;
    private TextView mAddress = null;
    private Button mSavingsCard = null;
    private View mSavingsCardContainer;
    /**
     * Loyalty card store id set by onResume, from the user's card or from the supported store, and
     * passed as an extra to the card screens.
     */
    private String mStoreId;
    // modes of the savings card button
    private static final int CARD_LOGIN = 0;
    private static final int CARD_ADD = 1;
    private static final int CARD_MANAGE = 2;
    /**
     * Starts as CARD_LOGIN, which onClick has no branch for, so the card button does nothing until
     * onResume sets CARD_ADD or CARD_MANAGE.
     */
    private int mSavingsCardMode = CARD_LOGIN;
    private long mStartTime;
    private Dialog mLoginDialog = null;

    private Activity mActivity;
    private Application mApplication;

    private final static int DIALOG_LOGIN = 100;
    /**
     * Request codes reuse the dialog id, so register is 100 and login is 101; onActivityResult
     * treats both the same way.
     */
    private static final int REQ_CODE_REGISTER = DIALOG_LOGIN;
    private static final int REQ_CODE_LOGIN = DIALOG_LOGIN + 1;

    public StoreDetailContent(Context context) {
        super(context);
    }

    public StoreDetailContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills the views with the first store passed in the intent.
     */
    public void initializeStoreDetails(Intent intent, Activity activity, Application application) {
        mActivity = activity;
        mApplication = application;
        
        // Only the first store is used, and the intent must carry a non-empty list because mStore
        // is read without a check just below.
        ArrayList<Store> stores = intent.getParcelableArrayListExtra(Store.PARCEL_KEY);
        if (stores.size() > 0) {
            mStore = stores.get(0);
        }
        
        mStoreName.setText(mStore.Name.toUpperCase());
        boolean hasTelephonyFeature = DeviceInfo.hasTelephonyFeature(mApplication.getApplicationContext());
        if (TextUtils.isEmpty(mStore.Phone)) {
            mPhoneNumber.setVisibility(View.GONE);
        } else {
            mPhoneNumber.setText(mStore.Phone);
            // The click listener is attached only on devices with telephony, so elsewhere the
            // number is shown but tapping it does nothing.
            if (hasTelephonyFeature) {
                mPhoneNumber.setOnClickListener(this);
            }
        }
        
        // The listener is always set; what a tap does depends on the mode chosen later in
        // onResume.
        mSavingsCard.setOnClickListener(this);
        
        String addressString = getAddressString();
        if (TextUtils.isEmpty(addressString)) {
            mAddress.setVisibility(View.GONE);
        } else {
            mAddress.setText(getAddressString());
        }
    }

    public Store getStore() {
        return mStore;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPhoneNumber = (TextView) findViewById(R.id.phonenumber);
        mStoreName = (TextView) findViewById(R.id.store_name);
        mSavingsCard = (Button) findViewById(R.id.savingscard);
        mSavingsCardNumber = (TextView) findViewById(R.id.savings_card_number);
        mAddress = (TextView)findViewById(R.id.address);
        mSavingsCardContainer = findViewById(R.id.savings_card_container);
    }
    
    /**
     * Joins the address on one line and city, state and zip on the next, each space added only if
     * the builder is already non-empty. For example "1 Main St", "Springfield", "IL", "62701"
     * gives "1 Main St\nSpringfield IL 62701". Because the check looks at the whole builder, an
     * address and state with no city give "1 Main St\n IL". trim removes the trailing newline when
     * only the address is set.
     */
    protected String getAddressString() {
        StringBuilder addressStringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(mStore.Address)) {
            addressStringBuilder.append(mStore.Address);
            addressStringBuilder.append('\n');
        }
        
        if (!TextUtils.isEmpty(mStore.City)) {
            addressStringBuilder.append(mStore.City);
        }
        if (!TextUtils.isEmpty(mStore.State)) {
            if (addressStringBuilder.length() > 0) {
                addressStringBuilder.append(" ");
            }
            addressStringBuilder.append(mStore.State);
        }
        if (!TextUtils.isEmpty(mStore.Zip)) {
            if (addressStringBuilder.length() > 0) {
                addressStringBuilder.append(" ");
            }
            addressStringBuilder.append(mStore.Zip);
        }
        return addressStringBuilder.toString().trim();
    }

    /**
     * Reached from onClick when the user is already logged in, and from onActivityResult after a
     * successful login or registration.
     */
    private void showAddCard() {
        Intent addCardIntent = new Intent(mActivity, LoyaltyCardInsertActivity.class);
        addCardIntent.putExtra("LoyaltyCard_StoreId", mStoreId);
        mActivity.startActivity(addCardIntent);
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phonenumber:
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                String url = "tel:" + mStore.Phone;
                Intent callStore = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                mActivity.startActivity(callStore);
                break;
            case R.id.savingscard:
                if (mSavingsCardMode == CARD_ADD) {
                    // Logged in means the key store holds a non-null user id.
                    boolean loggedIn = (GroceryIQApp.getKeyStore().getUserId() != null);
                    if (loggedIn) {
                        showAddCard();
                    } else {
                        // The activity routes this id back to onCreateDialog here, which builds
                        // the login prompt.
                        mActivity.showDialog(DIALOG_LOGIN);
                    }
                } else if (mSavingsCardMode == CARD_MANAGE) {
                    Intent cardDetailIntent = new Intent(mActivity, LoyaltyCardDetailActivity.class);
                    cardDetailIntent.putExtra("LoyaltyCardStore_Id", mStoreId);
                    mActivity.startActivity(cardDetailIntent);
                }
                break;
        }
    }

    /**
     * Register and login are started for a result so onActivityResult can continue to the add-card
     * screen; the negative button needs no action because the alert dialog dismisses itself.
     */
    public void onClick(DialogInterface dialog, int buttonClicked) {
        switch (buttonClicked) {
            case Dialog.BUTTON_NEUTRAL:
                Intent registerIntent = new Intent(mActivity, RegisterUserActivity.class);
                mActivity.startActivityForResult(registerIntent, REQ_CODE_REGISTER);
                break;

                // TODO: pre-fill user login info?
            case Dialog.BUTTON_POSITIVE:
                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivityForResult(loginIntent, REQ_CODE_LOGIN);
                break;

                // already handled by Android. Leave this comment here just in case we need to add behaviors
                // later here.
            case Dialog.BUTTON_NEGATIVE:
                break;
        }

    }

    public void onPause() {
        UserActionTracking tracking = UserActionTracking.getInstance(mApplication.getApplicationContext());
        // Reports the time on screen, from the mStartTime set in onResume to now.
        tracking.trackEvent("ShowedView", tracking.getSessionId(), "StoreDetail", null, mStartTime,
                System.currentTimeMillis());
    }

    public void onResume() {
        mStartTime = System.currentTimeMillis();

        LoyaltyCardManager loyaltyCardMgr = ((GroceryIQApp) mApplication).getLoyaltyCardManager();

        // get the list of supported card stores
        loyaltyCardMgr.getLoyaltyCardStoreList();

        // A card the user has already added takes priority over the supported-store check. Both
        // lookups match on the store name.
        LoyaltyCard lc = loyaltyCardMgr.hasUserAddedCardForStore(mStore.Name);
        if (lc != null) {
            mSavingsCardContainer.setVisibility(VISIBLE);
            mSavingsCard.setText(R.string.manage_card);
            mSavingsCardMode = CARD_MANAGE;
            mStoreId = lc.getStoreId();
            mSavingsCardNumber.setVisibility(VISIBLE);
            // The card number is looked up again by the store id taken from the found card.
            mSavingsCardNumber.setText(getResources().getString(R.string.store_details_card_number, 
                    loyaltyCardMgr.getLoyaltyCardForStoreId(mStoreId).getLCNumber()));
        } else {
            LoyaltyCardStore lcs = loyaltyCardMgr.isStoreSupported(mStore.Name);
            if (lcs != null) {
                mSavingsCardContainer.setVisibility(VISIBLE);
                mSavingsCard.setText(R.string.add_card);
                mStoreId = lcs.getStoreId();
                mSavingsCardMode = CARD_ADD;
                mSavingsCardNumber.setVisibility(GONE);
            } else{
                // The store supports no card, so the whole card area is hidden and the mode is
                // left as it was.
                mSavingsCardContainer.setVisibility(GONE);
            }
        }
    }
    
    /**
     * Returns null for any id other than DIALOG_LOGIN, so the host activity can fall back to its
     * superclass.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOGIN:
                // This class listens to all three buttons through onClick(DialogInterface, int).
                mLoginDialog = new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.stores_need_account)
                .setPositiveButton(R.string.show_login, this)
                .setNeutralButton(R.string.show_register, this)
                .setNegativeButton(R.string.dialog_cancel, this)
                .create();
                dialog = mLoginDialog;
                break;
        }
        return dialog;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK continues; a cancelled login or registration leaves the screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == REQ_CODE_REGISTER) || (requestCode == REQ_CODE_LOGIN)) {
                showAddCard();
            }
        }
    }

    public ActionBarInfo getActionBarInfo() {
        return new ActionBarInfo(getResources().getString(R.string.store_details_title));
    }
}
