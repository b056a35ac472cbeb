/*
 * Shared answer type for the loyalty card calls. Its SAX handler collects each Card's store id and
 * number into mCards, and process then rebuilds the manager's cards from that list. process
 * therefore needs the parse done first and a manager set. With no manager, or with a Status other
 * than "OK", the collected cards stay only in mCards and the manager is left unchanged.
 */
package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCard;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.mobile.networking.NetworkHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Answer carrying the user's loyalty cards: Status ("OK") and one &lt;Card&gt; per card with StoreID
 * and CardNumber. On OK the manager's card list is replaced by these cards.
 */
abstract class LoyaltyCardListResponse extends NetworkHandler.SimpleResponse {
    private LoyaltyCardManager mManager = null;
    /**
     * Pairs of {StoreID, CardNumber}. A card missing either child element keeps "" in that slot.
     */
    private final ArrayList<String[]> mCards = new ArrayList<String[]>();

    public void setLoyaltyCardManager(LoyaltyCardManager manager) {
        mManager = manager;
    }

    @Override
    public boolean process(Object result) {
        boolean ok = super.process(result);
        if (ok && mManager != null && "OK".equals(mResponseValues.get("Status"))) {
            // An OK answer with no Card elements leaves the manager with no cards at all.
            mManager.clearLoyaltyCards();
            for (String[] card : mCards) {
                LoyaltyCard loyaltyCard = mManager.createLoyaltyCard();
                loyaltyCard.setStoreId(card[0]);
                loyaltyCard.setLCNumber(card[1]);
            }
        }
        return ok;
    }

    @Override
    protected DefaultHandler getResponseHandler() {
        return new ValueHandler() {
            private String[] mCard = null;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                if (name(localName, qName).equals("Card")) {
                    mCard = new String[] { "", "" };
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                String tag = name(localName, qName);
                if (tag.equals("Card")) {
                    mCards.add(mCard);
                    mCard = null;
                } else if (mCard != null && tag.equals("StoreID")) {
                    // A StoreID or CardNumber outside a Card element is not read as a card field
                    // here.
                    mCard[0] = mText.toString().trim();
                } else if (mCard != null && tag.equals("CardNumber")) {
                    mCard[1] = mText.toString().trim();
                }
                super.endElement(uri, localName, qName);
            }
        };
    }
}
