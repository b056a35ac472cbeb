/*
 * Lets the user add a loyalty card for the store whose id arrives in the intent. A card number
 * field is always shown, and a PIN field only for the store id in MEIJER_STORE_ID. A text watcher
 * enables the add button once the required fields are non-empty. Adding first checks the card
 * number against numbers already in use. Otherwise a network thread sends the number, joined with
 * the PIN by '|', to the loyalty card manager, with this activity's handler for replies. When the
 * added message arrives, the handler treats the card as accepted only if the manager's card list
 * now holds a card for this store. It then either finishes with RESULT_OK or shows an error dialog
 * whose OK clears the fields.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseNetworkActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.tracking.UserActionTracking;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class LoyaltyCardInsertActivity extends ActionBarBaseNetworkActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, TextWatcher, DialogInterface.OnClickListener
{
    /**
     * Dialog id shown when the manager reports that the entered card number is already in use.
     */
    private static final int DIALOG_CARD_NUMBER_USED = 104;
    /** Dialog identifier number for showing the invalid entry dialog. */
    private static final int DIALOG_INVALID_NUMBER = 100;

    /** Dialog identifier number for showing the network error dialog. */
    private static final int DIALOG_NETWORK_ERROR = 103;

    /** Key to store id contained in the intent extras data, indicating which store is being activated. */
    public static final String LOYALTYCARD_STOREID = "LoyaltyCard_StoreId";

    /**key for the store id for meijer */
    protected static final String MEIJER_STORE_ID = "133533";

    /**
     * Application-wide manager; the static handler reaches it through this field on the activity.
     */
    private LoyaltyCardManager mLoyaltyCardMgr;

    /** The store ID for the loyalty card admin store UI presently active. */
    private String mStoreId;

    private EditText mCardNumber;
    private EditText mPinNumber;

    /** Handler to receive asynchronous notifications of progress from the loyalty card manager. */
    private LoyaltyCardInsertHandler mLoyaltyCardInsertHandler;

    private TextView mStoreName;

    private Button mAddButton;

    @Override
    public int getProgressDialogMessage()
    {
        return R.string.loyaltycard_adding_msg;
    }

    @Override
    public String getLogTag()
    {
        return getClass().getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loyalty_card_insert_activity);

        mLoyaltyCardMgr = ((GroceryIQApp)getApplication()).getLoyaltyCardManager();
        // Must not be null, since requiresPin calls equals on it.
        mStoreId = getIntent().getStringExtra(LOYALTYCARD_STOREID);

        mStoreName = (TextView) findViewById(R.id.loyaltycard_storename_field);
        mStoreName.setText(mLoyaltyCardMgr.getLoyaltyCardStoreById(mStoreId).getStoreName());

        mPinNumber = (EditText) findViewById(R.id.loyaltycard_pin_field);
        // Without a PIN, the PIN field gets no listeners and is hidden, so the text watcher then
        // sees only the card field.
        if (requiresPin())
        {
            mPinNumber.setOnEditorActionListener(this);
            mPinNumber.addTextChangedListener(this);
        }
        else
        {
            mPinNumber.setVisibility(View.GONE);
        }

        mCardNumber = (EditText) findViewById(R.id.loyaltycard_number_field);
        mCardNumber.setOnEditorActionListener(this);
        mCardNumber.addTextChangedListener(this);
        if (requiresPin())
        {
            // With a PIN, the keyboard offers Next on the card field, which onEditorAction turns
            // into a focus move to the PIN field.
            mCardNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        mAddButton = (Button) findViewById(R.id.add_button);
        mAddButton.setOnClickListener(this);
        mAddButton.setEnabled(false);

        mLoyaltyCardInsertHandler = new LoyaltyCardInsertHandler(this);

        setActivityHandler(mLoyaltyCardInsertHandler);
    }

    protected boolean requiresPin()
    {
        // The PIN rule is decided only by exact string equality of the store id.
        return mStoreId.equals(MEIJER_STORE_ID);
    }

    protected String getEnteredLoyaltyCardNumber()
    {
        // Example: card " 1234 " and PIN " 99" give "1234|99"; a store without a PIN gives "1234".
        StringBuilder cardNumber = new StringBuilder(mCardNumber.getText().toString().trim());
        if (requiresPin())
        {
            cardNumber.append('|').append(mPinNumber.getText().toString().trim());
        }
        return cardNumber.toString();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        GroceryIQUtils.hideKeyboard(this);
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handledAction = true;
        // Next from the card field moves focus to the PIN field. Done from either field hides the
        // keyboard if the card is empty, or else takes the same path as tapping add. Any other
        // action returns false so the default handling runs.
        if ((EditorInfo.IME_ACTION_NEXT == actionId) && (v.equals(mCardNumber)))
        {
            mPinNumber.requestFocus();
        }
        else
        {
            if (EditorInfo.IME_ACTION_DONE == actionId)
            {
                // An empty card field just hides the keyboard, with or without a PIN. If just the
                // PIN is empty, addLoyaltyCard shows the PIN-required toast instead.
                if (mCardNumber.getText().length() == 0)
                {
                    // If input is empty, just hide keyboard
                    GroceryIQUtils.hideKeyboard(this);
                }
                else
                {
                    // If input not empty, try to add
                    onClick(mAddButton);
                }
            }
            else
            {
                handledAction = false;
            }
        }

        return handledAction;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // With a PIN, both fields are checked whichever one changed; without a PIN, s can only be
        // the card field, the one field being watched.
        boolean canEnableButton = false;
        if (requiresPin())
        {
            if ((mCardNumber.getText().length() > 0) && (mPinNumber.getText().length() > 0))
            {
                canEnableButton = true;
            }
        }
        else
        {
            if (s.length() > 0)
            {
                canEnableButton = true;
            }
        }
        mAddButton.setEnabled(canEnableButton);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.add_button:
            // This check runs locally on the raw card field text before any network call; on a
            // match, the dialog is shown and nothing is sent.
            if(mLoyaltyCardMgr.isCardNumberUsed(mCardNumber.getText().toString()))
            {
                showDialog(DIALOG_CARD_NUMBER_USED);
            }
            else
            {
                addLoyaltyCard();
            }
            break;
        }
    }

    /**
     * Determine whether the required inputs are empty.
     * 
     * @return true iff the required inputs for a valid card are empty
     */
    protected boolean isInputEmpty()
    {
        boolean inputEmpty = true;
        // True only when every required field is empty; for example, an empty card with PIN "5"
        // gives false.
        inputEmpty = (mCardNumber.getText().length() == 0);
        if (requiresPin())
        {
            inputEmpty &= (mPinNumber.getText().length() == 0);
        }

        return inputEmpty;
    }

    /**
     * Determine whether the required inputs are valid for adding a loyalty card.
     * 
     * @return true iff the required inputs are valid.
     */
    protected boolean isInputValid()
    {
        boolean inputValid = false;
        // True only when every required field has text; for example, card "1234" with an empty PIN
        // gives false.
        inputValid = (mCardNumber.getText().length() > 0);
        if (requiresPin())
        {
            inputValid &= (mPinNumber.getText().length() > 0);
        }

        return inputValid;
    }

    private void addLoyaltyCard()
    {
        // Done from a field can get here with an empty PIN, because onEditorAction checks only the
        // card field; a toast is shown instead of starting the thread.
        if (requiresPin() && mPinNumber.getText().length() == 0)
        {
            Toast.makeText(this, R.string.loyaltycard_pin_required, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The keyboard is hidden before the network thread starts.
            GroceryIQUtils.hideKeyboard(this);
            new LoyaltyCardInsertThread().start();
        }
    }

    public void onLoyaltyCardAdded()
    {
        // Success is judged by whether the manager's list now has a card for this store id, not by
        // any reply value; a null list counts as not accepted.
        ArrayList<LoyaltyCard> cardList = mLoyaltyCardMgr.getLoyaltyCardList();

        // the cardList must contain the card for this storeId if the card was added
        if (cardList != null)
        {
            for (LoyaltyCard card : cardList)
            {
                if (card.getStoreId().equals(mStoreId))
                {
                    // the loyalty card exists in the list!!
                    setResult(RESULT_OK);
                    finish();
                    
                    return;
                }
            }
        }

        // no card for this store, so the entered number was not accepted
        showDialog(DIALOG_INVALID_NUMBER);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog errorDialog = null;

        switch (id)
        {
        case DIALOG_INVALID_NUMBER:
            // Both the invalid-number and used-number dialogs use this activity as the OK
            // listener, so OK clears the entry fields.
            errorDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.loyaltycard_error_title).setMessage(R.string.loyaltycard_error_msg)
            .setPositiveButton(R.string.ok, this).create();
            break;
        case DIALOG_CARD_NUMBER_USED:
            errorDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.card_used).setMessage(R.string.card_used_msg)
            .setPositiveButton(R.string.ok, this).create();
            break;
        case DIALOG_NETWORK_ERROR:
            // Not cancelable, so OK is the only way out, and it closes the activity.
            errorDialog = new AlertDialog.Builder(this).setMessage(R.string.coupons_err_network_msg3)
            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    finish();
                }
            }).create();
            break;
        default:
            errorDialog = super.onCreateDialog(id);
            break;
        }

        return errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
            // set entry fields empty and shift focus to card number edit field
            mCardNumber.setText("");
            if (requiresPin())
            {
                mPinNumber.setText("");
                // Focus returns to the card field only when a PIN is used; otherwise the card
                // field is the only visible input.
                mCardNumber.requestFocus();
            }
            mAddButton.setEnabled(false);
            break;
        }

    }

    private class LoyaltyCardInsertThread extends NetworkActivityHelper.NetworkThread
    {
        private LoyaltyCardInsertThread()
        {
            // Qualified superclass call that binds this inner NetworkThread to the activity's
            // mNetworkHelper instance.
            LoyaltyCardInsertActivity.this.mNetworkHelper.super();
        }

        @Override
        public void runNetworkOperation()
        {
            // Sends the trimmed number, with the PIN suffix if one is required, along with the key
            // store's user id; replies come through the handler.
            mLoyaltyCardMgr.addLoyaltyCard(mStoreId, getEnteredLoyaltyCardNumber(), mLoyaltyCardInsertHandler, GroceryIQApp.getKeyStore()
                    .getUserId());
        }
    }

    @Override
    public ActionBarInfo getActionBarInfo()
    {
        ActionBarInfo info = new ActionBarInfo(mStoreName.getText().toString());
        info.activityHeader = R.id.loyaltycard_storename_field;
        return info;
    }

    /**
     * Static with a weak reference, so pending messages do not keep a closed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class LoyaltyCardInsertHandler extends Handler
    {
        private WeakReference<LoyaltyCardInsertActivity> mLoyaltyCardInsertActivityWeakRef;

        public LoyaltyCardInsertHandler(LoyaltyCardInsertActivity loyaltyCardInsertActivity)
        {
            mLoyaltyCardInsertActivityWeakRef = new WeakReference<LoyaltyCardInsertActivity>(loyaltyCardInsertActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LoyaltyCardInsertActivity loyaltyCardInsertActivity = mLoyaltyCardInsertActivityWeakRef.get();

            if (null != loyaltyCardInsertActivity)
            {
                switch (msg.what)
                {
                case R.id.msg_show_network_error:
                    // Skips the dialog if the activity is already closing.
                    if (!loyaltyCardInsertActivity.isFinishing())
                    {
                        loyaltyCardInsertActivity.showDialog(DIALOG_NETWORK_ERROR);
                    }
                    break;
                case R.id.msg_added_loyalty_card:
                    GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
                    UserActionTracking usrTracking = UserActionTracking.getInstance(loyaltyCardInsertActivity);
                    // Same rule as onLoyaltyCardAdded: the added message counts as valid only if a
                    // card for this store id now appears in the manager's list.
                    ArrayList<LoyaltyCard> cardList = loyaltyCardInsertActivity.mLoyaltyCardMgr.getLoyaltyCardList();
                    // the cardList must contain the card for this storeId if the card was added
                    boolean cardNumberValid = false;
                    if (cardList != null)
                    {
                        for (LoyaltyCard card : cardList)
                        {
                            if (card.getStoreId().equals(loyaltyCardInsertActivity.mStoreId))
                            {
                                cardNumberValid = true;
                                break;
                            }
                        }
                    }
                    // Both outcomes record a tracking event with the user id and store name. A
                    // valid card closes the screen with RESULT_OK; an invalid one keeps it open
                    // behind the error dialog.
                    if (cardNumberValid)
                    {
                        // track that a card has been added
                        usrTracking.trackEvent("SavingsCardAdded", new String(keyStore.getUserId()),
                                loyaltyCardInsertActivity.mStoreName.getText().toString());
                        loyaltyCardInsertActivity.setResult(RESULT_OK);
                        loyaltyCardInsertActivity.finish();
                    }
                    else
                    {
                        usrTracking.trackEvent("SavingsCardInvalidCardNumber", new String(keyStore.getUserId()),
                                loyaltyCardInsertActivity.mStoreName.getText().toString());
                        loyaltyCardInsertActivity.showDialog(DIALOG_INVALID_NUMBER);
                    }

                    break;
                default:
                    break;
                }
            }
        }
    }
}
