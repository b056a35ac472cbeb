/*
 * Shows and edits one grocery item row, loaded from the content URI and "_id" extra of the
 * launching intent, as a ListView of per-field handler rows. onCreate queries that row once into a
 * managed cursor and sorts it into a list, favorite or history item by its cleared and favorite
 * columns. It then builds the handlers in display order, all sharing that cursor, and each handler
 * reports edits back through dataChanged, which requeries the cursor and refreshes the adapter.
 * Buttons, or action bar menu items, add the item to the current list, add or remove a favorites
 * row, or remove the item. Removing a favorite first asks for confirmation in a dialog. Edit
 * dialogs are built in onCreateDialog from the static view and listener fields, which onDestroy
 * clears.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.GroceryIQUtils;
import com.obletix.GroceryIQ.GroceryList;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.app.ActionBarBaseActivity;
import com.obletix.GroceryIQ.app.ActionBarInfo;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;
import com.obletix.mobile.userdata.UserDataTableDefs;
import com.obletix.mobile.userdata.UserDataTableDefs.ListItemsTableDef;

import java.util.ArrayList;

// ============================================================================
public final class ItemDetailActivity extends ActionBarBaseActivity
              implements View.OnClickListener, DetailHandler.DataChangeListener,
              DialogInterface.OnClickListener
{
   public  static final String TAG = "ItemDetails";

   /* change values for adapter notification */
   public  static final int ATTRIBUTE_CHANGED    = 1;
   /**
    * Codes a handler passes to dataChanged; dataChanged decides from the code whether to requery
    * the cursor, refresh offers or only redraw rows.
    */
   public  static final int DESCRIPTION_CHANGED  = 2;
   public  static final int PACKAGING_CHANGED    = 3;
   public  static final int ITEM_CHANGED         = 4;
   public  static final int QUANTITY_CHANGED     = 5;
   public  static final int AISLE_CHANGED        = 6;
   public  static final int LIST_CHANGED         = 7;
   public  static final int PRODUCTIMAGE_CHANGED = 8;
   /**
    * Title resource read only when the quantity dialog is built in onCreateDialog; it is public
    * and static, so whatever value it holds at that moment is used.
    */
   public  static       int mTitle;

   /* create dialog id for descriptions (note that item is handled by product handler) */
   public  static final int DIALOG_DETAIL_DESCRIPTION = 101;
   /**
    * Ids passed to showDialog and switched on in onCreateDialog; the edit and error ids answer
    * through mOnClickListener, the two unfavorite ids through this activity's own onClick.
    */
   public  static final int DIALOG_DETAIL_MAIN        = 102;
   public  static final int DIALOG_DETAIL_NOTE        = 103;
   public  static final int DIALOG_DETAIL_PRICE       = 104;
   public  static final int DIALOG_PRICE_ERROR        = 105;
   public  static final int DIALOG_DETAIL_QUANTITY    = 106;
   public  static final int DIALOG_QUANTITY_ERROR     = 107;
   public  static final int DIALOG_UNFAVORITE_FAVORITE_ITEM = 108;
   public  static final int DIALOG_UNFAVORITE_LIST_ITEM     = 109;

   /**
    * Static so onCreateDialog can read a view and listener set from outside this class; onDestroy
    * nulls both so they no longer point at views or listeners of a destroyed activity.
    */
   public static View                       mTextDialogView  = null;
   public static DialogInterface.OnClickListener mOnClickListener = null;

   /**
    * Order of this list is the row order in the adapter and also the order in which
    * writeDataForFavorites is called when collecting values.
    */
   private ArrayList<DetailHandler> mHandlers  = new ArrayList<DetailHandler>();
   private long                     mCategoryId;
   private Uri                      mCurrentUri;
   public  ListView                 mListView;
   private DetailListAdapter        mAdapter;
   /**
    * Row id from the intent extra "_id", or -1 when the extra is absent; it is appended to
    * mCurrentUri to address the row.
    */
   private long                     mId;
   /**
    * Obtained through managedQuery, so the activity manages the cursor's lifecycle; every handler
    * reads from this same cursor.
    */
   private Cursor                   mCursor        = null;
   private DescriptionHandler       mDescriptionHandler;
   /**
    * String resource id for the title; stays 0 when the row is none of list, favorite or history,
    * and getActionBarInfo reads it too.
    */
   private int                      mTitleStr;
   /**
    * Both dialog fields are kept so onClick can tell by identity which dialog's positive button
    * was pressed.
    */
   private Dialog                   mUnfavoriteFavoriteItem;
   private Dialog                   mUnfavoriteListItem;
   /**
    * Null until onCreateOptionsMenu runs; updateFavoriteButtonState only touches it when the
    * action bar is supported.
    */
   private MenuItem                 mFavoriteMenuItem = null;

   /* Set if detail activity is launched from favorites list. */
   private boolean                  mLaunchedFromFavoritesList;

   /* Flag holds if this is a favorite item. */
   private boolean                  mIsFavoriteItem;

   /* Flag holds if this is from the history table. */
   private boolean                  mIsHistoryItem;
   
   /* This flag will be set (to the row Id) if there is a favorite that is a pretty
      good match with the item being displayed. */
   private long                     mLastFavoriteItemRowId;

   /**
    * Besides showing the title, its text is passed as the item name when makeFavorite calls
    * insertToFavoritesDedup.
    */
   private TextView                 mEditTitle;

   /* Manage the add to favorites button. */
   private ButtonHandler   mAddToFavoritesHandler;
   /**
    * Created in every case but shown only without an action bar, and only for a favorite opened
    * from the favorites list, where it replaces the favorites button.
    */
   private ButtonHandler   mAddToListHandler;
   /* Manage offers button. */
   private OffersHandler    mOffersHandler;

   /* App flow tracking start programmable timestamp in mSec.
      Starts when activity resumes and triggers on pause or other
      mid-flow activty calls that display their own analytics.
      mStartTime is updated in onResume() to an appropriate system time. */
   private  long  mStartTime;

   /**
    * Loads the row, classifies it, builds and orders the handlers, decides favorite status and
    * then attaches the adapter; the favorite lookup needs the handlers already in mHandlers, and
    * the adapter is created last so it sees the complete list.
    */
   @Override
   // ----------------------------------------------------------------------------
   //
   protected void onCreate(Bundle savedInstanceState)
   // ----------------------------------------------------------------------------
   {
      GroceryIQPreferences preferences;
      String             weightUnits;

      super.onCreate(savedInstanceState);
      setContentView(R.layout.item_detail_activity);

      Intent   intent = getIntent();
             
      mId              = intent.getLongExtra("_id", -1);
      mCurrentUri      = intent.getData();
      mLastFavoriteItemRowId = -1;

      // With mId 42 this appends "/42" to the intent's URI; with no "_id" extra it appends "/-1".
      Uri retUri       = ContentUris.withAppendedId(mCurrentUri, mId);

      // PROJECTION lists every column the handlers and this class read, including cleared,
      // favorite, store id and brand.
      mCursor          = managedQuery(retUri, PROJECTION, null, null, null);

      /* Make sure retrieval worked. */
      if (mCursor.moveToFirst() == false)
      {
         // Without a row none of the handlers can be filled, so creation stops here instead of
         // showing an empty screen.
         throw new IllegalStateException("No cursor data retrieved for uri: " + retUri);
      }

      // Only the category column uses getColumnIndexOrThrow; the other columns are looked up with
      // getColumnIndex.
      mCategoryId       = mCursor.getLong(mCursor.getColumnIndexOrThrow(ListItemsTableDef.QUALIFIED_CATEGORYID));
      mIsHistoryItem    = mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CLEARED)) == 1;

      // Cleared 1 gives history; cleared 0 with favorite 1 gives favorite; cleared 0 with favorite
      // 0 gives list (see isListItem). At this point the flag reflects only the row itself, and it
      // is copied into mLaunchedFromFavoritesList before hasMatchingFavoriteItem may overwrite it.
      mIsFavoriteItem   = mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CLEARED)) == 0
                          && mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_FAVORITE)) == 1;

      /* Must have favorite status set before this call to initialize correctly. */
      mLaunchedFromFavoritesList = isFavoriteItem();

      /* test cursor data to determine if the item is from a list */
      int   deleteStr = 0;
      // Checks run list, then favorite, then history; a cleared value other than 0 or 1 matches
      // none, leaving both resource ids at 0.
      mTitleStr = 0;
      if (isListItem())
      {
         deleteStr = R.string.btn_delete_from_list;
         mTitleStr = R.string.edit_title_item;
      }
      else if (isFavoriteItem())
      {
         deleteStr = R.string.btn_delete_from_favorites;
         mTitleStr = R.string.edit_title_favorite;
      }
      else if (isHistoryItem())
      {
         deleteStr = R.string.btn_delete_from_history;
         mTitleStr = R.string.edit_title_history;
      }

      mEditTitle = (TextView) findViewById(R.id.activity_title_bar);
      mEditTitle.setText(mTitleStr);

      preferences  = GroceryIQApp.getPreferences();
      // The weight unit preference is cast to String and given to both the quantity and the price
      // handlers.
      weightUnits  = (String) preferences.getPreference(GroceryIQPreferences.ePreferenceId.WEIGHT_UNIT);

      /* setup name handler */
      ProductHandler productHandler = new ProductHandler(this);
      // Every handler gets the same row URI and shared cursor, so a requery in dataChanged updates
      // what all of them read.
      productHandler.setData(retUri, mCursor, true);
      productHandler.setDataChangeListener(this);

      /* setup quanity handler */
      QuantityHandler quantityHandler = new QuantityHandler(this);
      quantityHandler.setData(retUri, mCursor);
      quantityHandler.setWeightUnits(weightUnits);
      quantityHandler.setDataChangeListener(this);

      /* setup aisle handler */
      AisleHandler aisleHandler = new AisleHandler(this);
      aisleHandler.setData(retUri, mCursor, true);
      aisleHandler.setDataChangeListener(this);

      /* setup list handler */
      ListsHandler listsHandler = new ListsHandler(this);
      listsHandler.setData(retUri, mCursor, true);
      listsHandler.setDataChangeListener(this);

      /* setup description handler */
      mDescriptionHandler = new DescriptionHandler(this);
      mDescriptionHandler.setData(retUri, mCursor);
      mDescriptionHandler.setDataChangeListener(this);

      /* setup packaging handler */
      PackagingHandler packagingHandler = new PackagingHandler(this);
      
      packagingHandler.setData(retUri,mCursor);
      // The packaging handler also receives the bare row id in addition to the URI and cursor.
      packagingHandler.setData(mId);
      packagingHandler.setDataChangeListener(this);

      /* setup price handler */
      PriceHandler  priceHandler = new PriceHandler(this);
      priceHandler.setData(retUri, mCursor);
      priceHandler.setWeightUnits(weightUnits);
      // The price handler is given the quantity handler.
      priceHandler.setQuantityHandler(quantityHandler);
      priceHandler.setDataChangeListener(this);

      mOffersHandler = new OffersHandler(this);
      // mLastFavoriteItemRowId is guaranteed to be -1 here.
      mOffersHandler.setCategoryId(mCategoryId);
      // The category id is set before setData, and dataChanged sets it again whenever the aisle or
      // list changes.
      mOffersHandler.setData(retUri, mCursor);

      /* Manage the Add to favorites button. */
      mAddToFavoritesHandler = new ButtonHandler(this, R.layout.item_detail_favorite_button, R.id.button_favorites);
      // Button handlers are built here but added to mHandlers only when there is no action bar;
      // otherwise the menu items play their role.
      mAddToListHandler = new ButtonHandler(this, R.layout.item_detail_addtolist_button, R.id.button_list);

      /* "Delete" button always last item. */
      ButtonHandler mDeleteItemHandler = new ButtonHandler(this, R.layout.item_detail_delete_button, R.id.button_delete);
      // The delete button text is the resource picked above for the kind of item.
      mDeleteItemHandler.setButtonText(getResources().getString(deleteStr));

	   /* always add productHandler and quantityHandler first */
      mHandlers.add(productHandler);
      mHandlers.add(quantityHandler);

		/* Followed by all attributes (if present) */
		ArrayList<AttributeHandler> attributeHandlers = AttributeHandler.getAttributeHandlers(this, mCursor);
		if (attributeHandlers != null) {
			for (AttributeHandler  handler : attributeHandlers) {
				handler.setData(retUri, mCursor);
				handler.setDataChangeListener(this);
				mHandlers.add(handler);
			}
		}
      
      /* then the description handler */
      mHandlers.add(mDescriptionHandler);
      /* the packaging handler */
      /* If there is at least one package option. */
      if (packagingHandler.getAvailablePackagesCount() > 0)
      {
         // Packaging is shown only when the handler reports at least one package option.
         mHandlers.add(packagingHandler);
      }
      mHandlers.add(aisleHandler);
      mHandlers.add(listsHandler);
      mHandlers.add(priceHandler);
      // Offers are checked only here; when none exist the handler is still refreshed in onResume
      // and dataChanged, but it has no row.
      if( mOffersHandler.hasOffers() )
      {
        mHandlers.add(mOffersHandler);
      }

      /* If not launched from favorites, let's check for a matching favorite item to
       * tell the user if this item is already a favorite. It will change a field in
       * mLastFavoriteItemRowId that we can use to link to the record. */
      if( !mLaunchedFromFavoritesList )
      {
         /* Results in mIsFavoriteItem and mLastFavoriteItemRowId values. */
         mIsFavoriteItem = hasMatchingFavoriteItem();
      }

      // The favorite lookup above must run after mHandlers is filled, because it builds its query
      // from each handler's writeDataForFavorites; the button choice below then reads its result.
      if (!isActionBarSupported())
      {
          // The add-to-list button replaces the favorites button only for an item opened from the
          // favorites list that is still a favorite.
          if (isFavoriteItem() && mLaunchedFromFavoritesList)
          {
              mHandlers.add(mAddToListHandler);
          }
          else
          {
              mHandlers.add(mAddToFavoritesHandler);
          }
         mHandlers.add(mDeleteItemHandler);
         // Sets the favorites button text now; mListView is still null here, so the redraw step
         // inside is skipped.
         updateFavoriteButtonState();
      }

      /* create the adapter; history items are not editable */
      mAdapter = new DetailListAdapter(this, mHandlers, !isHistoryItem());
      mListView = (ListView) findViewById(R.id.listView1);
      mListView.setAdapter(mAdapter);

      return;
   }

    /**
     * With an action bar, hides delete when the URI is exactly the favorites URI, keeps the
     * favorite item for later icon changes and returns true; without one it returns false and
     * shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = false;

        super.onCreateOptionsMenu(menu);
        if (this.isActionBarSupported())
        {
            if (mCurrentUri.equals(OpFavoritesListItemSearch.CONTENT_URI))
            {
                // Favorite items don't have delete from history option
                MenuItem item = menu.findItem(R.id.button_delete);
                if (item != null)
                {
                    item.setVisible(false);
                }
            }
            // Saving the menu item lets updateFavoriteButtonState swap its icon whenever the
            // favorite status changes.
            mFavoriteMenuItem = menu.findItem(R.id.button_favorite);
            updateFavoriteButtonState();
            res = true;
        }

        return res;
    }

    /**
     * Home finishes the activity; delete and favorite run the same paths as the list buttons.
     * Unknown ids, and all ids when there is no action bar, return false so default handling
     * applies.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        if( this.isActionBarSupported() )
        {
            res = true;
            switch( item.getItemId() )
            {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.button_delete:
                    deleteButtonClick();
                    break;
                case R.id.button_favorite:
                    favoritesButtonClick();
                    break;

            default:
                res = false;
               break;
            }
        }

        return res;
    }

   /**
    * Redraws rows and reloads offers each time the activity returns, then starts the timing
    * interval that onPause reports.
    */
   @Override public void onResume()
   // ----------------------------------------------------------------------------
   {
      super.onResume();
      // Refresh list layout information
      mAdapter.notifyDataSetChanged();
      mOffersHandler.refreshData();
      /* Setup tracking timestamps. */
	  mStartTime = System.currentTimeMillis();

      return;
   }

   @Override protected void onPause()
   {
      super.onPause();

      // Hides the keyboard before the screen leaves, then reports the time from the onResume
      // timestamp to now.
      GroceryIQUtils.hideKeyboard(this);

      /* Send view timing information to tracker. */
      UserActionTracking tracker = UserActionTracking.getInstance(this);
      tracker.trackEvent("ShowedView", 
        tracker.getSessionId(), 
        "Item", 
        null, 
        mStartTime, 
        System.currentTimeMillis());

   }

   /**
    * Each handler's listener is cleared and its onDestroy run, the list is emptied, and the static
    * dialog fields are nulled before the superclass call.
    */
   @Override protected void onDestroy()
   {
      /* Make sure to call the onDestroy on all handlers which clean up the handler data. */
      for( DetailHandler handler : mHandlers )
      {
         handler.setDataChangeListener(null);
         handler.onDestroy();
      }

      mHandlers.clear();

      mTextDialogView  = null;
      mOnClickListener = null;

      super.onDestroy();
   }

   /**
    * Reads the cursor directly on every call rather than a cached flag, so after a requery it
    * reflects the current row; a list item that matches a favorite still counts as a list item.
    */
   public boolean isListItem()
   // ----------------------------------------------------------------------------
   {
      /* data is only in list item if not cleared and not favorite */
      return mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CLEARED)) == 0
          && mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_FAVORITE)) == 0;
   }
   
   /**
    * Unlike isListItem this returns a flag, which can be true for a list or history row that
    * matched a favorites row in hasMatchingFavoriteItem.
    */
   private boolean isFavoriteItem()
   // ----------------------------------------------------------------------------
   {
       return mIsFavoriteItem;
   }

   private boolean isHistoryItem()
   // ----------------------------------------------------------------------------
   {
       return mIsHistoryItem;
   }

   /**
    * Routes clicks from the three button rows by view id; any other id is ignored.
    */
   public void onClick(View view)
   {      
      switch (view.getId())
      {
         case R.id.button_list:
            addToListButtonClick();
            break;
         case R.id.button_delete:
            deleteButtonClick();
            break;
         case R.id.button_favorites:
            favoritesButtonClick();
            break;
      }
   }

   /*
    *  Copy the displayed item into the current list table. A row ID greater than -1
    *  means the insert was successful.
    */
   private void addToListButtonClick()
   {
      // Collects every handler's values through writeDataForFavorites, inserts them into the
      // current list and reads the new row id from the last path segment of the returned URI;
      // handlers then write data that needs that row id.
      long nRowID;

      ContentValues values = new ContentValues();

      for (DetailHandler handler : mHandlers)
      {
         handler.writeDataForFavorites(values);
      }

      // The insert URI is the current list URI followed by a segment 1 and then mId, for example
      // ".../1/42" for row 42.
      Uri insertUri = ContentUris.withAppendedId(OpCurrentListItemSearch.CONTENT_URI, 1);

      String      id;
      Uri         listItemUri   = ContentUris.withAppendedId(insertUri, mId);

      listItemUri    = getContentResolver().insert(listItemUri, values);

      id          = listItemUri.getLastPathSegment();
      // parseLong throws NumberFormatException if the last segment is not numeric; a value of -1
      // or less skips the extra writes and tracking below.
      nRowID      = Long.parseLong(id);

      ((GroceryIQApp) getApplication()).setCurrentRowId(0, nRowID);

      if( nRowID > -1 )
      {
         /* Let the handlers write the data that needs the new row id. */
         for (DetailHandler handler : mHandlers)
         {
            handler.writeExtraDataForFavorites(nRowID);
         }


         UserActionTracking   tracker  = UserActionTracking.getInstance(this.getApplicationContext());

         // Only favorite and history origins are tracked; adding a plain list item sends no event.
         if (isFavoriteItem())
         {
            tracker.trackEvent("AddFromFavItemDetailsToList");
         }
         else if (isHistoryItem())
         {
            tracker.trackEvent("AddFromHistoryItemDetailsToList");
         }
      }

      // Shows the outcome based on the URI the insert returned.
      GroceryIQUtils.displayItemInsertStatus(this, listItemUri);

      return;
   }

   /**
    * Removing a favorite always asks first, and the dialog depends on whether the screen was
    * opened from the favorites list; adding a favorite happens at once.
    */
   private void favoritesButtonClick()
   {
      if (isFavoriteItem())
      {
         if( mLaunchedFromFavoritesList )
         {
             showDialog(DIALOG_UNFAVORITE_FAVORITE_ITEM);
         }
         else
         {
             showDialog(DIALOG_UNFAVORITE_LIST_ITEM);
         }
      }
      else
      {
          toggleFavoritesState();
      }
   }

   /**
    * The flag is flipped only after the action, because makeFavorite and unfavorite each check it
    * first and would do nothing if it had already changed; the button then shows the new state.
    */
   private void toggleFavoritesState()
   {
      if (isFavoriteItem())
      {
          unfavorite();
      }
      else
      {
          makeFavorite();
      }
      mIsFavoriteItem = !isFavoriteItem();

      updateFavoriteButtonState();
   }

   /**
    * Inserts a favorites row built from all handler values plus the row's store id, passes the
    * result through insertToFavoritesDedup, then writes handler extras, matches offers and
    * invalidates the cached item count for that store.
    */
   protected void makeFavorite()
   {
     if (false == isFavoriteItem()) {
       ContentValues values = new ContentValues();
       for (DetailHandler handler : mHandlers)
       {
         handler.writeDataForFavorites(values);
       }

      /* Write store Id value. */
      int         nStoreId;
      // The store id comes from the displayed row and goes both into the new favorite and into the
      // cache removal.
      nStoreId    = mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_STOREID));

      values.put( ListItemsTableDef.QUALIFIED_STOREID, nStoreId );

       Uri insertUri = ContentUris.withAppendedId(OpFavoritesListItemSearch.CONTENT_URI, 1);

      Uri         listItemUriReturned;
      Uri         listItemUri   = ContentUris.withAppendedId(insertUri, mId);
      String      id;
      long        nRowID;

      listItemUriReturned    = getContentResolver().insert(listItemUri, values);
      // The URI from the dedup step replaces the insert result, so the row id below is whatever
      // that helper returns, using the title text, description, category, row id and values.
      listItemUriReturned = GroceryIQUtils.insertToFavoritesDedup(this, listItemUriReturned, mEditTitle.getText().toString(), mDescriptionHandler.getDescription(), mCategoryId, mId, values);

      id          = listItemUriReturned.getLastPathSegment();
      nRowID      = Long.parseLong(id);

      ((GroceryIQApp) getApplication()).setCurrentRowId(1, nRowID);

      // Extras, offers and tracking run only for a row id above -1, but mLastFavoriteItemRowId is
      // set afterwards in every case, so unfavorite later falls back to mId when the insert
      // reported -1.
      if( nRowID > -1 )
      {
         /* Let the handlers write the data that needs the new row id. */
         for (DetailHandler handler : mHandlers)
         {
            handler.writeExtraDataForFavorites(nRowID);
         }

         /* Check for offer matches for this item. */
         String strBrand    = mCursor.getString(mCursor.getColumnIndex(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND));
         // The brand comes from the displayed row, and offers are matched against the new
         // favorites row id together with the current category.
         ItemRecord.matchOffers(nRowID, mCategoryId, strBrand, this);
         UserActionTracking   tracker  = UserActionTracking.getInstance(this.getApplicationContext());

          // isListItem reads the cursor row, so this still tells where the item came from after it
          // becomes a favorite.
          if( isListItem() )
         {
            tracker.trackEvent("AddFromListItemDetailsToFav");
         }
         else if( isHistoryItem() )
         {
            tracker.trackEvent("AddFromHistoryItemDetailsToFav");
         }
      }
      /* Save the row ID in case the user immediately attempts to delete it. */
      mLastFavoriteItemRowId  = nRowID;
     
      /* register the change in item count. */
      GroceryList.ItemCountCache.remove(nStoreId, 2);

      Toast.makeText(this, R.string.message_favorites_singular, Toast.LENGTH_SHORT).show();
     }
   }

   /**
    * Marks a favorites row deleted rather than removing it. The target is mLastFavoriteItemRowId
    * on the favorites URI when known, otherwise mId on the intent URI; for example a list item
    * matched to favorite 7 updates favorites/7, while a favorite opened from its list with no
    * saved id updates its own row.
    */
   protected void unfavorite()
   {
     if (isFavoriteItem()) {
       ContentValues values = new ContentValues();  /* Used to set tags for the item. */
       
       long 		 nRowID;
		 Uri   		 listItemUri;
		 Uri         rowURI;	   
       
       if( mLastFavoriteItemRowId > -1 )
       {
          nRowID        = mLastFavoriteItemRowId;
          listItemUri   = OpFavoritesListItemSearch.CONTENT_URI;        
       }
       else
       {
          nRowID        = mId;
          listItemUri   = mCurrentUri;        
       }
       
       rowURI         = ContentUris.withAppendedId(listItemUri, nRowID);
       
       UserActionTracking   tracker  = UserActionTracking.getInstance(this.getApplicationContext());

       values.put(ListItemsTableDef.QUALIFIED_DELETED, 1);
       // Setting deleted to 1 keeps the row in the table; hasMatchingFavoriteItem requires deleted
       // 0, so the row no longer counts as a match.
       getContentResolver().update(rowURI, values, null, null);

      /* Get store Id. */
      int         nStoreId;
      // The store id is read from the displayed row, not from the favorites row being marked, and
      // its cached item count is dropped.
      nStoreId    = mCursor.getInt(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_STOREID));

      /* register the change in item count. */
      GroceryList.ItemCountCache.remove(nStoreId, 2);

       tracker.trackEvent("FavItemDeletedFromItemDetails");
       
       // Reset so that a later unfavorite without a new match or insert targets mId again.
       mLastFavoriteItemRowId  = -1;
	  
       Toast.makeText(this, R.string.message_unfavorite, Toast.LENGTH_SHORT).show();
     }
   }

   /**
    * Builds a selection from the handler values for category, display title and subtitle, adds not
    * cleared, not deleted and favorite, and takes the first matching row. For category 5, title
    * "Milk" and no subtitle the arguments are 5, Milk, 0, 0, 1; a match stores its row id, and no
    * match leaves mLastFavoriteItemRowId unchanged.
    */
   private boolean hasMatchingFavoriteItem()
   {
       ContentValues        values;
       boolean              bFoundMatch;

       values       = new ContentValues();
       bFoundMatch  = false;
      for (DetailHandler handler : mHandlers)
      {
         handler.writeDataForFavorites(values);
      }

       ArrayList<String>  arrQueryArgs;
       StringBuilder      sbSelection;
       String             strKey;
       String             strSelectionClause;

       arrQueryArgs       = new ArrayList<String>();
       sbSelection        = new StringBuilder();

       /* Include any generic item attributes for the selection query (such as category id). */
       for( String key : FAVORITE_MATCH_SELECTION_KEYS )
       {
          // getAsString converts stored numbers to text; a key the handlers did not write gives
          // null and so does not narrow the query.
          strKey = values.getAsString(key);

          /* If the key is included in the item being search for add it to the selection query. */
          if( strKey != null )
          {
             // Each key clause ends in " AND ", which is safe because the cleared clause always
             // follows.
             strSelectionClause = String.format("%s = ? AND ", key);
             sbSelection.append(strSelectionClause);
             arrQueryArgs.add(strKey);
          }
       }

       /* Add settings for favorites table. */
       strSelectionClause = String.format("%s = ? AND ", ListItemsTableDef.QUALIFIED_CLEARED);
       sbSelection.append(strSelectionClause);

       strSelectionClause = String.format("%s = ? AND ", ListItemsTableDef.QUALIFIED_DELETED);
       sbSelection.append(strSelectionClause);

       strSelectionClause = String.format("%s = ?",ListItemsTableDef.QUALIFIED_FAVORITE);
       sbSelection.append(strSelectionClause);

       /* not cleared, not deleted, favorite */
       arrQueryArgs.add("0");
       arrQueryArgs.add("0");
       arrQueryArgs.add("1");

       /* Set URI to favorites table. */
       Uri listItemUri;

       listItemUri = OpFavoritesListItemSearch.CONTENT_URI;

       Cursor matchingFav;

       // A null cursor counts as no match; a returned cursor is closed in the finally block even
       // if reading it throws.
       matchingFav   = getContentResolver().query(listItemUri, FAVORITE_MATCH_PROJECTION, sbSelection.toString(), arrQueryArgs.toArray(new String[arrQueryArgs.size()]), null);
       if( matchingFav != null )
       {
          try
          {
             // Only the first matching row is used; its first column is the row id, per
             // FAVORITE_MATCH_PROJECTION.
             if( matchingFav.getCount() > 0 && matchingFav.moveToFirst() )
             {
                mLastFavoriteItemRowId = matchingFav.getLong(0);
                bFoundMatch = true;
             }
          }
          finally
          {
             matchingFav.close();
          }
       }

       return bFoundMatch;
   }

    /**
     * With an action bar, the saved menu item's icon reflects the status; without one, the
     * favorites button row's text changes and the list views are redrawn because the button is an
     * adapter row. mListView is null during onCreate, hence the check.
     */
    private void updateFavoriteButtonState() {
        if (this.isActionBarSupported()) {
            if (mFavoriteMenuItem != null) {
                if (isFavoriteItem()) {
                    mFavoriteMenuItem.setIcon(R.drawable.ics_rating_important);
                } else {
                    mFavoriteMenuItem.setIcon(R.drawable.ics_rating_not_important);
                }
            }
        } else {
            String               strText;

            if (isFavoriteItem()) {
                strText = this.getResources().getString(R.string.btn_delete_from_favorites);
            } else {
                strText = this.getResources().getString(R.string.btn_add_to_favorites);
            }
            mAddToFavoritesHandler.setButtonText(strText);
            if (mListView != null) {
                mListView.invalidateViews();
            }
        }
    }

   /**
    * A list item is moved to history and a history item is marked deleted, and both then finish
    * the activity. A favorite is forwarded to the favorite flow, which returns early so its
    * confirmation dialog, not this method, decides whether to finish.
    */
   private void deleteButtonClick()
   {
      long        nRowID;
      Uri         rowURI;

      nRowID         = mId;
      rowURI         = ContentUris.withAppendedId(mCurrentUri, nRowID);
      UserActionTracking   tracker  = UserActionTracking.getInstance(this.getApplicationContext());

      if (isListItem())
      {
         /* rather than delete from list, move from list current to cleared */
         ItemRecord itemRecord = new ItemRecord(mId);
         // Moving to history clears the item from the current list instead of deleting it.
         itemRecord.moveToHistory(this,false);
         
         tracker.trackEvent("ListItemDeletedFromItemDetails");
         Toast.makeText(this, R.string.message_history, Toast.LENGTH_SHORT).show();
      }
      else if (isHistoryItem())
      {
         ContentValues values = new ContentValues();

         values.put(ListItemsTableDef.QUALIFIED_DELETED, 1);
         // The history row stays in the table with its deleted column set to 1.
         getContentResolver().update(rowURI, values, null, null);

         // Do not delete the row, mark it as deleted.
         tracker.trackEvent("HistoryItemDeletedFromItemDetails");
         Toast.makeText(this, R.string.message_delete_from_history, Toast.LENGTH_SHORT).show();
      }
      else if (isFavoriteItem())
      {
         // Forward this delete request to the favorite button click handler.
         favoritesButtonClick();

         return;
      }

      finish();
      return;
   }

   /**
    * The Activity keeps each dialog created here and reuses it on later showDialog calls with the
    * same id, so the view and listener read from the static fields at first creation stay attached
    * to it.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   // ----------------------------------------------------------------------------
   {
      Dialog   dialog;

      switch (id)
      {
         // Only the description dialog is made non-cancelable; the other edit dialogs keep the
         // default and can be dismissed with back.
         case DIALOG_DETAIL_DESCRIPTION:   // standard update dialog
            dialog = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(R.string.desc_dialog_title)
               .setView(mTextDialogView)
               .setNegativeButton(R.string.dialog_cancel, mOnClickListener)
               .setPositiveButton(R.string.dialog_update, mOnClickListener)
               .setCancelable(false)
               .create();
            break;
         case DIALOG_DETAIL_MAIN:   // standard update dialog
            dialog = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(R.string.name_dialog_title)
               .setView(mTextDialogView)
               .setNegativeButton(R.string.dialog_cancel, mOnClickListener)
               .setPositiveButton(R.string.dialog_update, mOnClickListener)
               .create();
            break;
         case DIALOG_DETAIL_NOTE:   // standard update dialog
            dialog = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(R.string.note_dialog_title)
               .setView(mTextDialogView)
               .setNegativeButton(R.string.dialog_cancel, mOnClickListener)
               .setPositiveButton(R.string.dialog_update, mOnClickListener)
               .create();
            break;
         case DIALOG_DETAIL_PRICE:   // standard update dialog for price
            dialog = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(R.string.price_dlg_title)
               .setView(mTextDialogView)
               .setNegativeButton(R.string.dialog_cancel, mOnClickListener)
               .setPositiveButton(R.string.dialog_update, mOnClickListener)
               .create();
            break;
         // Error dialogs have a single neutral Close button that goes to the same shared listener.
         case DIALOG_PRICE_ERROR:   // error dialog for price
            dialog = new AlertDialog.Builder(this)
               .setMessage(R.string.price_err_msg)
               .setCancelable(false)
               .setNeutralButton("Close",mOnClickListener)
               .create();
            break;
 	     case DIALOG_DETAIL_QUANTITY:   // standard update dialog
            // The title comes from the static mTitle as it stands when this dialog is first built.
            dialog = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(mTitle)
               .setView(mTextDialogView)
               .setNegativeButton(R.string.dialog_cancel, mOnClickListener)
               .setPositiveButton(R.string.dialog_update, mOnClickListener)
               .create();
            break;
         case DIALOG_QUANTITY_ERROR:   // error dialog for quantity
            dialog = new AlertDialog.Builder(this)
               .setMessage(R.string.quantity_err_msg)
               .setCancelable(false)
               .setNeutralButton("Close",mOnClickListener)
               .create();
            break;
         // Both unfavorite dialogs answer to this activity and are stored so onClick can compare
         // dialog identity.
         case DIALOG_UNFAVORITE_FAVORITE_ITEM:
            mUnfavoriteFavoriteItem = new AlertDialog.Builder(this)
    			.setMessage(R.string.unfavorite_fav_item_prompt)
               .setCancelable(true)
               .setNegativeButton(R.string.dialog_cancel, this)
               .setPositiveButton(R.string.dialog_remove, this)
               .create();
            dialog = mUnfavoriteFavoriteItem;
            break;
         case DIALOG_UNFAVORITE_LIST_ITEM:
            mUnfavoriteListItem = new AlertDialog.Builder(this)
    			.setMessage(R.string.unfavorite_list_item_prompt)
               .setCancelable(true)
               .setNegativeButton(R.string.dialog_cancel, this)
               .setPositiveButton(R.string.dialog_remove, this)
               .create();
            dialog = mUnfavoriteListItem;
            break;
         default:
            // Unknown ids produce no dialog.
            dialog = null;
            break;
      }
      return dialog;
   }

   // ----------------------------------------------------------------------------
   // Handle a click on yes button of the alert dialog
   //
   public void onClick(DialogInterface dialog, int which)
   {
      switch( which )
      {
      case Dialog.BUTTON_NEGATIVE: // cancel clicked
         break;
      case Dialog.BUTTON_POSITIVE: // positive button
         // From the favorites-list dialog the item stops being a favorite, so the screen also
         // finishes; from the list-item dialog the screen stays and only the button state changes.
         // Cancel and neutral do nothing.
         if (dialog == mUnfavoriteFavoriteItem)
         {
            toggleFavoritesState();
            finish();
         }
         if( dialog == mUnfavoriteListItem )
		 {
			toggleFavoritesState();	 
		 }
         break;
      case Dialog.BUTTON_NEUTRAL:
         /* Nothing to do. */
         break;
      default:
         // nothing to do
         break;
      }
   }

   /**
    * Field edits requery the shared cursor and move to its row so every handler sees new values;
    * aisle and list edits also reload the category and offers. The favorite flag is then
    * re-derived, since the matching fields may have changed. Image changes only redraw, and
    * unknown codes are ignored.
    */
   @Override
   public void dataChanged(int message)
   // ----------------------------------------------------------------------------
   {
      boolean updateOffers = false;

      switch (message)
      {
         case AISLE_CHANGED:
         case LIST_CHANGED:
            /* Aisle and list changes also need the offers refreshed. */
            updateOffers = true;
            // fall through
         case ATTRIBUTE_CHANGED:
         case DESCRIPTION_CHANGED:
         case PACKAGING_CHANGED:
         case ITEM_CHANGED:
         case QUANTITY_CHANGED:
         {
            // Requery the cursor when the underlying data changes.
            assert (mCursor != null);
            assert (!mCursor.isClosed());

            // requery and moveToFirst are called outside the assert statements, so they run even
            // when assertions are disabled; only the checks of their results are skipped.
            boolean result = mCursor.requery();
            assert result;

            result = mCursor.moveToFirst();
            assert result;

            /* Update our offers using the new category. */
            if (updateOffers)
            {
               // The category is read again after the requery, so offers follow the row's new
               // values.
               mCategoryId = mCursor.getLong(mCursor.getColumnIndex(ListItemsTableDef.QUALIFIED_CATEGORYID));
               mOffersHandler.setCategoryId(mCategoryId);
               mOffersHandler.refreshData();
            }              
            mAdapter.notifyDataSetChanged();
            // An item opened from the favorites list stays a favorite; any other item is
            // re-checked against the favorites table, which may also update
            // mLastFavoriteItemRowId.
            mIsFavoriteItem = mLaunchedFromFavoritesList || hasMatchingFavoriteItem();
            updateFavoriteButtonState();
            break;
         }
         case PRODUCTIMAGE_CHANGED:
            mAdapter.notifyDataSetChanged();
            break;
      }

      return;
   }

   // ============================================================================
   // Constants
   // ============================================================================

   private static final String[] PROJECTION = new String[]
   {
      "_id",
      ListItemsTableDef.QUALIFIED_ROWID,
      ListItemsTableDef.QUALIFIED_BRAND,
      ListItemsTableDef.QUALIFIED_CATEGORYID,
      ListItemsTableDef.QUALIFIED_CLEARED,
      ListItemsTableDef.QUALIFIED_DESCRIPTION,
      ListItemsTableDef.QUALIFIED_LINE,
      ListItemsTableDef.QUALIFIED_NAME,
      ListItemsTableDef.QUALIFIED_ATTRCHOICES,
      ListItemsTableDef.QUALIFIED_ATTRVALUES,
      ListItemsTableDef.QUALIFIED_WEIGHT,
      ListItemsTableDef.QUALIFIED_USINGWEIGHT,
      ListItemsTableDef.QUALIFIED_STOREID,
      ListItemsTableDef.QUALIFIED_QUANTITY,
      ListItemsTableDef.QUALIFIED_PRICEPERQTY,
      ListItemsTableDef.QUALIFIED_PRICEPERWEIGHT,
      ListItemsTableDef.QUALIFIED_USERCOUPON,
      ListItemsTableDef.QUALIFIED_FAVORITE,
      ListItemsTableDef.QUALIFIED_NOTE,
      ListItemsTableDef.QUALIFIED_DISPLAYTITLE,
      ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE
   };

   /**
    * A single column, so getLong(0) in hasMatchingFavoriteItem reads the matched row id.
    */
   private static final String[] FAVORITE_MATCH_PROJECTION = new String[]
   {
       ListItemsTableDef.QUALIFIED_ROWID
   };

   /**
    * Fields compared when looking for an existing favorite; each one becomes a clause in this
    * order, but only if the handlers wrote a value for it.
    */
   private static String[] FAVORITE_MATCH_SELECTION_KEYS = new String[]
   {
      ListItemsTableDef.QUALIFIED_CATEGORYID,
      ListItemsTableDef.QUALIFIED_DISPLAYTITLE,      
      ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE
    };



	/**
	 * Gives the action bar the same title resource chosen in onCreate, the true flag and the item
	 * detail menu resource that onCreateOptionsMenu and onOptionsItemSelected handle.
	 */
	@Override
	public ActionBarInfo getActionBarInfo() {
		String title = getResources().getString(mTitleStr);
		return new ActionBarInfo(title, true, R.menu.item_detail_activity_menu);
	}
}
