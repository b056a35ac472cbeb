/*
 * Builds the Sync SOAP call and turns its XML reply into store, aisle, item, package and offer
 * objects. Request supplies the operation name, the SOAP action, the SOAP 1.2 envelope namespace
 * and a call object that carries the static partner token and id. Response hands its ResultHandler
 * to the SAX parse. Start tags of container elements open a new object in a cursor field, and
 * character data collects in a buffer. End tags copy that text into the innermost open object or
 * into the inherited mResponseValues map, while closing container tags attach the finished object
 * to its parent or to the stores or items list. process clears the cursors before each parse, and
 * results are read afterwards through getStores, getItems and the value map.
 */
package com.obletix.mobile.listsharing;

import android.os.Environment;
import android.util.Log;

import com.obletix.mobile.listsharing.ListSyncService.Aisle;
import com.obletix.mobile.listsharing.ListSyncService.Item;
import com.obletix.mobile.listsharing.ListSyncService.ItemOffer;
import com.obletix.mobile.listsharing.ListSyncService.ItemPackage;
import com.obletix.mobile.listsharing.ListSyncService.Store;
import com.obletix.mobile.networking.NetworkHandler;

import java.io.FileWriter;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncMessage {
	private static final String TAG = "giq_soapmsg_sync_message";
	private static final boolean DBG = false;
	
	/*
	 * SOAP Request 
	 */
	public static class Request extends NetworkHandler.SimpleRequest {
		/*
		 * Constants to generate the request to the Clip server. 
		 */
		private static final String NAMESPACE = "http:/www.obletix.com/OfferServices/";
		private static final String NAME = "Sync";
		private static final String SOAP_ACTION = NAMESPACE + NAME;

		/** Partner token sent as sPartnerToken. */
		public static String PARTNER_CODE = "YOUR_PARTNER_TOKEN";
		/** Partner id sent as nPID and used as cipher seed; set by NetworkHandler.setPID. */
		public static String PID = "";

		public Request() {
		}

		@Override
		public String getOperationName() {
			return NAME;
		}

		/** Return the SOAPAction for this request */
		public String getSoapAction() {
			return SOAP_ACTION;
		}

		/** The SOAP 1.2 envelope namespace. */
		public String getEnvelope() {
			return "http://www.w3.org/2003/05/soap-envelope";
		}

		/** The Sync call object with the partner token and id. */
		public SoapObject generateSoapObject() {
			// The static fields are read at call time, so PARTNER_CODE and PID must be set before
			// the object is built. Being static, they are shared by every Request instance.
			SoapObject rpc = new SoapObject(NAMESPACE, NAME);
			rpc.addProperty("sPartnerToken", PARTNER_CODE);
			rpc.addProperty("nPID", PID);
			return rpc;
		}

		protected String type = "";
		protected String emailToInvite = "";

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

	/*
	 * SOAP Response
	 */
	public static class Response extends NetworkHandler.SimpleResponse {
		
		/** Partner id the reply is ciphered with; set by NetworkHandler.setPID. */
		public static String PID = "";

		/**
		 * Matched against element names in endElement. Status through invts, plus dID outside any
		 * open object, are stored as flat reply values through upsertValue. The other tags fill
		 * fields of the object that is open at that moment.
		 */
		public static final String STATUS_TAG = "Status";
		public static final String MESSAGE_TAG = "Message";
		public static final String USERID_TAG = "UserID";
		public static final String SYNCID_TAG = "SyncPackageID";
		public static final String SYNCTYPE_TAG = "sTyp";
		public static final String UID_TAG = "uID";
		public static final String NID_TAG = "nID";
		public static final String PUID_TAG = "pUID";
		public static final String PNID_TAG = "pNID";
		public static final String STOKEN_TAG = "sTkn";
		public static final String DID_TAG = "dID";
		public static final String INVITES_TAG = "invts";
		public static final String STORES_TAG = "strs";
		public static final String STOREID_TAG = "strID";
		public static final String NAME_TAG = "name";
		public static final String STOREITEMONLY_TAG = "strItmsOnly";
		public static final String DELETED_TAG = "del";
		public static final String MODTIME_TAG = "modtime";
		public static final String AISLES_TAG = "aisles";
		public static final String AISLEID_TAG = "aisID";
		public static final String CATEGORYID_TAG = "catID";
		public static final String ACTIVATION_TAG = "acDt";
		public static final String TITLE_TAG = "title";
		public static final String SUBTITLE_TAG = "sTitle";
		public static final String ITEM_PACKAGES_TAG = "itmPkgs";
		public static final String ITEM_PACKAGE_ID_TAG = "itmPkgID";
		public static final String UNIS_TAG = "unis";
		public static final String UOM_TAG = "uOM";
		public static final String CUOM_TAG = "cUOM";
		public static final String SELECTION_TAG = "sel";
		public static final String CUNIS_TAG = "cUnis";
		public static final String CON_TAG = "con";
		public static final String CCON_TAG = "cCon";
		public static final String UPC_TAG = "upc";
		public static final String OFFERS_TAG = "itmOfrs";
		public static final String OFFER_ID_TAG = "ofrID";
		public static final String OFFER_TYPE_TAG = "ofrType";
		public static final String CAT_DESC_TAG = "catDesc";
		public static final String VALUE_TAG = "val";
		public static final String SUMMARY_TAG = "sum";
		public static final String LTEXT1_TAG = "lTxt1";
		public static final String EXPIRE_TAG = "expir";
		public static final String SLOT_TAG = "ofrSl";
		public static final String ITEMS_TAG = "itms";
		public static final String ITEMID_TAG = "itmID";
		public static final String QUANTITY_TAG = "qnty";
		public static final String BRAND_TAG = "brnd";
		public static final String LINE_TAG = "line";
		public static final String DESC_TAG = "desc";
		public static final String NOTE_TAG = "note";
		public static final String ATRCHOICES_TAG = "atrChces";
		public static final String ATRVALUES_TAG = "atrVals";
		public static final String CHECKED_TAG = "ckd";
		public static final String CLEARED_TAG = "clrd";
		public static final String FAVORITE_TAG = "fav";
		public static final String PPQ_TAG = "pPQ";
		public static final String PPW_TAG = "pPW";
		public static final String WEIGHT_TAG = "weight";
		public static final String USEWEIGHT_TAG = "useWeight";
		public static final String SEQUENCE_TAG = "seq";
		public static final String HIDDEN_TAG = "hid";

		/** Internal state */
		private ArrayList<Store> stores = new ArrayList<Store>();
		/**
		 * Items are collected in one flat list, not under their store. The link to a store is kept
		 * only in each item's storeId or storeUuid.
		 */
		private ArrayList<Item> items = new ArrayList<Item>();
		
		/**
		 * Cursors to the open object of each kind. endElement checks them from the innermost
		 * (offer, package) outward, so a tag shared by several levels goes to the deepest open
		 * object.
		 */
		Store currentStore = null;
		Aisle currentAisle = null;
		Item currentItem = null;
		ItemPackage currentPackage = null;
		ItemOffer currentOffer = null;

		/**
		 * An inner-class instance, so its callbacks write straight into this Response's lists and
		 * cursors.
		 */
		ResultHandler mResultHandler = new ResultHandler();

		@Override
		protected DefaultHandler getResponseHandler() {
			return mResultHandler;
		}

		/**
		 * Parses the already decoded reply. The stores and items lists and the value map are not
		 * cleared, so a second call adds to earlier results.
		 */
		@Override
		public boolean process(Object resultObj) {
			// A parse that threw partway through would leave cursors pointing at half-built
			// objects. Nulling them keeps the next reply's values from landing in those stale
			// objects.
			currentStore = null;
			currentAisle = null;
			currentItem = null;
			currentPackage = null;
			currentOffer = null;
			return super.process(resultObj);
		}

		public ArrayList<Store> getStores() {
			return stores;
		}
		public ArrayList<Item> getItems() {
			return items;
		}
		
		/**
		 * A null value is stored as an empty string. A repeated key concatenates rather than
		 * replaces: Status "0" followed by Status "1" leaves "01".
		 */
		private void upsertValue(String key, String value) {
			String valueStr = value;
			if (value == null) valueStr = "";
			String currentVal = mResponseValues.get(key);
			mResponseValues.put(key, (currentVal == null) ? valueStr : (currentVal + valueStr));
		}

		/**
		 * The result handler: to parse the result.
		 *
		 */
		public class ResultHandler extends DefaultHandler {
			private static final int STATUS_FLAG = 1;
			private static final int MESSAGE_FLAG = 2;
			private static final int USERID_FLAG = 3;
			private static final int SYNCID_FLAG = 4;
			private static final int SYNCTYPE_FLAG = 5;
			private static final int UID_FLAG = 6;
			private static final int NID_FLAG = 7;
			private static final int PUID_FLAG = 8;
			private static final int PNID_FLAG = 9;
			private static final int DID_FLAG = 10;
			private static final int STOKEN_FLAG = 11;
			private static final int INVITES_FLAG = 12;
			private static final int STORES_FLAG = 13;
			private static final int STOREID_FLAG = 14;
			private static final int NAME_FLAG = 15;
			private static final int STOREITEMONLY_FLAG = 16;
			private static final int DELETED_FLAG = 17;
			private static final int MODTIME_FLAG = 18;
			private static final int AISLES_FLAG = 19;
			private static final int AISLEID_FLAG = 20;
			private static final int CATEGORYID_FLAG = 21;
			private static final int SEQUENCE_FLAG = 22;
			private static final int HIDDEN_FLAG = 23;
			private static final int ITEMS_FLAG = 24;
			private static final int ITEMID_FLAG = 25;
			private static final int QUANTITY_FLAG = 26;
			private static final int BRAND_FLAG = 27;
			private static final int LINE_FLAG = 28;
			private static final int DESC_FLAG = 29;
			private static final int NOTE_FLAG = 30;
			private static final int ATRCHOICES_FLAG = 31;
			private static final int ATRVALUES_FLAG = 32;
			private static final int CHECKED_FLAG = 33;
			private static final int CLEARED_FLAG = 34;
			private static final int FAVORITE_FLAG = 35;
			private static final int PPQ_FLAG = 36;
			private static final int PPW_FLAG = 37;
			private static final int WEIGHT_FLAG = 38;
			private static final int USEWEIGHT_FLAG = 39;
			private static final int TITLE_FLAG = 40;
			private static final int SUBTITLE_FLAG = 41;
			private static final int ITEM_PACKAGES_FLAG = 42;
			private static final int ITEM_PACKAGE_ID_FLAG = 43;
			private static final int UNIS_FLAG = 44;
			private static final int UOM_FLAG = 45;
			private static final int CUOM_FLAG = 46;
			private static final int SELECTION_FLAG = 47;
			private static final int CUNIS_FLAG = 48;
			private static final int CON_FLAG = 49;
			private static final int CCON_FLAG = 50;
			private static final int UPC_FLAG = 51;
			private static final int OFFERS_FLAG = 52;
			private static final int OFFER_ID_FLAG = 53;
			private static final int OFFER_TYPE_FLAG = 54;
			private static final int CAT_DESC_FLAG = 55;
			private static final int VALUE_FLAG = 56;
			private static final int SUMMARY_FLAG = 57;
			private static final int LTEXT1_FLAG = 58;
			private static final int EXPIRE_FLAG = 59;
			private static final int ACTIVATION_FLAG = 60;
			private static final int SLOT_FLAG = 61;

			/**
			 * Holds the text of the element being read. It is emptied at each start tag and read
			 * at the matching end tag.
			 */
			private StringBuffer elemValue = new StringBuffer("");
			/**
			 * Full-timestamp pattern shared by the modtime, expiry and activation branches. The
			 * expiry and activation branches fall back to a date-only pattern when this one fails.
			 */
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			/**
			 * Write string content to a file processSync.txt in SDCARD directory
			 * @param content text to append
			 */
			private void logToFile(String content) {

				try {

					// Appends to the file in external storage, opening and closing the writer on
					// every call. An IOException is only printed, so logging never stops the
					// parse.
					String fileName = Environment.getExternalStorageDirectory() + "/processSync.txt";
					Log.d(TAG, "Log to File "+fileName);
					FileWriter upFile = new FileWriter(fileName, true);

					Date dt = new Date();
					// The stamp uses a 12-hour clock with an AM/PM marker and a trailing space
					// before the content.
					Format formatter = new SimpleDateFormat("hh:mm:ss a ");
					upFile.append(formatter.format(dt));
					upFile.append(content);
					upFile.append("\n");
					upFile.flush();
					upFile.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// Uses whatever name(localName, qName) returns for all matching, so tags are
				// compared by that resolved name.
				localName = name(localName, qName);
				// Clearing here means a leaf element's value holds only text that follows its own
				// opening tag, not text left over from a sibling.
				elemValue.setLength(0);
				if (localName.equals(STORES_TAG)) {
					// Each open container allows at most one object of its kind. The asserts only
					// run when Java assertions are enabled, so otherwise a repeated opening tag
					// replaces the cursor without a check.
					assert currentStore == null;
					currentStore = new Store();
				} else if (localName.equals(AISLES_TAG)) {
					assert currentAisle == null;
					currentAisle = new Aisle();
				} else if (localName.equals(ITEMS_TAG)) {
					assert currentItem == null;
					currentItem = new Item();
				} else if (localName.equals(ITEM_PACKAGES_TAG)) {
					assert currentPackage == null;
					currentPackage = new ItemPackage();
				} else if (localName.equals(OFFERS_TAG)) {
					assert currentOffer == null;
					currentOffer = new ItemOffer();
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				localName = name(localName, qName);
				if (localName.equals(STATUS_TAG)) {
					upsertValue(STATUS_TAG, elemValue.toString());
				} else if (localName.equals(MESSAGE_TAG)) {
					upsertValue(MESSAGE_TAG, elemValue.toString());
				} else if (localName.equals(USERID_TAG)) {
					upsertValue(USERID_TAG, elemValue.toString());
				} else if (localName.equals(SYNCID_TAG)) {
					upsertValue(SYNCID_TAG, elemValue.toString());
				} else if (localName.equals(SYNCTYPE_TAG)) {
					upsertValue(SYNCTYPE_TAG, elemValue.toString());
				} else if (localName.equals(UID_TAG)) {
					upsertValue(UID_TAG, elemValue.toString());
				} else if (localName.equals(NID_TAG)) {
					upsertValue(NID_TAG, elemValue.toString());
				} else if (localName.equals(PUID_TAG)) {
					upsertValue(PUID_TAG, elemValue.toString());
				} else if (localName.equals(PNID_TAG)) {
					upsertValue(PNID_TAG, elemValue.toString());
				} else if (localName.equals(STOKEN_TAG)) {
					upsertValue(STOKEN_TAG, elemValue.toString());
				} else if (localName.equals(INVITES_TAG)) {
					upsertValue(INVITES_TAG, elemValue.toString());
					
				} else if (localName.equals(STOREID_TAG)) {
					// Inside an item, a numeric id such as "42" sets storeId to 42 and leaves
					// storeUuid untouched. Text such as "s-9" sets storeId to -1 and appends "s-9"
					// to storeUuid.
					if (currentItem != null) {
						try {
							currentItem.storeId = Integer.parseInt(elemValue.toString());
						} catch (Exception e) {
							currentItem.storeId = -1;
							currentItem.storeUuid += elemValue.toString();
						}
					} else if (currentAisle != null) {
						// An aisle keeps the store id only as text appended to storeID, with no
						// numeric parse.
						currentAisle.storeID += elemValue.toString();
					} else {
						currentStore.uuid += (elemValue.toString());
					}
				} else if (localName.equals(NAME_TAG)) {
					// The name goes to the open item first, then the aisle, then the store.
					if (currentItem != null) {
						currentItem.name += (elemValue.toString());
					} else if (currentAisle != null) {
						currentAisle.name += (elemValue.toString());
					} else {
						currentStore.name += (elemValue.toString());
					}
				} else if (localName.equals(STOREITEMONLY_TAG)) {
					// Boolean.parseBoolean gives true only for "true" in any letter case. Any
					// other text, including an empty element, gives false.
					currentStore.itemsOnly = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(DELETED_TAG)) {
					boolean deleted = Boolean.parseBoolean(elemValue.toString());
					// Packages come first because a package sits inside an item. A del tag inside
					// a package must not mark the whole item deleted.
					if (currentPackage != null) {
						currentPackage.deleted = deleted;
					} else if (currentItem != null) {
						currentItem.deleted = deleted;
					} else if (currentAisle != null) {
						currentAisle.deleted = deleted;
					} else {
						currentStore.deleted = deleted;
					}
					
					
				} else if (localName.equals(MODTIME_TAG)) {
					// The pattern has no zone, so the text is read in the device's default time
					// zone. Failure leaves 0. The time is kept in milliseconds, as in the
					// database. Only items and stores take this value; an open aisle is ignored.
					long millis = 0;
					try {
						Date date =  (Date)formatter.parse(elemValue.toString());
						millis = date.getTime();
					} catch (Exception e) {
					}
					if (currentItem != null) {
						currentItem.modTime = millis;
					} else if (currentAisle == null) {
						currentStore.modTime = millis;
					}
				} else if (localName.equals(DID_TAG)) {
					// Same innermost-first order as del. Inside any open object the value must be
					// an integer, or NumberFormatException leaves endElement. Outside all objects,
					// dID is kept as raw text in the reply values.
					if (currentPackage != null) {
						currentPackage.dID = Integer.parseInt(elemValue.toString());
					} else if (currentItem != null) {
						currentItem.dID = Integer.parseInt(elemValue.toString());
					} else if (currentAisle != null) {
						currentAisle.dID = Integer.parseInt(elemValue.toString());
					} else {
						upsertValue(DID_TAG, elemValue.toString());
					}
					
				} else if (localName.equals(AISLEID_TAG)) {
					// With no open aisle, the NullPointerException is caught and the value is
					// dropped.
					try {	//in this case uuid String
						currentAisle.uuid += elemValue.toString();
					} catch (Exception e) {
					}
				}else if (localName.equals(CATEGORYID_TAG)) {
					// Inside an item, an open offer takes the id and must be numeric. Otherwise
					// the item gets the number (or -1) and the raw text in catUuid. Outside an
					// item the value belongs to the aisle.
					if (currentItem != null) {
						if (currentOffer != null) {
							currentOffer.catId = Integer.parseInt(elemValue.toString());
						} else {
							try {
								currentItem.catId = Integer.parseInt(elemValue.toString());
							} catch (Exception e) {
								currentItem.catId = -1;
							}
							// Unlike the store id, the raw text is appended even when the parse
							// succeeds. "17" gives catId 17 and catUuid gains "17". "x" gives
							// catId -1 and catUuid gains "x".
							currentItem.catUuid += elemValue.toString();
						}
					} else {
						currentAisle.catID = Integer.parseInt(elemValue.toString());
					}
				} else if (localName.equals(SEQUENCE_TAG)) {
					// Text that is not an integer gives sequence -1, and the stack trace is
					// printed.
					try {
						currentAisle.sequence = Integer.parseInt(elemValue.toString());
					} catch (NumberFormatException e) {
						currentAisle.sequence = -1;
						e.printStackTrace();
					}
				} else if (localName.equals(HIDDEN_TAG)) {
					currentAisle.hidden = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(ITEMID_TAG)) {
					// An open offer takes the item id first, then an open package. Only when
					// neither is open does the id become the item's own uuid.
					if (currentOffer != null) {
						currentOffer.uuid += elemValue.toString();
					} else if (currentPackage != null) {
						currentPackage.itemId += elemValue.toString();
					} else {
						currentItem.uuid += elemValue.toString();
					}
				} else if (localName.equals(QUANTITY_TAG)) {
					// The quantity must be an integer; other text throws NumberFormatException out
					// of endElement.
					currentItem.qty = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(BRAND_TAG)) {
					// An offer's brand is kept apart from the item's brand, which it would
					// otherwise overwrite.
					if (currentOffer != null) {
						currentOffer.brand += elemValue.toString();
					} else {
						currentItem.brand += elemValue.toString();
					}
				} else if (localName.equals(LINE_TAG)) {
					currentItem.line += elemValue.toString();
				} else if (localName.equals(DESC_TAG)) {
					currentItem.description += elemValue.toString();
				} else if (localName.equals(NOTE_TAG)) {
					currentItem.note += elemValue.toString();
				} else if (localName.equals(ATRCHOICES_TAG)) {
					currentItem.attrChoicesJSON += elemValue.toString();
				} else if (localName.equals(ATRVALUES_TAG)) {
					currentItem.attrValuesJSON += elemValue.toString();
				} else if (localName.equals(CHECKED_TAG)) {
					currentItem.checked = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(CLEARED_TAG)) {
					currentItem.cleared = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(FAVORITE_TAG)) {
					currentItem.favorite = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(PPQ_TAG)) {
					// The prices and the weight are kept as unparsed text, appended to the item's
					// fields.
					currentItem.pricePerQty += elemValue.toString();
				} else if (localName.equals(PPW_TAG)) {
					currentItem.pricePerWeight += elemValue.toString();
				} else if (localName.equals(WEIGHT_TAG)) {
					currentItem.weight += elemValue.toString();
				} else if (localName.equals(USEWEIGHT_TAG)) {
					currentItem.useWeight = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(TITLE_TAG)) {
					currentItem.title += elemValue.toString();
				} else if (localName.equals(SUBTITLE_TAG)) {
					currentItem.subtitle += elemValue.toString();
				} else if (localName.equals(ITEM_PACKAGE_ID_TAG)) {
					currentPackage.uuid += elemValue.toString();
				} else if (localName.equals(UNIS_TAG)) {
					currentPackage.units += elemValue.toString();
				} else if (localName.equals(UOM_TAG)) {
					currentPackage.uOM = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(CUOM_TAG)) {
					currentPackage.CUOM = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(SELECTION_TAG)) {
					currentPackage.selected = Boolean.parseBoolean(elemValue.toString());
				} else if (localName.equals(CUNIS_TAG)) {
					currentPackage.cUnits += elemValue.toString();
				} else if (localName.equals(CON_TAG)) {
					currentPackage.container += elemValue.toString();
				} else if (localName.equals(CCON_TAG)) {
					currentPackage.cContainer += elemValue.toString();
				} else if (localName.equals(UPC_TAG)) {
					currentPackage.upc += elemValue.toString();
				} else if (localName.equals(OFFER_ID_TAG)) {
					// Offer ids are parsed as long, unlike the int ids elsewhere. Non-numeric text
					// throws NumberFormatException.
					currentOffer.offerId = Long.parseLong(elemValue.toString());
				} else if (localName.equals(OFFER_TYPE_TAG)) {
					currentOffer.offerType = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(CAT_DESC_TAG)) {
					currentOffer.catDesc += elemValue.toString();
				} else if (localName.equals(VALUE_TAG)) {
					currentOffer.val = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(SUMMARY_TAG)) {
					currentOffer.summary += elemValue.toString();
				} else if (localName.equals(LTEXT1_TAG)) {
					currentOffer.l1Text += elemValue.toString();
				} else if (localName.equals(EXPIRE_TAG)) {
					// The value is tried first against the full timestamp pattern, then against a
					// date-only pattern. If neither matches, expDate is 0. A value with no 'T'
					// time part fails the first pattern and is read by the second as midnight in
					// the default time zone.
					long millis = 0;
					try {
						Date date = formatter.parse(elemValue.toString());
						millis = date.getTime();
					} catch (Exception e) {
						try {
							// This local formatter shadows the shared field only inside the
							// fallback block.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							Date date = formatter.parse(elemValue.toString());
							millis = date.getTime();
						} catch (Exception f) {
						}
					}
					currentOffer.expDate = millis;
				} else if (localName.equals(ACTIVATION_TAG)) {
					// Same two-step parse as the expiry date. The result is milliseconds since the
					// epoch, or 0 if neither pattern matches.
					long millis = 0;
					try {
						Date date = formatter.parse(elemValue.toString());
						millis = date.getTime();
					} catch (Exception e) {
						try {
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							Date date = formatter.parse(elemValue.toString());
							millis = date.getTime();
						} catch (Exception f) {
						}
					}
					currentOffer.actDate = millis;
				} else if (localName.equals(SLOT_TAG)) {
					currentOffer.offerSlot = Integer.parseInt(elemValue.toString());
				} else if (localName.equals(STORES_TAG)) {
					// The finished store is added to stores only when its closing tag arrives. Any
					// aisles were attached before this point.
					assert currentStore != null;
					stores.add(currentStore);
					currentStore = null;
				} else if (localName.equals(AISLES_TAG)) {
					assert currentAisle != null;
					assert currentStore != null;
					
					// Aisles hang off their store, not a flat list, so the store must still be
					// open when an aisle closes.
					currentStore.addAisle(currentAisle);
					currentAisle = null;
				} else if (localName.equals(ITEMS_TAG)) {
					assert currentItem != null;
					// The item is listed and then released, so the next itms element starts a
					// fresh object.
					items.add(currentItem);
					currentItem = null;
				} else if (localName.equals(ITEM_PACKAGES_TAG)) {
					assert currentPackage != null;
					assert currentItem != null;
					
					// An item can collect several packages, appended in document order.
					currentItem.itemPackages.add(currentPackage);
					currentPackage = null;
				} else if (localName.equals(OFFERS_TAG)) {
					assert currentOffer != null;
					assert currentItem != null;
					
					// An item holds a single offer, so a second itmOfrs element within the same
					// item replaces the first.
					currentItem.itemOffer = currentOffer;
					currentOffer = null;
				}
 
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// SAX may split one text node across several calls, so chunks are appended rather
				// than assigned.
				elemValue.append(ch, start, length);
			}
		}
	}
};
