/*
 * Keeps the app's loyalty-card data in memory and talks to the web service about it. Two shared
 * collections hold the state: supported stores keyed by store id, and the user's cards. The load,
 * add and remove methods each build a request and response pair and send it through
 * NetworkHandler. If the send succeeds, the response goes to the caller's Handler as the message
 * object; if it fails, an empty network-error message is posted instead. The lookup methods only
 * read the two collections, so their answers depend on what the loads and commits have put there
 * first.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.webservices.DeleteUserLoyaltyCardInfoMessage;
import com.obletix.GroceryIQ.webservices.GetSupportedStoresMessage;
import com.obletix.GroceryIQ.webservices.GetUserLoyaltyCardInfoMessage;
import com.obletix.GroceryIQ.webservices.UpdateUserLoyaltyCardInfoMessage;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.util.AppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Manages access to Loyalty Cards, and Loyalty Card Stores
 *
 */
public class LoyaltyCardManager {

    /**
     * Log tag for the store-name trace in isStoreSupported.
     */
    private static String TAG = LoyaltyCardManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LoyaltyCardManager s_theInstance = new LoyaltyCardManager();

    /**
     * One entry per store id; committing a second store with the same id replaces the first.
     */
    private HashMap<String, LoyaltyCardStore> mStoreListById = new HashMap<String, LoyaltyCardStore>();
    /**
     * Insertion-ordered list of the user's cards; createLoyaltyCard appends to it and
     * clearLoyaltyCards empties it.
     */
    private ArrayList<LoyaltyCard> mCardList = new ArrayList<LoyaltyCard>();

    private LoyaltyCardManager() {
    }

    public static LoyaltyCardManager getInstance() {
        return s_theInstance;
    }

    /**
     * The new store is not registered until it is passed to commitStore.
     */
    public LoyaltyCardStore createLoyaltyCardStore() {
        return new LoyaltyCardStore();
    }

    public void commitStore(LoyaltyCardStore store) {

        mStoreListById.put(store.getStoreId(), store);

    }

    public ArrayList<LoyaltyCardStore> getLoyaltyCardStoreList() {

        // Copies the values into a new list, so adding to or removing from the result leaves the
        // map unchanged; order follows the HashMap and is unspecified.
        return new ArrayList<LoyaltyCardStore>(mStoreListById.values());
    }

    /**
     * Subtracts stores that already have a card: with stores A, B and C and one card for B, the
     * result holds A and C.
     */
    public ArrayList<LoyaltyCardStore> getAvailableLoyaltyCardStoreList() {
        // Works on a copy so the removals below never touch mStoreListById.
        HashMap<String, LoyaltyCardStore> storeListFilter = new HashMap<String, LoyaltyCardStore>(mStoreListById);
        for (LoyaltyCard lc : mCardList) {
            storeListFilter.remove(lc.getStoreId());
        }
        return new ArrayList<LoyaltyCardStore>(storeListFilter.values());
    }

    public LoyaltyCardStore getLoyaltyCardStoreById(String storeId) {
        return mStoreListById.get(storeId);
    }

    /**
     * The card joins mCardList at once, before any of its fields are set or sent to the server.
     */
    public LoyaltyCard createLoyaltyCard() {
        LoyaltyCard card = new LoyaltyCard(this);
        mCardList.add(card);
        return card;
    }

    /**
     * Returns the live list, so changes made by the caller change the manager's state.
     */
    public ArrayList<LoyaltyCard> getLoyaltyCardList() {
        return mCardList;
    }

    /**
     * Matches store ids ignoring case and returns the first hit, or null when no card has that id.
     */
    public LoyaltyCard getLoyaltyCardForStoreId(String id)
    {
        LoyaltyCard returnCard = null;
        for (LoyaltyCard existingCard : mCardList)
        {
            if (existingCard.getStoreId().equalsIgnoreCase(id))
            {
                returnCard = existingCard;
                break;
            }
        }
        return returnCard;
    }

    /**
     * Substring match: a name such as "Acme Market #12" finds a card whose store is named "acme".
     * Each card's store id must resolve to a committed store.
     */
    public LoyaltyCard hasUserAddedCardForStore(String storeName) {
        String s = storeName.toLowerCase();
        LoyaltyCard result = null;
        // The index advances at the end of the body, so a match breaks out before the increment.
        for (int ii = 0; ii < mCardList.size(); ) {
            String addedStoreName = getLoyaltyCardStoreById(mCardList.get(ii).getStoreId()).getStoreName().toLowerCase();
            if (s.contains(addedStoreName)) {
                result = mCardList.get(ii);
                break;
            }
            ii++;
        }

        return result;
    }


    /**
     * Same substring rule as above, but over all supported stores. When several store names match,
     * which one wins depends on HashMap iteration order.
     */
    public LoyaltyCardStore isStoreSupported(String storeName) {
        String s = storeName.toLowerCase();
        LoyaltyCardStore result = null;
        Log.d(TAG, "Number of supported stores = " + Integer.toString(mStoreListById.size()));
        Collection<LoyaltyCardStore> allStores = mStoreListById.values();
        for (Iterator<LoyaltyCardStore> iterator = allStores.iterator(); iterator.hasNext(); )
        {
            LoyaltyCardStore card = iterator.next();
            String addedStoreName = card.getStoreName().toLowerCase();
            Log.d(TAG, "Store Name = " + addedStoreName);
            if (s.contains(addedStoreName)) {
                result = card;
                break;
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive comparison of card numbers; the first match ends the scan.
     */
    public boolean isCardNumberUsed(String cardNumber)
    {
        boolean bUsed = false;
        for (LoyaltyCard card : mCardList)
        {
            if (card.getLCNumber().contentEquals(cardNumber))
            {
                bUsed = true;
                break;
            }
        }

        return bUsed;
    }

    /**
     * Returns true without any request when userId is null. Otherwise it returns the send result.
     */
    public boolean loadLoyaltyCards(Handler msgHandler, byte[] userId) {
        boolean success = true;

        // Fetch loyalty cards if a user id has been retrieved
        if (null != userId) {
            GetUserLoyaltyCardInfoMessage.Request getReq = new GetUserLoyaltyCardInfoMessage.Request();
            GetUserLoyaltyCardInfoMessage.Response getResp =
                    new GetUserLoyaltyCardInfoMessage.Response();
            // The response gets this manager before sending, so handling the reply can reach these
            // collections.
            getResp.setLoyaltyCardManager(this);

            success = NetworkHandler.SendRequest(getReq, getResp, AppInfo.getInstance());
            if (success) {
                if (null != msgHandler) {
                    // Send message to UI thread
                    Message msg = new Message();
                    // The UI receives the response object itself in msg.obj.
                    msg.what = R.id.msg_loaded_loyalty_cards;
                    msg.obj = getResp;
                    msgHandler.sendMessage(msg);
                }

            } else if (null != msgHandler) {
                msgHandler.sendEmptyMessage(R.id.msg_show_network_error);
            }
        }
        return success;
    }

    /**
     * Needs no user id. A null Handler only suppresses the notification, not the request.
     */
    public boolean loadLoyaltyCardStores(Handler msgHandler) {
        boolean result = false;

        GetSupportedStoresMessage.Request getReq = new GetSupportedStoresMessage.Request();
        GetSupportedStoresMessage.Response getResp =
                new GetSupportedStoresMessage.Response();
        getResp.setLoyaltyCardManager(this);

        result = NetworkHandler.SendRequest(getReq, getResp, AppInfo.getInstance());
        if (result) {
            if (null != msgHandler) {
                // Send message to UI thread
                Message msg = new Message();
                msg.what = R.id.msg_loaded_loyalty_cards_store;
                msg.obj = getResp;
                msgHandler.sendMessage(msg);
            }
        } else if (null != msgHandler) {
            msgHandler.sendEmptyMessage(R.id.msg_show_network_error);
        }
        return result;
    }

    /**
     * Sends the whole set of cards, existing ones plus the new one. The new card is not added to
     * mCardList here. msgHandler must be non-null whenever userId is.
     */
    public boolean addLoyaltyCard(String storeId, String lcNumber, Handler msgHandler, byte[] userId) {
        boolean result = false;

        if (null == userId) {
            result = false;

        } else {
            UpdateUserLoyaltyCardInfoMessage.Request updateReq =
                    new UpdateUserLoyaltyCardInfoMessage.Request();
            List<LoyaltyCard> cardsList = new ArrayList<LoyaltyCard>();
            // One slot more than the current count: with 2 cards the array has 3 entries and the
            // new card goes at index 2.
            LoyaltyCard card[] = new LoyaltyCard[mCardList.size() + 1];
            for (int ii = 0; ii < mCardList.size(); ii++) {
                card[ii] = mCardList.get(ii);
            }
            card[mCardList.size()] = new LoyaltyCard(storeId, lcNumber);
            updateReq.addLoyaltyCards(card);


            UpdateUserLoyaltyCardInfoMessage.Response updateResp = new UpdateUserLoyaltyCardInfoMessage.Response();
            updateResp.setLoyaltyCardManager(this);
            result = NetworkHandler.SendRequest(updateReq, updateResp, AppInfo.getInstance());
            if (result) {
                // Send message to UI thread
                Message msg = new Message();
                msg.what = R.id.msg_added_loyalty_card;
                msg.obj = updateResp;

                msgHandler.sendMessage(msg);

            } else {
                msgHandler.sendEmptyMessage(R.id.msg_show_network_error);

            }
        }
        return result;
    }

    /**
     * Returns false without contacting the server when userId is null, storeId is null or empty,
     * or no card matches the store id. The local list is left as is; removeLoyaltyCardFromCardList
     * drops the card from it.
     */
    public boolean removeLoyaltyCard(String storeId, Handler msgHandler, byte[] userId) {
        boolean result = false;

        if ((null == userId) || (TextUtils.isEmpty(storeId))) {
            result = false;
        } else {
            LoyaltyCard card = getLoyaltyCardForStoreId(storeId);
            if (null == card) {
                return false;
            }
            DeleteUserLoyaltyCardInfoMessage.Request delReq =
                    new DeleteUserLoyaltyCardInfoMessage.Request();
            delReq.setUserId(userId);
            // Sends the stored card's own id and number, so the id's letter case follows the card
            // rather than the argument.
            delReq.setStoreId(card.getStoreId());
            delReq.setLCNumber(card.getLCNumber());

            DeleteUserLoyaltyCardInfoMessage.Response delResp =
                    new DeleteUserLoyaltyCardInfoMessage.Response();
            delResp.setLoyaltyCardManager(this);
            result = NetworkHandler.SendRequest(delReq, delResp, AppInfo.getInstance());

            if (result) {
                Message msg = new Message();
                msg.what = R.id.msg_removed_loyalty_card;
                msg.obj = delResp;
                msgHandler.sendMessage(msg);
            } else {
                msgHandler.sendEmptyMessage(R.id.msg_show_network_error);
            }
        }
        return result;
    }

    /**
     * Returns whether a card was removed; a null id returns false before any lookup.
     */
    public boolean removeLoyaltyCardFromCardList(String storeId) {
        boolean result = false;
        if (storeId == null) {
            return false;
        }
        LoyaltyCard lcToRemove = getLoyaltyCardForStoreId(storeId);
        result = mCardList.remove(lcToRemove);
        return result;
    }

    /**
     * Stores are kept; only the user's cards are dropped.
     */
    public void clearLoyaltyCards() {
        mCardList.clear();
    }
}
