package com.obletix.GroceryIQ;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.obletix.GroceryIQ.loyaltycardadmin.GroceryIQLoyaltyCardAdminActivity;

/**
 * GroceryIQAppMenu defines an interface to a singleton application menu that is used to
 * display a set of known application activities regardless of which activity is currently
 * in the foreground. this allows consistent look, feel, and function throughout the app.
 */
public class GroceryIQAppMenu
{
	/**
	 * The instance is created eagerly and shared; only sCurrentActivity changes between callers.
	 */
	private static GroceryIQAppMenu sInstance = new GroceryIQAppMenu( );
	/**
	 * Static and overwritten by every getApplicationMenu call, so dialogs and intents always go to
	 * whichever activity fetched the menu last.
	 */
	private static Activity sCurrentActivity;

	private GroceryIQAppMenu( )
	{
	}
	
	public static final GroceryIQAppMenu getApplicationMenu( Activity currentActivity )
	{
		sCurrentActivity = currentActivity;
		return sInstance;
	}

	public boolean onCreateAppOptionsMenu( Menu menu )
	{
		int order;

		for ( eOptionId option : eOptionId.values( ) )
		{
			order = option.getMenuSequence( );
			// Item id and display order are both ordinal + 1, so items appear in enum order and
			// each id maps back to its member in getOptionFromMenuItem.
			menu.add( Menu.FIRST, order, order, option.mTitle ).setIcon( option.mIcon );
		}

		return true;
	}

	public boolean onPrepareAppOptionsMenu( Menu menu )
	{
		return true;
	}

	public boolean onAppOptionsItemSelected( MenuItem item )
	{
		// Only items added by onCreateAppOptionsMenu map to a member; any other id falls outside
		// values().
		eOptionId selected_id = eOptionId.getOptionFromMenuItem( item );

		boolean loggedIn = GroceryIQApp.getKeyStore( ).getUserId( ) != null ? true : false;
		final boolean connected = ( ( GroceryIQApp ) sCurrentActivity.getApplication( ) ).isNetworkAvailable();
		boolean consumed = true;
		
		// The offline check comes before the login check, so without a network dialog 105 is shown
		// even for a logged-in user.
		if( !connected && ( (selected_id == eOptionId.LISTSHARING) || (selected_id == eOptionId.SAVINGSCARDS)
				|| (selected_id == eOptionId.MYACCOUNT)))
		{
			sCurrentActivity.showDialog(105);	
		}
		else if ((selected_id == eOptionId.LISTSHARING)
				|| (selected_id == eOptionId.SAVINGSCARDS))
		{
			if (loggedIn)
			{
				final Intent intent = selected_id.getIntent();
				// The menu id doubles as the request code, so the result can be matched to the
				// option.
				sCurrentActivity.startActivityForResult(intent, selected_id.getMenuSequence());
			}
			else
			{
				sCurrentActivity.showDialog(106);	
			}
		}
		else if (selected_id == eOptionId.MYACCOUNT)
		{
			if (loggedIn)
			{
				final Intent intent = new Intent(sCurrentActivity, GroceryIQAccountActivity.class);
				sCurrentActivity.startActivity(intent);
			}
			else
			{
				// When logged out, MYACCOUNT opens its enum target for a result instead of the
				// account screen.
				final Intent intent = selected_id.getIntent();
				sCurrentActivity.startActivityForResult(intent, selected_id.getMenuSequence());
			}
		}
		else
		{
			final Intent intent = selected_id.getIntent( );
			if ( intent != null )
			{
				sCurrentActivity.startActivityForResult( intent, selected_id.getMenuSequence( ) );
			}
			else
			{
				// Returning false lets the framework handle the item when the target is neither a
				// Uri nor a Class.
				consumed = false;
			}
		}

		return consumed;
	}

	public enum eOptionId
	{
		// NOTE: the menu item ids are derived from the ordinals of this list, so its order matters.
		MYACCOUNT( R.string.show_my_account, R.drawable.menu_button_myaccount, GroceryIQLoginActivity.class ),
		SAVINGSCARDS( R.string.show_savings_cards, R.drawable.menu_button_savingscard, GroceryIQLoyaltyCardAdminActivity.class ),
		LISTSHARING( R.string.show_sharing, R.drawable.ic_menu_allfriends, GroceryIQListSharingActivity.class ),
		PREFERENCES(R.string.preferences_caption, android.R.drawable.ic_menu_preferences, GroceryIQPreferenceActivity.class),
		HISTORY( R.string.show_history, android.R.drawable.ic_menu_recent_history, GroceryIQHistoryListActivity.class  ),
		HELP( R.string.show_help, android.R.drawable.ic_menu_help, GroceryIQHelpActivity.class  ),
		ABOUT( R.string.show_about, android.R.drawable.ic_menu_info_details, GroceryIQAboutActivity.class  );

		int mTitle;
		private int mIcon;
		/**
		 * Either a Uri, which opens with ACTION_VIEW, or an activity Class; any other type yields
		 * no intent.
		 */
		private Object mTarget;

		eOptionId( int title, int icon, Object target )
		{
			mTitle = title;
			mIcon = icon;
			mTarget = target;
		}

		private Intent getIntent( )
		{
			Intent retval = null;

			if ( mTarget instanceof Uri )
			{
				retval = new Intent( Intent.ACTION_VIEW, ( Uri ) mTarget );
			}
			else if ( mTarget instanceof Class<?> )
			{
				// Built against sCurrentActivity, so getApplicationMenu must have been called
				// first.
				retval = new Intent( sCurrentActivity, ( Class<?> ) mTarget );
			}

			return retval;
		}

		private int getMenuSequence( )
		{
			// menu item ids start at 1, so we add 1 to the ordinal to derive the menu id.
			return ordinal( ) + 1;
		}

		private static final eOptionId getOptionFromMenuItem( MenuItem item )
		{
			// menu item ids start at 1, so we subtract 1 from the id to derive the ordinal of the enum member.
			return values( )[ item.getItemId( ) - 1 ];
		}
	}
}
