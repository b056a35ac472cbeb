/*
 * Holds the fixed event name strings for usage tracking, grouped by feature: item details,
 * locations, registration, login, search, aisles, list counts, list actions and sharing, bulk
 * adds, coupons, and global actions and views. Each value is a string literal chosen on its own,
 * and many values do not spell out their constant's name. Renaming a constant leaves its string
 * unchanged, while editing a string changes the event text itself. To find an event by its text,
 * search for the value, not the constant name.
 */
package com.obletix.mobile.tracking;

public class TrackingEvents
{
	// ITEM EDITOR
	public static final String ITEM_DETAILS_STORE_SELECTED = "ItemDetailsStorePicked";
	/**
	 * The value reads "Cleared" to match the constant, while the neighbouring selected event above
	 * uses "Picked" in its value.
	 */
	public static final String ITEM_DETAILS_STORE_CLEARED = "ItemDetailsStoreCleared";
	/**
	 * In this pair the value puts the verb before the noun ("SelectedPackage", "ClearedPackage"),
	 * which is the reverse of the constant names.
	 */
	public static final String ITEM_DETAILS_PACKAGE_SELECTED = "ItemDetailsSelectedPackage";
	public static final String ITEM_DETAILS_PACKAGE_CLEARED = "ItemDetailsClearedPackage";
	/**
	 * Same reversed word order as the package pair: the value reads "SelectedAttributeValue" and
	 * "ClearedAttributeValue".
	 */
	public static final String ITEM_DETAILS_ATTRIBUTE_VALUE_SELECTED = "ItemDetailsSelectedAttributeValue";
	public static final String ITEM_DETAILS_ATTRIBUTE_VALUE_CLEARED = "ItemDetailsClearedAttributeValue";
	public static final String ITEM_DETAILS_NOTE_EDITED = "ItemDetailsNoteEdited";
	public static final String ITEM_DETAILS_NOTE_CLEARED = "ItemDetailsNoteCleared";
	public static final String ITEM_DETAILS_DESC_EDITED = "ItemDetailsDescEdited";
	public static final String ITEM_DETAILS_DESC_CLEARED = "ItemDetailsDescCleared";
	/**
	 * The value spells "Quantity" in full even though the constant name is spelled differently.
	 */
	public static final String ITEM_DETAILS_SWITCHED_TO_QUANITY = "ItemDetailsSwitchedToQuantity";
	public static final String ITEM_DETAILS_SWITCHED_TO_WEIGHT = "ItemDetailsSwitchedToWeight";
	public static final String ITEM_DETAILS_PRICE_EDITED = "ItemDetailsPriceEdited";
	public static final String ITEM_DETAILS_PRICE_CLEARED = "ItemDetailsPriceCleared";
	/**
	 * The two edit events use different word orders in their values: "EditedQuantity" here and
	 * "WeightEdited" below.
	 */
	public static final String ITEM_DETAILS_EDITED_QUANTITY = "ItemDetailsEditedQuantity";
	public static final String ITEM_DETAILS_EDITED_WEIGHT = "ItemDetailsWeightEdited";

	public static final String HISTORY_ITEM_DELETED_FROM_DETAILS = "HistoryItemDeletedFromItemDetails";
	public static final String ADD_FROM_HISTORY_DETAILS_TO_LIST = "AddFromHistoryItemDetailsToList";
	/**
	 * Values in this group shorten favorites to "Fav", as in "AddFromHistoryItemDetailsToFav".
	 */
	public static final String ADD_FROM_HISTORY_DETAILS_TO_FAVORITES = "AddFromHistoryItemDetailsToFav";

	/**
	 * The value starts with "FavItem", not "Favorites".
	 */
	public static final String FAVORITES_ITEM_DELETED_FROM_DETAILS = "FavItemDeletedFromItemDetails";
	public static final String ADD_FROM_FAV_DETAILS_TO_LIST = "AddFromFavItemDetailsToList";

	public static final String LIST_ITEM_DELETED_FROM_DETAILS = "ListItemDeletedFromItemDetails";
	public static final String ADD_FROM_LIST_DETAILS_TO_FAVORITES = "AddFromListItemDetailsToFav";

	// LOCATIONS
	public static final String LOCATION_SWITCH_CHANGED = "DeviceLocationSwitchChanged";
	/**
	 * Not the same event as LOCATION_SWITCH_CHANGED above; the two values differ
	 * ("DeviceLocationChanged" versus "DeviceLocationSwitchChanged").
	 */
	public static final String LOCATION_CHANGED = "DeviceLocationChanged";
	public static final String LOCATION_DENIED = "DeviceLocationDenied";

	// REGISTRATION
	public static final String REGISTER_VIEWED_TERMS_OF_SERVICE = "RegisterViewTermsSelected";
	/**
	 * Unlike the other events in this group, this value carries no "Register" prefix.
	 */
	public static final String TERMS_ACCEPTED = "TermsAccepted";
	public static final String REGISTER_FAILED = "RegisterFailed";
	public static final String REGISTER_NEXT_SELECTED = "RegisterNextSelected";
	public static final String REGISTER_SUCCEEDED = "RegisterSucceeded";
	public static final String REGISTER_SUPER_SAVER_SWITCH_CHANGED = "RegisterSuperSaverSwitchChanged";

	// LOGIN
	public static final String LOGIN_FAILED = "LoginFailed";
	public static final String LOGIN_SUCCEEDED = "LoginSucceeded";
	public static final String LOGIN_FORGOT_PASSWORD_SELECTED = "LoginForgotPasswordSelected";
	public static final String LOGIN_FORGOT_PASSWORD_EMAIL_SENT = "LoginForgotPasswordReminderSent";
	/**
	 * Grouped under login, but its value starts with "Account", not "Login".
	 */
	public static final String ACCOUNT_SIGNOUT = "AccountSignout";

	// SEARCH
	public static final String SEARCH_SWITCHED_TO_BAR_CODE_TAB = "SearchSwitchedToBarcodeTab";
	public static final String SEARCH_SWITCHED_TO_TEXT_SEARCH_TAB = "SearchSwitchedToTextSearchTab";
	public static final String SEARCH_SELECTED_TEXT_RESULT = "SearchSelectedTextSearchResult";
	/**
	 * The values in the search group write "Barcode" as one word, while the constant names split
	 * it into BAR_CODE.
	 */
	public static final String SEARCH_SELECTED_LOCAL_BAR_CODE_RESULT = "SearchSelectedLocalBarcodeSearchResult";
	public static final String SEARCH_SELECTED_ONLINE_BAR_CODE_RESULT = "SearchSelectedOnlineBarcodeSearchResult";
	public static final String SEARCH_SELECTED_DONE = "SearchSelectedDone";
	public static final String SEARCH_BARCODE_SEARCH = "SearchBarcodeSearch";
	public static final String SEARCH_BARCODE_LOCAL_RESULT_FOUND = "SearchBarcodeLocalResultFound";

	/**
	 * There are separate values for local and online barcode outcomes: found locally, not found
	 * locally, found online, and online search failed.
	 */
	public static final String SEARCH_BARCODE_ONLINE_SEARCH_FAILED = "SearchBarcodeOnlineSearchFailed";

	public static final String SEARCH_BARCODE_ONLINE_RESULT_FOUND = "SearchBarcodeOnlineResultFound";

	public static final String SEARCH_BARCODE_NO_LOCAL_RESULT_FOUND = "SearchBarcodeNoLocalResultFound";

	public static final String SEARCH_BARCODE_SCAN_STARTED = "SearchBarcodeScanStarted";
	public static final String SEARCH_TEXT_SEARCH = "SearchTextSearch";
	/**
	 * Used for a result count rather than a user action, like the other "Count" events in this
	 * class.
	 */
	public static final String SEARCH_TEXT_SEARCH_RESULT_COUNT = "SearchTextSearchResultCount";

	public static final String VOICE_SEARCH_STARTED = "VoiceSearchStarted";
	public static final String VOICE_SEARCH_CANCELED = "VoiceSearchCanceled";
	public static final String VOICE_SEARCH_RESULTS = "VoiceSearchResults";

	public static final String ITEM_CLEARED_FOR_ADD = "ItemClearedForAdd";
	public static final String ITEM_MARKED_FOR_ADD = "ItemMarkedForAdd";

	// AISLE / LIST MANAGER
	public static final String AISLE_RESTORED_FROM_HIDDEN = "AisleRestoredHiddenSingle";
	/**
	 * The value for AISLE_RESTORED_FROM_HIDDEN above carries an extra "Single" suffix that the
	 * constant name lacks.
	 */
	public static final String AISLE_RENAMED = "AisleRenamed";
	public static final String AISLE_CREATED = "AisleCreated";
	public static final String AISLE_REORDERED = "AisleReordered";
	public static final String AISLE_HIDDEN = "AisleHidden";

	// 4 -per-list
	public static final String NUMBER_OF_FAVORITE_ITEMS_IN_LIST = "NumberOfItemsInFavorites";
	/**
	 * The values word these counts as "NumberOfItemsIn...", the reverse of the constant names (for
	 * example "NumberOfItemsInHistory" for NUMBER_OF_HISTORY_ITEMS_IN_LIST).
	 */
	public static final String NUMBER_OF_HISTORY_ITEMS_IN_LIST = "NumberOfItemsInHistory";
	public static final String NUMBER_OF_ITEMS_IN_LIST = "NumberOfItemsInList";

	// 4 -per-list -per-store
	public static final String NUMBER_OF_CHECKED_ITEMS_IN_LIST = "NumberOfCheckedItemsInList";

	/**
	 * The value is the short form "StoresCount", unlike the "NumberOf..." pattern in the values
	 * above.
	 */
	public static final String NUMBER_OF_STORES = "StoresCount";

	/**
	 * The value is plural ("ItemsNotAdded..."), while the constant name is singular.
	 */
	public static final String ITEM_NOT_ADDED_BECAUSE_OF_DUPLICATE = "ItemsNotAddedBecauseOfDuplicate";

	// LIST ACTIONS
	public static final String LIST_ITEM_CHECKED_OFF = "ListItemCheckedOff";
	public static final String LIST_ITEM_UNCHECKED = "ListItemUnchecked";
	public static final String LIST_ITEM_DELETED_WITH_LONG_PRESS = "ListItemDeletedWithLongPress";
	public static final String LIST_CHECKED_OUT = "ListCheckedOut";
	public static final String LIST_EMAILED = "ListEmailed";
	public static final String STORE_SELECTION_CHANGED = "StoreSelectionChanged";
	/**
	 * The value drops "Value" from the constant name.
	 */
	public static final String STORE_ITEMS_ONLY_VALUE_CHANGED = "StoreItemsOnlyChanged";

	public static final String COUPON_EMAIL_ADDRESS_CHANGED = "CouponEmailAddressChanged";

	// LIST SHARING
	public static final String LIST_SHARING_PARTICIPANT_BOOTED = "ListSharingParticipantBooted";

	/**
	 * The value shortens the long constant name to "ListSharingParticipantResetNullDeviceId".
	 */
	public static final String LIST_SHARING_PARTICIPANT_RESET_BECAUSE_OF_NULL_DEVICE_ID = "ListSharingParticipantResetNullDeviceId";

	public static final String LIST_SHARING_RESET_SELECTED = "ListSharingResetSelected";
	public static final String LIST_SHARING_DELETE_USER = "ListSharingDeleteUser";
	public static final String LIST_SHARING_MANUAL_SYNC_SELECTED = "ListSharingManualSyncSelected";

	public static final String LIST_SHARING_INVITE_SENT = "ListSharingInviteSent";

	public static final String LIST_SHARING_INVITATION_RECEIVED = "ListSharingInvitationReceived";

	public static final String LIST_SHARING_INVITE_RESPONDED_TO = "ListSharingInviteRespondedTo";

	// BULK MODE ADD TO LIST FROM FAVORITES / FAV HISTORY / GIC HISTORY
	public static final String BULK_ADD_TO_LIST_FROM_FAV = "BulkAddToListFromFav";
	public static final String BULK_ADD_TO_FAV_FROM_HISTORY = "BulkAddToFavFromHistory";
	public static final String BULK_ADD_TO_BOTH_FROM_HISTORY = "BulkAddToBothFromHistory";
	public static final String BULK_ADD_TO_LIST_FROM_HISTORY = "BulkAddToListFromHistory";

	// COUPONS
	public static final String COUPON_CLIPPED = "CouponGalleryClippedCoupon";

	/**
	 * Gallery clip and unclip values carry a "CouponGallery" prefix; the carousel, cart, details
	 * and item-search events below each use their own prefix.
	 */
	public static final String COUPON_UNCLIPPED = "CouponGalleryUnclippedCoupon";

	public static final String COUPON_SEARCH_RESULT_COUNT = "CouponSearchResultCount";

	/**
	 * The value "CouponsAddedToList" is plural and has no "Offers" in it.
	 */
	public static final String COUPON_OFFERS_ADDED_TO_LIST = "CouponsAddedToList";

	// app's Coupon Details views
	public static final String COUPON_DETAILS_VIEWED = "CouponGalleryViewedCouponDetails";

	public static final String COUPON_GALLERY_CLIPPED_SEARCHED_COUPON = "CouponGalleryClippedSearchedCoupon";

	/**
	 * This and COUPON_ADDED_TO_CARD below are distinct events: one comes from coupon details and
	 * the other from the gallery, as their value prefixes show.
	 */
	public static final String COUPON_DETAIL_ADDED_TO_CARD = "CouponDetailsCouponAddedToCard";

	public static final String COUPON_ADDED_TO_CARD = "CouponGalleryCouponAddedToCard";

	public static final String COUPON_GALLERY_CLIPPED_RECOMMENDED_COUPON = "CouponGalleryClippedRecommendedCoupon";

	public static final String COUPON_DETAILS_CLIPPED_COUPON = "CouponDetailsClippedCoupon";

	public static final String COUPON_CAROUSEL_CLIPPED_COUPON = "CouponCarouselClippedCoupon";
	public static final String COUPON_CAROUSEL_UNCLIPPED_COUPON = "CouponCarouselUnclippedCoupon";

	public static final String COUPON_CART_UNCLIPPED_WITH_LONG_PRESS = "CouponCartUnclippedWithLongPress";

	/**
	 * The value "CouponsEmailed" has no "Cart" in it.
	 */
	public static final String COUPON_CART_EMAILED = "CouponsEmailed";

	public static final String COUPON_ITEM_SEARCH_CLIPPED_COUPON = "CouponItemSearchClippedCoupon";

	// GLOBAL ACTIONS / VIEWS
	public static final String FEATURED_PROGRAMS_LOGO_SHOWN = "FeaturedProgramLogoShown";

	/**
	 * The value uses the singular "Program", while the constant name says PROGRAMS.
	 */
	public static final String FEATURED_PROGRAMS_LOGO_SELECTED = "FeaturedProgramLogoSelected";

	public static final String COUPON_GALLERY_SORTED = "CouponGallerySorted";

	public static final String COUPON_GALLERY_SEARCHED_COUPON_ADDED_TO_CARD = "CouponGallerySearchedCouponAddedToCard";

	public static final String HISTORY_ITEM_DELETED_WITH_LONG_PRESS = "HistoryItemDeletedWithLongPress";
	/**
	 * The value uses the "FavItem" prefix, matching FAVORITES_ITEM_DELETED_FROM_DETAILS above.
	 */
	public static final String FAVORITES_ITEM_DELETED_WITH_LONG_PRESS = "FavItemDeletedWithLongPress";

	public static final String STORE_NAME_EDITED = "StoreNameEdited";

	public static final String STORE_PICKER_TAPPED = "StorePickerTapped";

	public static final String CART_BAR_TAPPED = "CartBarTapped";

	/**
	 * The value is plural ("Results") here but singular ("Result") in the favorites count below.
	 */
	public static final String HISTORY_SEARCH_RESULTS_COUNT = "HistorySearchResultsCount";

	public static final String FAVORITES_SEARCH_RESULT_COUNT = "FavoritesSearchResultCount";

	/**
	 * The start and end values are the only app-lifecycle events in this class.
	 */
	public static final String APP_STARTED = "AppStarted";

	public static final String APP_ENDED = "AppEnded";

	public static final String COUPON_TAPPED = "CouponTapped";

	/**
	 * A single value shared across views, not one value per view.
	 */
	public static final String SHOWED_VIEW = "ShowedView";

	public static final String STORE_ADDED = "StoreAdded";
	public static final String STORE_DELETED = "StoreDeleted";

	public static final String SAVINGS_CARD_ADDED = "SavingsCardAdded";
	/**
	 * The savings card values share the "SavingsCard" prefix across add, delete, invalid number
	 * and store selection.
	 */
	public static final String SAVINGS_CARD_DELETED = "SavingsCardDeleted";
	public static final String SAVINGS_CARD_INVALID_CARD_NUMBER = "SavingsCardInvalidCardNumber";
	public static final String SAVINGS_CARD_ADD_STORE_SELECTED = "SavingsCardAddStoreSelected";
	
	/**
	 * Not the same event as LOCATION_SWITCH_CHANGED or LOCATION_CHANGED; the value is
	 * "LocationSettingsChanged".
	 */
	public static final String LOCATION_SETTINGS_CHANGED = "LocationSettingsChanged";
	
	
}
