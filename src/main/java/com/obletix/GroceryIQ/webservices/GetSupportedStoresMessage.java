/*
 * Parses the supported-stores answer into store objects handed to a LoyaltyCardManager. The caller
 * must set the manager with setLoyaltyCardManager before parsing; otherwise no store is created,
 * and the Store elements are read but dropped. During the SAX parse, each Store start asks the
 * manager for a new store. Its child elements fill that store's fields, and the Store end commits
 * it.
 */
package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardManager;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardStore;
import com.obletix.mobile.networking.NetworkHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores that take loyalty cards: operation "GetSupportedStores", no values. Answer: Status and one
 * &lt;Store&gt; per store with StoreID, StoreName, CardSlotLimit, StoreImageUrl, StoreCardImageUrl,
 * StoreOfferStatus; each is committed to the manager.
 */
public class GetSupportedStoresMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "GetSupportedStores";
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
        /**
         * Null until set. The handler checks it at each Store start, so setting it during a parse
         * affects only the stores that start afterwards.
         */
        private LoyaltyCardManager mManager = null;

        public void setLoyaltyCardManager(LoyaltyCardManager manager) {
            mManager = manager;
        }

        @Override
        protected DefaultHandler getResponseHandler() {
            return new ValueHandler() {
                // The store being filled. It is null between Store elements, so field tags outside
                // a Store are ignored.
                private LoyaltyCardStore mStore = null;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    if (name(localName, qName).equals("Store") && mManager != null) {
                        mStore = mManager.createLoyaltyCardStore();
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String tag = name(localName, qName);
                    // The element's text is trimmed, so surrounding whitespace and line breaks in
                    // the XML do not reach the store.
                    String text = mText.toString().trim();
                    if (tag.equals("Store")) {
                        if (mStore != null) {
                            mManager.commitStore(mStore);
                        }
                        // Cleared after the commit, so a field tag after this Store's end cannot
                        // change the store already committed.
                        mStore = null;
                    } else if (mStore != null) {
                        if (tag.equals("StoreID")) {
                            mStore.setStoreId(text);
                        } else if (tag.equals("StoreName")) {
                            mStore.setStoreName(text);
                        } else if (tag.equals("CardSlotLimit")) {
                            mStore.setCardSlotLimit(text);
                        } else if (tag.equals("StoreImageUrl")) {
                            mStore.setStoreImageUrl(text);
                        } else if (tag.equals("StoreCardImageUrl")) {
                            mStore.setStoreCardImageUrl(text);
                        } else if (tag.equals("StoreOfferStatus")) {
                            mStore.setStoreOfferStatus(text);
                        }
                    }
                    super.endElement(uri, localName, qName);
                }
            };
        }
    }
}
