/*
 * Shows the coupons tab as one of four galleries (printable, savings card, clipped, ad offers).
 * Each gallery is backed by a CouponGalleryHandler that owns the list cursors and adapters.
 * changeGallery and setNetworkAvailable release the current handler, build a new one with
 * createGalleryHandler, and call refreshGalleryView to redo the views, totals, list position,
 * switcher selection and action buttons. Search runs through either an action-bar SearchView or a
 * SearchEdit box; both feed setSearchTerm, which asks the handler to filter. An
 * OffersBroadcastReceiver is registered only between onResume and onPause and tracks loading and
 * refresh broadcasts. Savings-card adds run on AddToSavingsCardThread, which reports back through
 * a Handler holding the activity weakly.
 */
package com.obletix.GroceryIQ.couponing;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.LoginActivity;
import com.obletix.GroceryIQ.MainTabActivity;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.RegisterUserActivity;
import com.obletix.GroceryIQ.ads.AdManager;
import com.obletix.GroceryIQ.analytics.AnalyticsManager;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.app.ActionBarUtils;
import com.obletix.GroceryIQ.app.ActionSearchViewEventListener;
import com.obletix.GroceryIQ.app.ActionSearchViewListener;
import com.obletix.GroceryIQ.app.MainTabActionBarInfo;
import com.obletix.GroceryIQ.app.MainTabBaseNetworkListActivity;
import com.obletix.GroceryIQ.app.ViewSwitcherEvents;
import com.obletix.GroceryIQ.core.FixedPointMath;
import com.obletix.GroceryIQ.core.HideKeyboardOnListScroll;
import com.obletix.GroceryIQ.core.SimpleListCursorAdapter;
import com.obletix.GroceryIQ.loyaltycardadmin.LoyaltyCardSelectStoreActivity;
import com.obletix.GroceryIQ.widget.SearchEdit;
import com.obletix.mobile.couponing.AddOffersToCardsMessage;
import com.obletix.mobile.couponing.Offer;
import com.obletix.mobile.couponing.OffersProviderOperations;
import com.obletix.mobile.couponing.OffersProviderTableDefs;
import com.obletix.mobile.networking.NetworkActivityHelper;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.networking.NetworkLogging;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.util.AppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CouponGalleryActivity extends MainTabBaseNetworkListActivity implements CouponGalleryServices,
		AdManager.OffersViewListener, DialogInterface.OnClickListener, View.OnClickListener, ActionSearchViewListener,
		ActionBarInfo.ActionBarInfoCallBacks, ViewSwitcherEvents.ItemSelectedListener, SearchEdit.OnTextChangeListener,
		SearchEdit.OnCloseListener {

	public static final String INTENT_EXTRA_CATEGORY_NAME = "com.obletix.GroceryIQ.CATEGORY_NAME";
	public static final String INTENT_EXTRA_CATEGORY_ID = "com.obletix.GroceryIQ.CATEGORY_ID";
	/**
	 * Carries comma-separated offer ids; showCategory switches to the printable gallery and
	 * scrolls only to the first id.
	 */
	public static final String INTENT_EXTRA_SPONSORED_OFFERS = "INTENT_EXTRA_SPONSORED_OFFERS";
	public static final String INTENT_EXTRA_COUPON_GALLERY_TYPE = "INTENT_EXTRA_COUPON_GALLERY_TYPE";
	/**
	 * Both broadcast actions are handled by OffersBroadcastReceiver while the activity is resumed:
	 * loading shows the progress indicator, and refresh requeries the gallery.
	 */
	public static final String ACTION_REFRESH_UI = "com.obletix.GroceryIQ.couponing.REFRESH_UI";
	public static final String ACTION_COUPONS_INCOMPLETE = "com.obletix.GroceryIQ.couponing.LOADING_COUPONS";
	/**
	 * Read from the launch intent in onCreate and from the tab intent extras in onResume. The
	 * gallery-type extra goes through GalleryType.valueOf, so it must name an enum constant
	 * exactly or valueOf throws.
	 */
	public static final String ACTION_SWITCH_GALLERY_TYPE = "com.obletix.GroceryIQ.couponing.SWITCH_GALLERY_TYPE";
	public static final String ACTION_SHOW_CATEGORY = "com.obletix.GroceryIQ.couponing.SHOW_CATEGORY";

	/**
	 * Bit flags tested against the R.integer.coupon_gallery_type resource; for example a resource
	 * value of 5 enables the printable and offers galleries but not savings card.
	 */
	private static final int COUPON_GALLERY_PAH = 1;
	private static final int COUPON_GALLERY_S2C = 2;
	private static final int COUPON_GALLERY_OFFERS = 4;

	/**
	 * Request code for OfferDetailsActivity; the clipped result handler only reacts to results
	 * carrying this code.
	 */
	private static final int ACTIVITY_OFFER_DETAILS = 100;
	/**
	 * Dialog id used with showDialog, and with removeDialog in resetJumpToCategoryDialog so that
	 * the next show builds the dialog again.
	 */
	private static final int DIALOG_JUMP_TO_CATEGORY = 1;

	private static final String TAG = "giq_userdata";
	private static final int MIN_TABLET_WIDTH = 480;

	private ListView m_listView;
	private View m_couponGalleryFooter;
	private TextView m_couponGalleryFooterText;
	private ViewGroup m_adContainer;
	private AdManager m_adManager;
	/**
	 * Set by the broadcast receiver; onResume, initSearch and cancelSearch read it to decide
	 * whether the progress indicator should be visible.
	 */
	private boolean m_couponsLoading;
	private MenuItem m_emailCouponsActionItem;
	private MenuItem m_jumpToCategoryActionItem;
	private MenuItem m_searchActionItem;
	private ImageButton m_sendEmailButton;
	private ImageButton m_jumpToCategoryButton;
	/**
	 * Running totals shown in the footer; updateSelectionTotal replaces both with values built
	 * from the handler's aggregate cursors.
	 */
	private FixedPointMath.Number m_totalPrice = new FixedPointMath.Number(0, 1);
	private FixedPointMath.Number m_selectedPrice = new FixedPointMath.Number(0, 1);
	private int m_numberItems = 0;
	private int m_numberSelectedItems = 0;
	private GalleryType m_galleryType;
	private OffersBroadcastReceiver m_broadcastReceiver;
	private TextView m_emptyText;
	private AlertDialog m_jumpToCategoryDialog;
	private ListAdapter m_jumpToCategoryAdapter;
	/**
	 * First visible list row for each gallery. It is saved on pause and before a gallery switch,
	 * restored after refresh and resume, and written to the instance state bundle.
	 */
	private HashMap<GalleryType, Integer> m_couponGalleryListPosition = new HashMap<GalleryType, Integer>();
	private ProgressBar m_progressIndicator;
	private static final String CURRENT_GALLERY_BUNDLE_KEY = "CurrentGallery";
	private static final String SEARCH_TERM_BUNDLE_KEY = "GallerySearchTerm";
	/**
	 * Format for per-gallery bundle keys, e.g. "GalleryListPosition:PRINTABLE".
	 */
	private static final String LIST_POSITION_BUNDLE_KEY = "GalleryListPosition:%s";
	/**
	 * Created on the UI thread in onCreate, so messages posted to it by AddToSavingsCardThread are
	 * handled on that thread.
	 */
	private Handler m_addToSavingsCardHandler;
	private Dialog m_loginDialog;
	private Dialog m_savingsCardDialog;
	private Dialog m_addRequiredCardDialog;
	private AlertDialog m_networkDialog;
	private CouponGalleryViewSwitcherAdapter m_viewSwitcherAdapter;
	protected View m_networkDownView = null;
	/**
	 * Makes the first setNetworkAvailable call do its full work even when the value matches the
	 * default false of m_isNetworkAvailable.
	 */
	private boolean m_networkAvailableSet = false;
	private boolean m_isNetworkAvailable;
	private CouponGalleryHandler m_galleryHandler;
	private SearchEdit m_searchEditText;
	/**
	 * True from initSearch until cancelSearch; onResume re-enters search when it is still set.
	 */
	private boolean m_searchMode;
	private ActionSearchViewEventListener m_searchViewListener;
	private SearchView m_searchView;
	private Spinner m_gallerySwitcher;
	private ImageButton m_searchButton;
	private String m_searchTerm;
	private long m_startTime;

	/**
	 * Ordinals matter: the current gallery is saved by ordinal, switcher item ids are turned back
	 * into constants with values(), and the navigation fallback computes positions from ordinals,
	 * so reordering the constants changes all three mappings.
	 */
	public static enum GalleryType {
		PRINTABLE, SAVINGSCARD, CLIPPED, OFFERS;
	}

	@Override
	public int getProgressDialogMessage() {
		// Only the savings-card gallery supplies a progress message resource; the other galleries
		// return -1.
		if (m_galleryType == GalleryType.SAVINGSCARD) {
			return R.string.add_to_card_message;
		}
		return -1;
	}

	@Override
	public String getLogTag() {
		return this.getClass().getName();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return this;
	}

	/**
	 * Built lazily and cached. The query takes the distinct category descriptions that match the
	 * current handler's where clause, sorted by category, for the jump-to-category dialog.
	 */
	private ListAdapter getJumpToCategoryAdapter() {
		if (m_jumpToCategoryAdapter == null) {
			Cursor cursor = getContentResolver().query(OffersProviderOperations.OpOffersList.CONTENT_URI,
					new String[] { "DISTINCT " + OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYDESC },
					m_galleryHandler.getWhereClause(), null,
					OffersProviderTableDefs.OffersTableDef.QUALIFIED_CATEGORYDESC);

			try {
				m_jumpToCategoryAdapter = new SimpleListCursorAdapter(this, cursor, 0, android.R.layout.simple_list_item_1,
						android.R.id.text1);
			} finally {
				cursor.close();
			}
		}
		return m_jumpToCategoryAdapter;
	}

	private int getTotalNumber() {
		return m_numberItems;
	}

	private int getTotalSelected() {
		return m_numberSelectedItems;
	}

	private FixedPointMath.Number getTotalPrice() {
		return m_totalPrice;
	}

	private FixedPointMath.Number getClippedPrice() {
		return m_selectedPrice;
	}

	/**
	 * Chooses among three plural strings. With nothing selected it shows the total count and total
	 * price. With selections but no regular items it shows only the selected count and clipped
	 * price. With both it shows total count, selected count and clipped price; e.g. 12 items with
	 * 3 selected takes the third branch.
	 */
	private String getGalleryFooterText() {
		String dispText;
		Resources resources = getResources();
		if (getTotalSelected() == 0) {
			// The plural form is chosen by the first count argument, and the same count is also
			// passed as the first format argument.
			dispText = String.format(resources.getQuantityString(R.plurals.coupon_gallery_footer_text, getTotalNumber(), getTotalNumber(),
					getTotalPrice().getCurrencyStringValue(this)));
		} else if (getTotalNumber() == 0) {
			dispText = String.format(resources.getQuantityString(R.plurals.coupon_gallery_footer_text_clipped_view, getTotalSelected(),
					getTotalSelected(), getClippedPrice().getCurrencyStringValue(this)));
		} else {
			dispText = String
					.format(resources.getQuantityString(R.plurals.coupon_gallery_footer_text_clipped, getTotalNumber(), getTotalNumber(),
							getTotalSelected(), getClippedPrice().getCurrencyStringValue(this)));
		}
		return dispText;
	}

	/**
	 * Sponsored offers (a featured program's offer ids, comma separated) take precedence over a
	 * category name; the list scrolls to the first of them. Either one switches to the printable
	 * gallery before scrolling.
	 */
	private void showCategory(Intent intent) {
		String offerId;
		offerId = intent.getStringExtra(INTENT_EXTRA_SPONSORED_OFFERS);
		if (offerId != null) {
			changeGallery(GalleryType.PRINTABLE);
			scrollToOffer(offerId.split(",")[0]);
		} else {
			String categoryName = intent.getStringExtra(INTENT_EXTRA_CATEGORY_NAME);
			if (categoryName != null) {
				changeGallery(GalleryType.PRINTABLE);
				scrollToCategory(categoryName);
			}
		}
	}

	/**
	 * Sets which views are visible for the current gallery; bindGalleryViews and
	 * refreshGalleryView both call it. Without an action bar, the search and jump buttons are
	 * wired here and m_searchButton is first assigned here, so other code null-checks it.
	 */
	private void initializeGalleryViews() {
		if (!isActionBarSupported()) {
			m_jumpToCategoryButton.setOnClickListener(this);
			m_searchButton = (ImageButton)findViewById(R.id.search_button);
			m_searchButton.setOnClickListener(this);
		}
		m_sendEmailButton.setOnClickListener(this);
		switch (m_galleryType) {
		case PRINTABLE:
		case SAVINGSCARD:
			// Clears the search box whenever a list gallery is shown.
			m_searchEditText.setText("");
			m_listView.setVisibility(View.VISIBLE);
			m_couponGalleryFooter.setVisibility(View.VISIBLE);
			if (!isActionBarSupported()) {
				m_searchButton.setVisibility(View.VISIBLE);
				m_jumpToCategoryButton.setVisibility(View.VISIBLE);
			}
			if (m_adManager != null) {
				m_adManager.setOffersViewViewable(false);
				m_adContainer.setVisibility(View.GONE);
			}
			break;
		case CLIPPED:
			if (!isActionBarSupported()) {
				m_searchButton.setVisibility(View.GONE);
				m_jumpToCategoryButton.setVisibility(View.GONE);
			}
			m_searchEditText.setVisibility(View.GONE);
			if (m_adManager != null) {
				m_adManager.setOffersViewViewable(false);
				m_adContainer.setVisibility(View.GONE);
			}
			m_couponGalleryFooter.setVisibility(View.VISIBLE);
			m_listView.setVisibility(View.VISIBLE);
			// Only the clipped gallery registers for context menus; onCreateContextMenu adds a
			// delete item for its rows.
			m_listView.setOnCreateContextMenuListener(this);
			m_listView.setDivider(null);
			m_listView.setDividerHeight(0);
			break;
		case OFFERS:
			// The OFFERS branch uses m_adContainer and m_adManager without a null check;
			// bindGalleryViews sets them only when the offers flag is supported.
			m_adContainer.setVisibility(View.VISIBLE);
			m_adManager.setOffersViewViewable(true);
			m_searchEditText.setVisibility(View.GONE);
			if (!isActionBarSupported()) {
				m_searchButton.setVisibility(View.GONE);
				m_jumpToCategoryButton.setVisibility(View.GONE);
			}
			m_listView.setVisibility(View.GONE);
			m_couponGalleryFooter.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Enters search mode. It hides the keyboard on list scroll, turns off recommended offers for
	 * that handler type and hides the loading indicator. It then prepares the SearchView or the
	 * SearchEdit box with the stored term, and finally sets m_searchMode and recomputes the action
	 * buttons.
	 */
	private void initSearch() {
		m_listView.setOnTouchListener(new HideKeyboardOnListScroll(m_listView));
		if (m_galleryHandler instanceof RecommendedCouponsHandler) {
			((RecommendedCouponsHandler)m_galleryHandler).setShowRecommendedOffers(false);
		}
		if (m_couponsLoading) {
			if (m_progressIndicator.getVisibility() == View.VISIBLE) {
				m_progressIndicator.setVisibility(View.GONE);
			}
		}
		if (isActionBarSupported()) {
			// On a split action bar without a hardware menu key the SearchView gets right padding
			// taken from ActionBarUtils.
			if (ActionBarUtils.isActionBarSplit(this)) {
				if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
					m_searchView.setPadding(0, 0, ActionBarUtils.getSearchViewPaddingRight(this), 0);
				}
			}
			// Passing false shows the stored term without submitting it.
			m_searchView.setQuery(getSearchTerm(), false);
			m_searchView.setOnQueryTextListener(m_searchViewListener);
			m_searchView.setOnCloseListener(m_searchViewListener);
		} else {
			m_gallerySwitcher.setVisibility(View.GONE);
			m_searchButton.setVisibility(View.GONE);
			m_searchEditText.setVisibility(View.VISIBLE);
			m_searchEditText.setText(getSearchTerm());
			m_searchEditText.setOnCloseListener(this);
			m_searchEditText.setOnTextChangedListener(this);
			// Without an action bar the switcher spinner and search button are hidden and the edit
			// box takes their place until cancelSearch reverses this.
			m_searchEditText.showKeyboard();
		}
		m_searchMode = true;
		updateActionButtons();
	}

	/**
	 * Order matters. The switcher adapter is filled from the resource flags before
	 * bindGalleryViews attaches it to the spinner. The gallery type is settled before its handler
	 * is created. The clipped and offers entries are added later, by updateSelectionTotal and
	 * onOffersViewLoaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coupon_gallery_activity);
		m_viewSwitcherAdapter = new CouponGalleryViewSwitcherAdapter(this);
		if (isGalleryTypeSupported(COUPON_GALLERY_PAH)) {
			m_viewSwitcherAdapter.addGalleryType(GalleryType.PRINTABLE);
		}
		if (isGalleryTypeSupported(COUPON_GALLERY_S2C)) {
			m_viewSwitcherAdapter.addGalleryType(GalleryType.SAVINGSCARD);
		}
		m_galleryType = GalleryType.PRINTABLE;
		Intent intent = getIntent();
		if (TextUtils.equals(intent.getAction(), ACTION_SWITCH_GALLERY_TYPE)) {
			String gallery = intent.getStringExtra(INTENT_EXTRA_COUPON_GALLERY_TYPE);
			if (!TextUtils.isEmpty(gallery)) {
				// valueOf throws IllegalArgumentException for a name that matches no constant.
				m_galleryType = GalleryType.valueOf(gallery);
			}
		}
		m_galleryHandler = createGalleryHandler(m_galleryType);
		// Results from savings-card network threads come back through this handler.
		m_addToSavingsCardHandler = new AddToSavingsCardHandler(this);
		bindGalleryViews();
		final MainTabActivity parent = getMainTabActivity();
		if (parent != null) {
			parent.registerOfferActivity(this);
		}
		// Created here but registered only in onResume, with one registration for each action.
		m_broadcastReceiver = new OffersBroadcastReceiver();
		trackGalleryViewed();
	}

	/**
	 * The clipped gallery has no event name, so no event is recorded when it is shown.
	 */
	private void trackGalleryViewed() {
		String eventName = null;
		if (GalleryType.PRINTABLE == m_galleryType)
			eventName = "pah.Visit.gallery";
		if (GalleryType.SAVINGSCARD == m_galleryType)
			eventName = "s2c.Visit.gallery";
		if (GalleryType.OFFERS == m_galleryType)
			eventName = "ad.Visit.offer";

		if (eventName != null) {
			AnalyticsManager.getInstance().recordEvent(eventName);
		}
	}

	private void bindGalleryViews() {
		m_searchEditText = (SearchEdit)findViewById(R.id.coupons_search_box);
		m_listView = getListView();
		m_couponGalleryFooter = findViewById(R.id.coupons_tab_footer);
		m_couponGalleryFooterText = (TextView)findViewById(R.id.coupons_footer_text);

		m_emptyText = (TextView)findViewById(R.id.empty_text);
		m_sendEmailButton = (ImageButton)findViewById(R.id.email_coupons_button);
		m_jumpToCategoryButton = (ImageButton)findViewById(R.id.category_jump_button);
		m_gallerySwitcher = (Spinner)findViewById(R.id.gallery_switcher);
		m_gallerySwitcher.setAdapter(m_viewSwitcherAdapter);
		m_gallerySwitcher.setOnItemSelectedListener(new ViewSwitcherEvents.ClassicListener(this));
		// The progress bar id depends on whether the action bar is supported.
		m_progressIndicator = (ProgressBar)findViewById(isActionBarSupported() ? R.id.ics_loading_indicator : R.id.coupons_progress);

		// The ad container and ad manager are looked up only when the offers flag is set, so they
		// stay null otherwise.
		if (isGalleryTypeSupported(COUPON_GALLERY_OFFERS)) {
			m_adContainer = (ViewGroup)findViewById(R.id.hidden_offer_container);
			m_adManager = ((GroceryIQApp)getApplication()).getAdManager();
		}
		initializeGalleryViews();
	}

	private boolean isGalleryTypeSupported(int galleryType) {
		return isGalleryTypeSupported(this, galleryType);
	}

	/**
	 * Tests one flag bit of the resource; e.g. a resource value of 3 supports PAH and S2C. Any
	 * argument other than the three constants throws IllegalArgumentException.
	 */
	public static boolean isGalleryTypeSupported(Context context, int galleryType) {
		boolean supported;
		int galleryTypeFlags = context.getResources().getInteger(R.integer.coupon_gallery_type);
		switch (galleryType) {
		case COUPON_GALLERY_PAH:
			supported = (galleryTypeFlags & 1) == 1;
			break;
		case COUPON_GALLERY_S2C:
			supported = (galleryTypeFlags & 2) == 2;
			break;
		case COUPON_GALLERY_OFFERS:
			supported = (galleryTypeFlags & 4) == 4;
			break;
		default:
			throw new IllegalArgumentException("Unsupported galleryType requested");
		}
		return supported;
	}

	/**
	 * Request codes other than ACTIVITY_OFFER_DETAILS are forwarded to super; the OK-and-CouponId
	 * check below still runs for every code.
	 */
	protected void onActivityResultSaveToCardCoupons(int requestCode, int returnCode, Intent data) {
		if (requestCode != ACTIVITY_OFFER_DETAILS) {
			super.onActivityResult(requestCode, returnCode, data);
		}

		if (returnCode == RESULT_OK) {
			if (data != null) {
				String id = data.getStringExtra("CouponId");
				if (id != null) {
					// Cursors are released and the coupons cursor requeried before addCoupon looks
					// the id up, so the lookup sees current rows.
					m_galleryHandler.releaseCursors();
					m_galleryHandler.getCouponsCursor().requery();
					SaveToCardCouponsHandler.CouponLocator couponInfo = ((SaveToCardCouponsHandler)m_galleryHandler).addCoupon(id);
					// A position of -1 means addCoupon returned nothing to add, so no network
					// thread starts; totals are updated either way.
					if (couponInfo.Position != -1) {
						new AddToSavingsCardThread(couponInfo.Position, couponInfo.RowId).start();
					}
					updateSelectionTotal();
				}
			}
		}
	}

	/**
	 * super is always called. An OK result from the details screen clears the clipped coupons and
	 * returns to the printable gallery, cancel does nothing, and any other code shows the
	 * email-problem dialog.
	 */
	protected void onActivityResultClippedCoupons(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_OFFER_DETAILS) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				((ClippedCouponsHandler)m_galleryHandler).clearClippedCoupons();
				changeGallery(GalleryType.PRINTABLE);
				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				showDialog(ClippedCouponsHandler.DIALOG_EMAIL_PROBLEM);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent data) {
		// Result handling is chosen by the gallery that is current when the result arrives.
		switch (m_galleryType) {
		case SAVINGSCARD:
			onActivityResultSaveToCardCoupons(requestCode, returnCode, data);
			break;
		case CLIPPED:
			onActivityResultClippedCoupons(requestCode, returnCode, data);
			break;
		default:
			super.onActivityResult(requestCode, returnCode, data);
			break;
		}
	}

	/**
	 * Does nothing when the type is unchanged. Search is cancelled while the old handler is still
	 * in place, and the list position is saved under the old type before m_galleryType changes.
	 * The old handler then releases its adapters and cursors and detaches the list adapter. The
	 * jump dialog is reset because its categories came from the old handler's where clause.
	 */
	private void changeGallery(GalleryType galleryType) {
		if (galleryType != m_galleryType) {
			if (m_searchMode) {
				cancelSearch();
			}
			saveListSelectionPosition();
			// A second check covers search mode held by the handler itself even when m_searchMode
			// is false.
			if (m_galleryHandler.isSearchMode()) {
				cancelSearch();
			}
			m_galleryHandler.releaseAdapters();
			m_galleryHandler.releaseCursors();
			m_galleryHandler.setGalleryListAdapter(null);
			resetJumpToCategoryDialog();
			m_galleryType = galleryType;
			m_galleryHandler = createGalleryHandler(m_galleryType);
			trackGalleryViewed();
			refreshGalleryView();
		}
	}

	/**
	 * The list position is restored after refreshGallery and the totals, because the restore
	 * compares the saved row against the list's current count.
	 */
	private void refreshGalleryView() {
		initializeGalleryViews();
		m_galleryHandler.refreshGallery();
		updateSelectionTotal();
		restoreListSelectionPosition();
		updateViewSwitcherSelection();
		updateActionButtons();
	}

	/**
	 * Email shows only with network, at least one selected coupon, the printable or clipped
	 * gallery, and no search. Search shows with network, a non-empty list and the printable or
	 * savings-card gallery. Jump shows with network, a non-empty list, no search and any gallery
	 * except offers.
	 */
	private void updateActionButtons() {
		boolean showEmailCoupons = (m_isNetworkAvailable && m_numberSelectedItems > 0 && (m_galleryType == GalleryType.PRINTABLE || m_galleryType == GalleryType.CLIPPED) && !m_searchMode);
		boolean showSearch = (m_isNetworkAvailable && m_listView.getCount() > 0 && (m_galleryType == GalleryType.PRINTABLE || m_galleryType == GalleryType.SAVINGSCARD));
		boolean showJumpToCatgory = (m_isNetworkAvailable && m_listView.getCount() > 0 && m_galleryType != GalleryType.OFFERS && !m_searchMode);
		if (isActionBarSupported()) {
			// Menu items are null until dispatchCreateOptionsMenu has run, so each is checked.
			if (m_emailCouponsActionItem != null) {
				m_emailCouponsActionItem.setVisible(showEmailCoupons);
			}

			if (m_searchActionItem != null) {
				// While searching, the search item is not hidden; the SearchView is kept expanded
				// instead.
				if (m_searchMode) {
					if (m_searchView.isIconified()) {
						m_searchView.setIconified(false);
					}
				} else {
					m_searchActionItem.setVisible(showSearch);
				}
			}
			if (m_jumpToCategoryActionItem != null) {
				m_jumpToCategoryActionItem.setVisible(showJumpToCatgory);
			}
		} else {
			// The search button is left alone while searching, because initSearch has replaced it
			// with the edit box.
			if (!m_searchMode && m_searchButton != null) {
				showView(m_searchButton, showSearch);
			}
			if (m_jumpToCategoryButton != null) {
				showView(m_jumpToCategoryButton, showJumpToCatgory);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The classic search button and the menu search id both enter search mode; the SearchView
		// also reports its search click here.
		case R.id.search_button:
		case R.id.menu_button_search:
			initSearch();
			break;
		case R.id.category_jump_button:
			showDialog(DIALOG_JUMP_TO_CATEGORY);
			break;

		case R.id.email_coupons_button:
			sendCouponsEmail();
			break;
		case R.id.offer_details_button:
			showCouponDetails(v);
			break;
		// The pod view is stored in the button's tag. Its list position is found by offer id and
		// the click is handled as a printable toggle, which casts the handler to
		// PrintableCouponsHandler.
		case R.id.offer_primary_action:
			final OfferPodView podView = (OfferPodView)v.getTag();
			final int position = m_galleryHandler.getListPositionForOffer(String.valueOf(podView.getOfferId()));
			onListItemClickPrintableCoupons(position, podView.getRowId(), podView.getOfferId(), podView.getOfferState());
			break;
		}
	}

	private void sendCouponsEmail() {
		Intent displayEmailIntent = new Intent(this, EmailCouponsActivity.class);
		// Uses the clipped handler's email request code, not ACTIVITY_OFFER_DETAILS.
		startActivityForResult(displayEmailIntent, ClippedCouponsHandler.EMAIL_REQUEST_CODE);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open SearchView or visible search box; only when neither is open
		// does it leave the screen.
		if (m_searchView != null && !m_searchView.isIconified()) {
			cancelSearch();
		} else if (!isActionBarSupported() && m_searchEditText.getVisibility() == View.VISIBLE) {
			cancelSearch();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Leaves search mode. setSearchTerm("") re-runs the handler search with an empty term only if
	 * the term actually changed. The loading indicator comes back if coupons are still loading.
	 */
	private void cancelSearch() {
		m_searchMode = false;
		setSearchTerm("");
		m_listView.setOnTouchListener(null);
		if (m_galleryHandler instanceof RecommendedCouponsHandler) {
			((RecommendedCouponsHandler)m_galleryHandler).setShowRecommendedOffers(true);
		}
		if (m_couponsLoading) {
			m_progressIndicator.setVisibility(View.VISIBLE);
		}
		if (isActionBarSupported()) {
			m_searchView.setPadding(0, 0, 0, 0);
			// Listeners are removed before the query is cleared, so setQuery("") does not call
			// back into setSearchTerm.
			m_searchView.setOnCloseListener(null);
			m_searchView.setOnQueryTextListener(null);
			m_searchView.setQuery("", false);
			m_searchView.setIconified(true);
			// Assumes the search menu item exists whenever the action bar is supported.
			m_searchActionItem.collapseActionView();
		} else {
			m_searchEditText.setOnCloseListener(null);
			m_searchEditText.setOnTextChangedListener(null);
			m_searchEditText.hideKeyboard();
			m_searchEditText.setVisibility(View.GONE);
			m_searchButton.setVisibility(View.VISIBLE);
			m_gallerySwitcher.setVisibility(View.VISIBLE);
		}
		updateActionButtons();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The jump dialog is recognised by identity; the chosen index is read from the cached
		// adapter.
		if (dialog == m_jumpToCategoryDialog) {
			String cat = (String)m_jumpToCategoryAdapter.getItem(which);
			scrollToCategory(cat);
		} else if (m_galleryType == GalleryType.SAVINGSCARD && m_isNetworkAvailable) {
			Intent intent;
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				if (dialog == m_loginDialog) {
					intent = new Intent(this, LoginActivity.class);
					this.startActivity(intent);
				}
				break;
			case DialogInterface.BUTTON_POSITIVE:
				if (dialog == m_loginDialog) {
					intent = new Intent(this, RegisterUserActivity.class);
					startActivityForResult(intent, SaveToCardCouponsHandler.REQ_CODE_LOGIN);
				} else if (dialog == m_savingsCardDialog) {
					intent = new Intent(this, LoyaltyCardSelectStoreActivity.class);
					startActivityForResult(intent, SaveToCardCouponsHandler.REQ_CODE_SAVINGS_CARDS);
				} else if (dialog == m_addRequiredCardDialog) {
					intent = new Intent(this, LoyaltyCardSelectStoreActivity.class);
					this.startActivity(intent);
				}
				break;
			}
		}
	}

	/**
	 * In the clipped gallery the row background set by onCreateContextMenu is restored first. Item
	 * id 1 is the delete entry; views that are not ClippedOfferView return false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		if (m_galleryType == GalleryType.CLIPPED) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			info.targetView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer);
			switch (item.getItemId()) {
			case 1:
				if (!(info.targetView instanceof ClippedOfferView)) {
					return false;
				}
				final ClippedOfferView offerView = (ClippedOfferView)info.targetView;
				((ClippedCouponsHandler)m_galleryHandler).deleteClippedCoupon(offerView.getRowId(), offerView.getOfferId());
				updateSelectionTotal();
				// Deleting the last clipped coupon removes the clipped entry from the switcher and
				// returns to the printable gallery.
				if (m_galleryHandler.getCouponsAdapter().getCount() == 0) {
					m_viewSwitcherAdapter.removeGalleryType(GalleryType.CLIPPED);
					changeGallery(GalleryType.PRINTABLE);
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Selects the current gallery in the action-bar list or the spinner; a type missing from the
	 * switcher (-1) leaves the selection unchanged.
	 */
	private void updateViewSwitcherSelection() {
		if (m_viewSwitcherAdapter != null) {
			int position = m_viewSwitcherAdapter.getItemPosition(m_galleryType);
			if (position != -1) {
				if (isActionBarSupported()) {
					ActionBar actionBar = getMainTabActivity().getActionBar();
					// The action bar is only updated while it is in list navigation mode.
					if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
						actionBar.setSelectedNavigationItem(position);
					}
				} else {
					m_gallerySwitcher.setSelection(position);
				}
			}
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		if (m_galleryType == GalleryType.CLIPPED) {
			// Redraws rows so the highlighted background is cleared when the menu closes without a
			// choice.
			getListView().invalidateViews();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (m_galleryType == GalleryType.CLIPPED) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// Highlights the pressed row, titles the menu from its pod_title text and adds a
			// single delete item with id 1.
			info.targetView.findViewById(R.id.clipped_offer_layout).setBackgroundResource(R.drawable.pod_clipped_offer_selected);
			TextView item;
			item = (TextView)info.targetView.findViewById(R.id.pod_title);
			menu.setHeaderTitle(item.getText());
			menu.add(0, 1, 0, R.string.delete_text);
		}
	}

	/**
	 * Each gallery has its own handler class; the casts in the click and result paths depend on
	 * this mapping.
	 */
	private CouponGalleryHandler createGalleryHandler(GalleryType galleryType) {
		CouponGalleryHandler handler;
		switch (galleryType) {
		case PRINTABLE:
			handler = new PrintableCouponsHandler(this);
			break;
		case SAVINGSCARD:
			handler = new SaveToCardCouponsHandler(this);
			break;
		case CLIPPED:
			handler = new ClippedCouponsHandler(this);
			break;
		case OFFERS:
			handler = new AdOffersGalleryHandler(this);
			break;
		default:
			throw new IllegalArgumentException("Invalid gallery type");
		}
		return handler;
	}

	@Override
	protected void onDestroy() {
		// When finishing, finish() has already unregistered and released, so that work is skipped
		// here.
		if (!isFinishing()) {
			final MainTabActivity parent = getMainTabActivity();
			if (parent != null) {
				parent.unRegisterOfferActivity(this);
			}
			m_galleryHandler.releaseAdapters();
			m_galleryHandler.releaseCursors();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list adapter is detached while stopped and reattached from the handler in onStart.
		m_galleryHandler.setGalleryListAdapter(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_galleryHandler.setGalleryListAdapter(m_galleryHandler.getCouponsAdapter());
	}

	@Override
	protected void onPause() {
		// The position is saved before the handler goes dormant.
		saveListSelectionPosition();
		m_galleryHandler.dormant();

		if (m_broadcastReceiver != null) {
			// The receiver is unregistered and cleared; onResume creates a new one when the field
			// is null.
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}

		if (m_progressIndicator != null) {
			if (m_couponsLoading) {
				m_progressIndicator.setVisibility(View.GONE);
			}
		}
		// Records how long the view was shown, from the start time stored at the end of onResume.
		final UserActionTracking tracking = UserActionTracking.getInstance(this);
		tracking.trackEvent("ShowedView", tracking.getSessionId(), "Coupons", null, m_startTime,
				Long.valueOf(System.currentTimeMillis()));

		GroceryIQUtils.hideKeyboard(m_listView);
		GroceryIQUtils.memoryDump("End of Coupons onPause");
		super.onPause();
	}

	/**
	 * Order matters. The launch intent is passed again through onNewIntent, and network state is
	 * applied, which may rebuild the handler. The gallery is refreshed before the receiver is
	 * registered, and search is resumed. Last, any tab intent is handled: show-category cancels
	 * search first, and switch-gallery returns early because changeGallery already refreshes and
	 * restores.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onNewIntent(getIntent());
		setNetworkAvailable(((GroceryIQApp)getApplication()).isNetworkAvailable());
		m_galleryHandler.refreshGallery();

		if (m_broadcastReceiver == null) {
			m_broadcastReceiver = new OffersBroadcastReceiver();
		}
		// Two registrations of the same receiver, one for each action.
		registerReceiver(m_broadcastReceiver, new IntentFilter(ACTION_COUPONS_INCOMPLETE));
		registerReceiver(m_broadcastReceiver, new IntentFilter(ACTION_REFRESH_UI));

		if (m_progressIndicator != null) {
			if (m_couponsLoading) {
				m_progressIndicator.setVisibility(View.VISIBLE);
			}
		}

		if (m_searchMode) {
			if (isActionBarSupported()) {
				m_searchView.setIconified(false);
			}
			// initSearch sets up the search views; the handler search then runs again with the
			// stored term.
			initSearch();
			m_galleryHandler.searchForCoupons(getSearchTerm());
		}
		m_startTime = System.currentTimeMillis();
		// The ad offers view is created once; its load callback later adds the offers gallery to
		// the switcher.
		if (isGalleryTypeSupported(COUPON_GALLERY_OFFERS) && !m_adManager.isOffersViewAvailable()) {
			m_adManager.createOffersView(m_adContainer, this);
		}
		Intent tabIntent = getMainTabActivity().getTabIntentExtras(MainTabActivity.TabIdentifier.TAB_COUPONS, 0, true);
		if (tabIntent != null) {
			String intentAction = tabIntent.getAction();
			if (TextUtils.equals(intentAction, ACTION_SHOW_CATEGORY)) {
				if (m_searchMode) {
					cancelSearch();
				}
				showCategory(tabIntent);
			} else if (TextUtils.equals(intentAction, ACTION_SWITCH_GALLERY_TYPE)) {
				GalleryType gallery = GalleryType.valueOf(tabIntent.getStringExtra(INTENT_EXTRA_COUPON_GALLERY_TYPE));

				// Clipped is not always listed in the switcher, so it is added before switching to
				// it.
				if (gallery == GalleryType.CLIPPED && !m_viewSwitcherAdapter.isGalleryTypeSupported(GalleryType.CLIPPED)) {
					m_viewSwitcherAdapter.addGalleryType(GalleryType.CLIPPED);
				}
				changeGallery(gallery);
				return;
			} else {
				restoreListSelectionPosition();
			}
		} else {
			restoreListSelectionPosition();
		}
		// The offers gallery has no coupon totals, so they are skipped.
		if (m_galleryType != GalleryType.OFFERS)
			updateSelectionTotal();
	}

	/**
	 * Scrolls the chosen category's row to the top. The handler returns -1 for an unknown
	 * category, and any position up to the list count is passed to setSelectionFromTop.
	 */
	private void scrollToCategory(String categoryName) {
		if (categoryName != null) {
			final int position = m_galleryHandler.getListPositionForCategory(categoryName);
			if (position != -1) {
				if (m_listView != null) {
					if (position <= m_listView.getCount()) {
						m_listView.setSelectionFromTop(position, 0);
					}
				}
			}
		}
	}

	/**
	 * Same as scrollToCategory, but the row is found by offer id.
	 */
	private void scrollToOffer(String offerId) {
		if (offerId != null) {
			final int position = m_galleryHandler.getListPositionForOffer(offerId);
			if (position != -1) {
				if (m_listView != null) {
					if (position <= m_listView.getCount()) {
						m_listView.setSelectionFromTop(position, 0);
					}
				}
			}
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// In the savings-card gallery, the message for dialog id 302 is rebuilt from the handler's
		// store list each time the dialog is shown.
		if (m_galleryType == GalleryType.SAVINGSCARD) {
			switch (id) {
			case 302:
				String storeSelection = ((SaveToCardCouponsHandler)m_galleryHandler).buildStoreList();
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.add_required_card_message, storeSelection));
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
			}
		}
	}

	/**
	 * Nothing happens when no position was saved for the current gallery or the saved row exceeds
	 * the list count.
	 */
	private void restoreListSelectionPosition() {
		Integer position = m_couponGalleryListPosition.get(m_galleryType);
		if (position != null) {
			if (m_listView != null) {
				if (position <= m_listView.getCount()) {
					m_listView.setSelectionFromTop(position.intValue(), 0);
				}
			}
		}
	}

	private void saveListSelectionPosition() {
		if (m_listView != null) {
			saveListSelectionPosition(m_listView.getFirstVisiblePosition());
		}
	}

	/**
	 * Stored under whichever gallery is current at call time, so callers must save before changing
	 * m_galleryType.
	 */
	private void saveListSelectionPosition(int position) {
		if (m_listView != null) {
			m_couponGalleryListPosition.put(m_galleryType, position);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Missing keys read as 0, so each gallery gets a position.
		for (GalleryType galleryType : GalleryType.values()) {
			int position = state.getInt(String.format(LIST_POSITION_BUNDLE_KEY, galleryType.name()));
			m_couponGalleryListPosition.put(galleryType, position);
		}
		// The gallery is restored from its ordinal; the search term may be null if none was saved.
		m_galleryType = GalleryType.values()[state.getInt(CURRENT_GALLERY_BUNDLE_KEY)];
		m_searchTerm = state.getString(SEARCH_TERM_BUNDLE_KEY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		for (GalleryType galleryType : GalleryType.values()) {
			Integer listPosition = m_couponGalleryListPosition.get(galleryType);
			// Galleries with no saved position are written as 0.
			int i = listPosition != null ? listPosition.intValue() : 0;
			outState.putInt(String.format(LIST_POSITION_BUNDLE_KEY, galleryType.name()), i);
		}
		outState.putInt(CURRENT_GALLERY_BUNDLE_KEY, m_galleryType.ordinal());
		outState.putString(SEARCH_TERM_BUNDLE_KEY, m_searchTerm);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs only when availability changes or on the first call. Offline, it adds the network-down
	 * overlay once with addContentView, then reuses it, hides and disables the list and releases
	 * the handler. Online, it hides the overlay, re-enables the list and rebuilds the handler for
	 * the current m_galleryType before a full refresh.
	 */
	public void setNetworkAvailable(boolean available) {
		if (NetworkLogging.isLoggable()) {
			NetworkLogging.logv("Network Available = " + available);
		}
		if (m_isNetworkAvailable != available || m_networkAvailableSet == false) {
			m_networkAvailableSet = true;
			m_isNetworkAvailable = available;
			if (!available) {
				if (m_networkDownView == null) {
					LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					View networkDown = layoutInflater.inflate(R.layout.network_down_content, null);
					addContentView(networkDown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					m_networkDownView = networkDown;
				}
				m_networkDownView.setVisibility(View.VISIBLE);
				m_listView.setVisibility(View.GONE);
				m_listView.setClickable(false);
				m_listView.setEnabled(false);
				m_galleryHandler.releaseAdapters();
				m_galleryHandler.releaseCursors();
			} else {
				if (m_networkDownView != null) {
					m_networkDownView.setVisibility(View.GONE);
				}
				m_listView.setEnabled(true);
				m_listView.setClickable(true);
				m_listView.setVisibility(View.VISIBLE);
				if (isActionBarSupported()) {
					updateActionButtons();
				}
				m_galleryHandler.releaseAdapters();
				m_galleryHandler.releaseCursors();
				// A new handler is built even if the type is the same, so the gallery is queried
				// afresh after the network returns.
				m_galleryHandler = createGalleryHandler(m_galleryType);
				refreshGalleryView();
			}
		}
	}

	/**
	 * Unregisters the activity from the tab host, unregisters the receiver and releases handler
	 * resources before super.finish(); onDestroy skips this work when finishing.
	 */
	@Override
	public void finish() {
		final MainTabActivity parent = getMainTabActivity();
		if (parent != null) {
			parent.unRegisterOfferActivity(this);
		}

		if (m_broadcastReceiver != null) {
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		m_galleryHandler.releaseAdapters();
		m_galleryHandler.releaseCursors();

		m_networkDialog = null;
		m_networkDownView = null;
		super.finish();
	}

	/**
	 * Coupon toggles the offer's state and returns -1 when nothing changed. Otherwise the
	 * printable handler records the toggle, requeries and redraws, and then totals and buttons are
	 * updated.
	 */
	private void onListItemClickPrintableCoupons(int position, long rowId, long offerId, int offerState) {
		Coupon applicationCoupon = new Coupon(rowId, offerId, this);

		int newState = applicationCoupon.toggleCouponState(offerState);
		if (newState != -1) {
			final PrintableCouponsHandler handler = (PrintableCouponsHandler)m_galleryHandler;
			handler.trackCouponToggle(position, offerId, newState);
			handler.requeryCursors();
			handler.notifyDataSetChanged();
			updateSelectionTotal();
			updateActionButtons();
		}
	}

	/**
	 * Only offers in state 0 start an add. addCouponFromList returns a cursor position, or -1 when
	 * nothing is added. Totals are refreshed in either case.
	 */
	private void onListItemClickSaveToCardCoupons(int listPosition, long rowId, long offerId, int offerState) {
		if (offerState == 0) {
			int position = ((SaveToCardCouponsHandler)m_galleryHandler).addCouponFromList(listPosition, offerId);
			if (position != -1) {
				new AddToSavingsCardThread(position, rowId).start();
			}
		}
		updateSelectionTotal();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Taps are ignored offline and on rows that are not OfferPodView. Clipped rows do nothing,
		// and printable rows already in the Clipped state are not toggled.
		if (m_isNetworkAvailable) {
			if (v instanceof OfferPodView) {
				OfferPodView podView = (OfferPodView)v;
				switch (m_galleryType) {
				case SAVINGSCARD:
					onListItemClickSaveToCardCoupons(position, podView.getRowId(), podView.getOfferId(), podView.getOfferState());
					break;
				case CLIPPED:
					break;
				case PRINTABLE:
					if (podView.getOfferState() != Offer.OfferState.Clipped.state()) {
						onListItemClickPrintableCoupons(position, podView.getRowId(), podView.getOfferId(), podView.getOfferState());
					}
					break;
				}
			}
		}
	}

	/**
	 * Caches the menu items for updateActionButtons; any of them may be null. The SearchView gets
	 * the shared query listener, cap-words text input and a hint, and its search click goes to
	 * onClick.
	 */
	@Override
	public void dispatchCreateOptionsMenu(Menu _menu) {
		super.dispatchCreateOptionsMenu(_menu);
		m_emailCouponsActionItem = _menu.findItem(R.id.menu_button_emailcoupons);
		m_jumpToCategoryActionItem = _menu.findItem(R.id.menu_button_show_category);

		m_searchActionItem = _menu.findItem(R.id.menu_button_search);
		if (m_searchActionItem != null) {
			m_searchView = (SearchView)m_searchActionItem.getActionView();
			if (m_searchView != null) {
				m_searchViewListener = new ActionSearchViewEventListener(this);
				m_searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				m_searchView.setQueryHint(getResources().getString(R.string.coupons_search));
				m_searchView.setOnSearchClickListener(this);
			}
		}
		updateActionButtons();
	}

	@Override
	public boolean dispatchOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_button_emailcoupons:
			sendCouponsEmail();
			break;
		// The menu item opens the same jump dialog as the classic button.
		case R.id.menu_button_show_category:
			showDialog(DIALOG_JUMP_TO_CATEGORY);
			break;
		default:
			handled = super.dispatchOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (m_galleryType) {
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Maps the pressed view to a cursor row. The savings-card gallery has one adapter. The
	 * printable gallery can span several adapters, so the list position is first made local to the
	 * adapter that owns it and then turned into a cursor position. Other galleries return without
	 * action.
	 */
	private void showCouponDetails(View v) {
		if (m_listView != null) {
			CouponGalleryAdapter adapter;
			int position;
			int listPosition;
			Cursor cursor;
			final PrintableCouponsHandler handler;
			switch (m_galleryType) {
			case SAVINGSCARD:
				listPosition = m_listView.getPositionForView(v);
				position = m_galleryHandler.getCouponsAdapter().getCursorPositionFromListPosition(listPosition);
				cursor = m_galleryHandler.getCouponsCursor();

				break;
			case PRINTABLE:
				handler = (PrintableCouponsHandler)m_galleryHandler;
				listPosition = m_listView.getPositionForView(v);
				adapter = handler.getAdapterForListPosition(listPosition);
				position = handler.getAdapterPositionForListPosition(adapter, listPosition);
				position = adapter.getCursorPositionFromListPosition(position);
				cursor = adapter.getCursor();
				break;
			default:
				return;
			}
			showCouponDetails(cursor, position);
		}
	}

	/**
	 * The cursor is shared with the list adapter, so its position is saved and restored around the
	 * offer-id read.
	 */
	protected void showCouponDetails(Cursor cursor, int position) {
		int pos = cursor.getPosition();
		cursor.moveToPosition(position);
		String offerId = cursor.getString(cursor.getColumnIndex(OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID));
		cursor.moveToPosition(pos);
		Intent couponDetailIntent = new Intent(this, OfferDetailsActivity.class);
		couponDetailIntent.putExtra("CouponId", offerId);
		UserActionTracking.getInstance(getApplicationContext()).trackEvent("CouponGalleryViewedCouponDetails", offerId);
		// The result comes back to onActivityResult with ACTIVITY_OFFER_DETAILS.
		startActivityForResult(couponDetailIntent, ACTIVITY_OFFER_DETAILS);
	}

	/**
	 * Called once the ad offers view has loaded. The view stays hidden, and the listener is
	 * cleared so later loads do not add the entry again. OFFERS is added to the switcher, and the
	 * view is re-parented into m_adContainer.
	 */
	@Override
	public void onOffersViewLoaded() {
		m_adManager.setOffersViewViewable(false);
		m_adManager.setOffersViewListener(null);
		m_viewSwitcherAdapter.addGalleryType(GalleryType.OFFERS);
		m_viewSwitcherAdapter.notifyDataSetChanged();
		m_adManager.setOffersViewParent(m_adContainer);
	}

	private void showView(View view, boolean show) {
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateSelectionTotal() {
		// Does nothing while finishing. A null aggregate cursor leaves its count and sum at zero.
		if (!isFinishing()) {
			Cursor cursor;
			int column;
			int nPrice = 0;
			int nSelectedPrice = 0;
			int nNumberItems = 0;
			int nNumberSelectedItems = 0;

			cursor = m_galleryHandler.getRegularItemsCursor();
			if (cursor != null) {
				// Each aggregate cursor is read from its first row, using the "sum(value)" and
				// "count(value)" columns.
				cursor.moveToFirst();
				column = cursor.getColumnIndex("sum(value)");
				nPrice = cursor.getInt(column);
				column = cursor.getColumnIndex("count(value)");
				nNumberItems = cursor.getInt(column);
			}

			cursor = m_galleryHandler.getSelectedItemsCursor();
			if (cursor != null) {
				cursor.moveToFirst();
				column = cursor.getColumnIndex("sum(value)");
				nSelectedPrice = cursor.getInt(column);
				column = cursor.getColumnIndex("count(value)");
				nNumberSelectedItems = cursor.getInt(column);
			}
			// The integer sums become FixedPointMath numbers with 2 as the second argument,
			// replacing the (0, 1) starting values.
			m_totalPrice = new FixedPointMath.Number(nPrice, 2);
			m_selectedPrice = new FixedPointMath.Number(nSelectedPrice, 2);
			m_numberItems = nNumberItems;
			m_numberSelectedItems = nNumberSelectedItems;
			showView(m_sendEmailButton, m_numberSelectedItems > 0);
			m_couponGalleryFooterText.setText(getGalleryFooterText());
			// The footer stays visible while there is at least one selected or regular item.
			showView(m_couponGalleryFooter, m_numberSelectedItems > 0 || getTotalNumber() > 0);
			switch (m_galleryType) {
			case PRINTABLE:
				boolean clippedSupported = m_viewSwitcherAdapter.isGalleryTypeSupported(GalleryType.CLIPPED);
				// In the printable gallery the clipped entry follows the selection: the first
				// selected coupon adds it and deselecting the last removes it.
				if (m_numberSelectedItems > 0 && !clippedSupported) {
					m_viewSwitcherAdapter.addGalleryType(GalleryType.CLIPPED);
				} else if (m_numberSelectedItems == 0 && clippedSupported) {
					m_viewSwitcherAdapter.removeGalleryType(GalleryType.CLIPPED);
				}
				break;
			case SAVINGSCARD:
				break;
			case CLIPPED:
			case OFFERS:
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The savings-card dialogs are kept in fields so the shared onClick can tell them apart by
		// identity; the activity is the listener for every button.
		Dialog dialog;
		switch (id) {
		case SaveToCardCouponsHandler.DIALOG_LOGIN:
			m_loginDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.savings_card_err_login).setNeutralButton(R.string.show_login, this)
					.setPositiveButton(R.string.show_register, this).setNegativeButton(R.string.ok, this).create();
			dialog = m_loginDialog;
			break;
		case SaveToCardCouponsHandler.DIALOG_SAVINGS_CARDS:
			m_savingsCardDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.savings_card_err_savings_card)
					.setPositiveButton(R.string.savings_card_err_add_card_btn, this)
					.setNegativeButton(R.string.dialog_cancel, this).create();
			dialog = m_savingsCardDialog;
			break;
		case SaveToCardCouponsHandler.DIALOG_ADD_REQUIRED_CARD:
			m_addRequiredCardDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.add_card, this).setNegativeButton(R.string.dialog_cancel, this)
					.setMessage(R.string.add_required_card_message).create();
			dialog = m_addRequiredCardDialog;
			break;
		case DIALOG_JUMP_TO_CATEGORY:
			// Uses the lazily built category adapter, so the dialog reflects the gallery and
			// search term current when it is created.
			m_jumpToCategoryDialog = new AlertDialog.Builder(this).setTitle(R.string.coupons_jump_to_category_title).setCancelable(true)
					.setAdapter(getJumpToCategoryAdapter(), this).create();
			dialog = m_jumpToCategoryDialog;
			break;
		case ClippedCouponsHandler.DIALOG_EMAIL_PROBLEM:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.coupons_err_network_msg2)
					.setPositiveButton(R.string.ok, this).create();
			break;
		case CouponGalleryHandler.DIALOG_NETWORK:
			// The OK button has no listener, so it only dismisses.
			m_networkDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.coupons_err_network_title).setMessage(R.string.coupons_err_network_msg).setPositiveButton(R.string.ok, null)
					.create();
			dialog = m_networkDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public String getSearchTerm() {
		return m_searchTerm;
	}

	private void setSearchTerm(String searchTerm) {
		// No-op when the term is unchanged (two nulls count as equal). Otherwise it re-runs the
		// handler search, recomputes buttons and drops the jump dialog so it is rebuilt on next
		// show.
		if (!TextUtils.equals(searchTerm, m_searchTerm)) {
			m_searchTerm = searchTerm;
			m_galleryHandler.searchForCoupons(m_searchTerm);
			updateActionButtons();
			resetJumpToCategoryDialog();
		}
	}

	@Override
	public MainTabActionBarInfo getActionBarInfo() {
		// Action-bar list navigation uses the same switcher adapter as the spinner, with this
		// activity receiving the callbacks.
		MainTabActionBarInfo tabInfo = new MainTabActionBarInfo(MainTabActivity.TabIdentifier.TAB_COUPONS, getResources()
				.getString(R.string.coupons_tab_name), false);
		tabInfo.title = "";
		tabInfo.subTitle = "";
		tabInfo.navigationListAdapter = m_viewSwitcherAdapter;
		tabInfo.navigationMode = ActionBar.NAVIGATION_MODE_LIST;
		tabInfo.navigationListener = new ViewSwitcherEvents.ActionBarListener(this);
		tabInfo.actionBarInfoCallBacks = this;
		tabInfo.activityFooter = R.id.coupons_tab_header;
		tabInfo.menuLayout = R.menu.coupon_gallery_activity_menu;
		tabInfo.menuGroup = R.id.menugroup_coupon_gallery_activity;
		return tabInfo;
	}

	@Override
	public int getActionBarNavigationListPosition() {
		// The position is looked up in the switcher. If the current type is missing from it, the
		// fallback assumes enum order and that only CLIPPED can be missing before OFFERS.
		int position = m_viewSwitcherAdapter.getItemPosition(m_galleryType);
		if (position != -1) {
			return position;
		}
		return (m_galleryType == GalleryType.OFFERS) && !m_viewSwitcherAdapter.isGalleryTypeSupported(GalleryType.CLIPPED) ? m_galleryType
				.ordinal() - 1 : m_galleryType.ordinal();
	}

	@Override
	public boolean onViewSwitcherItemSelected(int itemPosition, long itemId) {
		// The item id is used as a GalleryType ordinal.
		GalleryType galleryType = GalleryType.values()[(int)itemId];
		changeGallery(galleryType);
		return true;
	}

	@Override
	public boolean onSearchViewClose() {
		cancelSearch();
		// Returns false after cancelling search.
		return false;
	}

	@Override
	public boolean onSearchViewQueryTextSubmit(String query) {
		// Submitting only stores the term and hides the keyboard; filtering already happened
		// through text-change callbacks.
		m_searchTerm = query;
		GroceryIQUtils.hideKeyboard(m_listView);
		return false;
	}

	@Override
	public boolean onSearchViewQueryTextChange(String newText) {
		setSearchTerm(newText);
		return false;
	}

	@Override
	public void OnSearchEditTextChanged(SearchEdit searchEdit, Editable text) {
		// Edits in the classic search box filter through the same setSearchTerm path as the
		// SearchView.
		setSearchTerm(text.toString());
	}

	@Override
	public void onSearchEditClose(SearchEdit searchEdit) {
		cancelSearch();
	}

	private void resetJumpToCategoryDialog() {
		m_jumpToCategoryAdapter = null;
		if (m_jumpToCategoryDialog != null) {
			removeDialog(DIALOG_JUMP_TO_CATEGORY);
			m_jumpToCategoryDialog = null;
		}
	}

	/**
	 * Started by onResume, and stopped by onPause or finish.
	 */
	private class OffersBroadcastReceiver extends BroadcastReceiver {
		public OffersBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Loading broadcast: marks coupons as loading, shows the indicator and switches the
			// empty text to the retrieving message.
			if (intentAction.equals(ACTION_COUPONS_INCOMPLETE)) {
				if (m_progressIndicator != null) {
					m_couponsLoading = true;
					m_progressIndicator.setVisibility(View.VISIBLE);
				}
				if (m_emptyText != null) {
					m_emptyText.setText(R.string.retrieving_offers);
				}
			} else if (intentAction.equals(ACTION_REFRESH_UI)) {
				// Refresh broadcast: requeries the current adapter's cursor; refresh and totals
				// run only when the requery succeeds. Loading then ends and the empty text becomes
				// the no-matches message.
				if (m_galleryHandler != null && m_galleryHandler.getCouponsAdapter() != null) {
					Cursor cursor = m_galleryHandler.getCouponsAdapter().getCursor();
					if (cursor != null) {
						if (cursor.requery()) {
							m_galleryHandler.refreshGallery();
							updateSelectionTotal();
						}
					}
				}

				if (m_progressIndicator != null) {
					m_couponsLoading = false;
					m_progressIndicator.setVisibility(View.GONE);
				}

				if (m_emptyText != null) {
					m_emptyText.setText(R.string.no_matches);
				}
			}
			// Buttons are recomputed for either action, since list size and loading state may have
			// changed.
			updateActionButtons();
		}
	}

	/**
	 * Runs one savings-card add on the network helper; the offer id, row id and cursor position
	 * are fixed when the thread is built.
	 */
	private class AddToSavingsCardThread extends NetworkActivityHelper.NetworkThread {
		long m_rowId;
		int m_position;
		String m_offerId;

		public AddToSavingsCardThread(int position, long rowId) {
			// Qualified superclass call, because NetworkThread is an inner class of the activity's
			// mNetworkHelper.
			CouponGalleryActivity.this.mNetworkHelper.super();
			m_rowId = rowId;
			m_position = position;
			// The offer id is read here, on the calling UI thread. The coupons cursor is shared
			// with the list adapter, so its position is saved and restored around the read.
			Cursor cursor = m_galleryHandler.getCouponsCursor();
			int pos = cursor.getPosition();
			cursor.moveToPosition(m_position);
			m_offerId = cursor.getString(cursor.getColumnIndex(OffersProviderTableDefs.OffersTableDef.QUALIFIED_OFFERID));
			cursor.moveToPosition(pos);
		}

		@Override
		public void runNetworkOperation() {
			// Runs at maximum thread priority.
			setPriority(Thread.MAX_PRIORITY);
			String offerId = m_offerId;

			// The request names a single offer, with the user id from the key store and device and
			// OS values from AppInfo.
			AddOffersToCardsMessage.Request request = new AddOffersToCardsMessage.Request();
			ArrayList<String> couponList = new ArrayList<String>();
			couponList.add(offerId);
			request.setCouponList(couponList);
			request.setUserId(GroceryIQApp.getKeyStore().getUserId());
			request.setDeviceId(AppInfo.getInstance().getAppInstallationId());
			request.setOSName(AppInfo.getInstance().getOSName());

			AddOffersToCardsMessage.Response response = new AddOffersToCardsMessage.Response();

			// A failed request or a reply other than Status OK takes the error path: no row is
			// updated and no coupon is added to the list.
			boolean networkAvailable = NetworkHandler.SendRequest(request, response, AppInfo.getInstance())
					&& "OK".equals(response.getResponseValues().get("Status"));
			if (networkAvailable) {
				ContentValues updateValues = new ContentValues();
				// On success the row's savings-card and coupon state columns are updated through
				// the content provider by row id.
				updateValues.put(OffersProviderTableDefs.OffersTableDef.QUALIFIED_SC_STATE, Integer.valueOf(3));
				updateValues.put(OffersProviderTableDefs.OffersTableDef.QUALIFIED_CPN_STATE, Integer.valueOf(0));
				Uri itemUri = ContentUris.withAppendedId(OffersProviderOperations.OpOffersList.CONTENT_URI, m_rowId);
				getContentResolver().update(itemUri, updateValues, null, null);

				ArrayList<Integer> positions = new ArrayList<Integer>();
				positions.add(Integer.valueOf(m_position));

				// The coupon is also added to the list, and an added-to-card event is tracked.
				Coupon applicationCoupon = new Coupon(m_rowId, Long.valueOf(offerId), CouponGalleryActivity.this);
				applicationCoupon.addToList();

				UserActionTracking tracking = UserActionTracking.getInstance(getApplicationContext());
				tracking.trackEvent("CouponGalleryCouponAddedToCard", offerId);
				// The UI work is posted to the handler because this method runs off the UI thread.
				m_addToSavingsCardHandler.sendEmptyMessage(R.id.msg_finish);
			} else {
				m_addToSavingsCardHandler.sendEmptyMessage(R.id.msg_show_network_error);
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference, so messages left in the queue do not keep it
	 * alive; a cleared reference drops the message.
	 */
	private static class AddToSavingsCardHandler extends Handler {
		private WeakReference<CouponGalleryActivity> m_couponGalleryActivityWeakReference;

		public AddToSavingsCardHandler(CouponGalleryActivity couponGalleryActivity) {
			m_couponGalleryActivityWeakReference = new WeakReference<CouponGalleryActivity>(couponGalleryActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			CouponGalleryActivity couponGalleryActivity = m_couponGalleryActivityWeakReference.get();
			if (couponGalleryActivity != null) {
				switch (msg.what) {
				case R.id.msg_finish:
					// On success the coupons cursor is requeried and a toast is shown on the main
					// tab activity.
					couponGalleryActivity.m_galleryHandler.getCouponsCursor().requery();

					Toast.makeText(couponGalleryActivity.getMainTabActivity(), R.string.message_adding_savings_card_offer,
							Toast.LENGTH_SHORT).show();
					break;
				case R.id.msg_show_savings_card_dialog:
					couponGalleryActivity.showDialog(SaveToCardCouponsHandler.DIALOG_SAVINGS_CARDS);
					break;
				case R.id.msg_show_network_error:
					// Network failure shows the gallery network dialog.
					couponGalleryActivity.showDialog(CouponGalleryHandler.DIALOG_NETWORK);
					break;
				}
			}
		}
	}

}
