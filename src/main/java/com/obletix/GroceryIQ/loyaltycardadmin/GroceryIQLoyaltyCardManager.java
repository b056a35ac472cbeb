/*
 * Holds, in one process-wide instance, the supported stores keyed by store id and the user's
 * loyalty cards. The load, add and remove methods build a web-service request and pass a response
 * bound to this manager to GroceryIQNetworkHandler.SendRequest. That call returns its success flag
 * directly, so each of these methods waits out the exchange before posting a result or
 * network-error message to the caller's handler. Stores enter through createLoyaltyCardStore plus
 * commitStore, and cards through createLoyaltyCard.
 */
package com.obletix.GroceryIQ.loyaltycardadmin;

import android.os.Handler;
import android.os.Message;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.webservices.GroceryIQDeleteUserLoyaltyCardInfoMessage;
import com.obletix.GroceryIQ.webservices.GroceryIQGetSupportedStoresMessage;
import com.obletix.GroceryIQ.webservices.GroceryIQGetUserLoyaltyCardInfoMessage;
import com.obletix.GroceryIQ.webservices.GroceryIQUpdateUserLoyaltyCardInfoMessage;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class GroceryIQLoyaltyCardManager {
	/**
	 * Created eagerly when the class loads, and the private constructor keeps this the only
	 * instance.
	 */
	private static GroceryIQLoyaltyCardManager sInstance = new GroceryIQLoyaltyCardManager();
		
	/**
	 * At most one store per id: committing a second store with the same id replaces the first.
	 */
	private HashMap<String, GroceryIQLoyaltyCardStore> mStoreListById;
	private ArrayList<GroceryIQLoyaltyCard> mCardList;
	
	private GroceryIQLoyaltyCardManager() {
		mStoreListById = new HashMap<String, GroceryIQLoyaltyCardStore> ();
		mCardList = new ArrayList<GroceryIQLoyaltyCard> ();
	}	
	
	public static GroceryIQLoyaltyCardManager getInstance() {
		return sInstance;
	}
	
	public GroceryIQLoyaltyCardStore createLoyaltyCardStore() {
		return new GroceryIQLoyaltyCardStore();
	}
	
	/**
	 * The id must be set before committing, because it becomes the map key; changing it later
	 * leaves the store under its old key.
	 */
	public void commitStore(GroceryIQLoyaltyCardStore store) {
		mStoreListById.put(store.getStoreId(), store);
	}
	
	/**
	 * Returns a fresh copy each call, in the map's unspecified iteration order.
	 */
	public ArrayList<GroceryIQLoyaltyCardStore> getLoyaltyCardStoreList() {
		ArrayList<GroceryIQLoyaltyCardStore> storeList = 
			new ArrayList<GroceryIQLoyaltyCardStore> (mStoreListById.values());
		
		return storeList;
	}
	
	/**
	 * Copies the store map and drops every store that already has a card. For example, stores A, B
	 * and C with cards for A and A give B and C; the repeated A is harmless.
	 */
	public ArrayList<GroceryIQLoyaltyCardStore> getAvailableLoyaltyCardStoreList() {
		HashMap<String, GroceryIQLoyaltyCardStore> storeListFilter = 
			new HashMap<String, GroceryIQLoyaltyCardStore> (mStoreListById);
		for(GroceryIQLoyaltyCard card : mCardList) {
			storeListFilter.remove(card.getStoreId());
		}
		ArrayList<GroceryIQLoyaltyCardStore> storeList = 
			new ArrayList<GroceryIQLoyaltyCardStore> (storeListFilter.values());
		return storeList;
	}
	
	public GroceryIQLoyaltyCardStore getLoyaltyCardStoreById(String storeId) {
		return mStoreListById.get(storeId);
	}
	
	/**
	 * The card joins the live list at once, before the caller has filled in its fields.
	 */
	public GroceryIQLoyaltyCard createLoyaltyCard() {
		GroceryIQLoyaltyCard card = new GroceryIQLoyaltyCard(this);
		mCardList.add(card);
		return card;
	}
	
	/**
	 * Returns the live list, not a copy, so callers see later changes and any change they make
	 * affects this manager.
	 */
	public ArrayList<GroceryIQLoyaltyCard> getLoyaltyCardList() {
		return mCardList;
	}
	
	/**
	 * Exact, case-sensitive text match across the cards of every store.
	 */
	public boolean isCardNumberUsed(String cardNumber) {
		//search through current registered 
        for (GroceryIQLoyaltyCard card : mCardList) {
            if(card.getLCNumber().contentEquals(cardNumber)) {
                return true;
            }
        }
        return false;
	}
	
	public boolean loadLoyaltyCards(Handler handler) {
		// Without a user id nothing is sent, no message is posted, and the method still returns
		// true.
		if (GroceryIQApp.getKeyStore().getUserId() != null) {			

			final GroceryIQGetUserLoyaltyCardInfoMessage.Request request = new GroceryIQGetUserLoyaltyCardInfoMessage.Request();
			final GroceryIQGetUserLoyaltyCardInfoMessage.Response response = new GroceryIQGetUserLoyaltyCardInfoMessage.Response();
			response.setLoyaltyCardManager(this);			
			
			boolean ok = GroceryIQNetworkHandler.SendRequest(request, response);
	
			if (ok) {
				if (handler != null) {
					Message callbackMessage = new Message();
					callbackMessage.what = R.id.msg_loaded_loyalty_cards;
					callbackMessage.obj = response;
					handler.sendMessage(callbackMessage);
				}
				
			} else {
				if (handler != null)
					handler.sendEmptyMessage(R.id.msg_show_network_error);
	
				// False is returned only when the request itself failed, after the error message
				// has been posted.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unlike the card calls, this runs whether or not a user id is set.
	 */
	public boolean loadLoyaltyCardStores(Handler handler) {
		final GroceryIQGetSupportedStoresMessage.Request request = new GroceryIQGetSupportedStoresMessage.Request();
		final GroceryIQGetSupportedStoresMessage.Response response = new GroceryIQGetSupportedStoresMessage.Response();
		response.setLoyaltyCardManager(this);
		final boolean ok = GroceryIQNetworkHandler.SendRequest(request, response);
		
		if (ok) {
            if (handler != null) {
                Message callbackMessage = new Message();
                callbackMessage.what = R.id.msg_loaded_loyalty_cards_store;
                callbackMessage.obj = response;   			
                handler.sendMessage(callbackMessage);
            }			
		} else {
            if (handler != null)			
               handler.sendEmptyMessage(R.id.msg_show_network_error);

            return false;
		}
		return true;
	}
	
	/**
	 * Sends every existing card plus the new one. With two cards held, the array has length 3 and
	 * the new card at index 2. The new card is not put in mCardList here, and the handler is used
	 * without a null check, so callers must pass one.
	 */
	public boolean addLoyaltyCard(String storeId, String lcNumber, Handler handler) {
		if (GroceryIQApp.getKeyStore().getUserId() != null) {	
			
			final GroceryIQUpdateUserLoyaltyCardInfoMessage.Request request = new GroceryIQUpdateUserLoyaltyCardInfoMessage.Request();		
			ArrayList<GroceryIQLoyaltyCard> cardList = new ArrayList<GroceryIQLoyaltyCard> ();
			GroceryIQLoyaltyCard[] loyaltyCards = new GroceryIQLoyaltyCard[mCardList.size() + 1];
			for(int i = 0; i < mCardList.size(); i++) {
				loyaltyCards[i] = mCardList.get(i);
			}
			loyaltyCards[mCardList.size()] = new GroceryIQLoyaltyCard(storeId, lcNumber);
			request.addLoyaltyCards(loyaltyCards);
		
			final GroceryIQUpdateUserLoyaltyCardInfoMessage.Response response = new GroceryIQUpdateUserLoyaltyCardInfoMessage.Response();
			response.setLoyaltyCardManager(this);
			
			boolean ok = GroceryIQNetworkHandler.SendRequest(request, response);
			
			if (ok) {
					Message callbackMessage = new Message();
					callbackMessage.what = R.id.msg_added_loyalty_card;
					callbackMessage.obj = response;
					handler.sendMessage(callbackMessage);
			} else {
					handler.sendEmptyMessage(R.id.msg_show_network_error);
			}
		} else
			return false;
		return true;
	}
	
	/**
	 * The position is checked against the list size; the card is not removed from mCardList here,
	 * only its store id and number are sent.
	 */
	public boolean removeLoyaltyCard(int position, Handler handler) {
		if (GroceryIQApp.getKeyStore().getUserId() != null &&
			position < mCardList.size()) {
									
			GroceryIQLoyaltyCard card = mCardList.get(position);
			
			final GroceryIQDeleteUserLoyaltyCardInfoMessage.Request request = new GroceryIQDeleteUserLoyaltyCardInfoMessage.Request();
			request.setStoreId(card.getStoreId());		   
			request.setLCNumber(card.getLCNumber());

			final GroceryIQDeleteUserLoyaltyCardInfoMessage.Response response = new GroceryIQDeleteUserLoyaltyCardInfoMessage.Response();
			response.setLoyaltyCardManager(this);			
			
			boolean ok = GroceryIQNetworkHandler.SendRequest(request, response);
			
			if (ok) {
				Message callbackMessage = new Message();
				callbackMessage.what = R.id.msg_removed_loyalty_card;
				callbackMessage.obj = response;
				handler.sendMessage(callbackMessage);
			} else {
				handler.sendEmptyMessage(R.id.msg_show_network_error);
			}
		} else
			return false;
		return true;		
	}
	
	/**
	 * Clears only the user's cards; the store map is kept.
	 */
	public void clearLoyaltyCards() {
		mCardList.clear();
	}
}
