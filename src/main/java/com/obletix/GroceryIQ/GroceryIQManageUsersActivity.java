/*
 * Loads the people who share the current account's lists from a web service on a background
 * thread, then shows them in a list with a remove button on each row. The loading thread keeps the
 * sync-enabled users whose email differs from the signed-in account's email, then posts
 * MSG_UPDATE_LIST to a handler on the main looper. That handler shows the list, a no-users text,
 * or a network error dialog. A row button records that row's email and opens a confirmation
 * dialog. On confirm, the user's sync flag is cleared in mUsers, the whole user list is sent back
 * to the server, and on an OK status the local email row is deleted, the row is dropped and a
 * tracking event is logged. mUsers and mUserString are filled by the loading thread before it
 * posts its message, and the UI thread reads them after that.
 */
package com.obletix.GroceryIQ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.security.GroceryIQKeyStore;
import com.obletix.GroceryIQ.webservices.GroceryIQManageUsersMessage;
import com.obletix.GroceryIQ.webservices.GroceryIQUpdateSyncOptionsMessage;
import com.obletix.mobile.networking.GroceryIQNetworkHandler;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.GroceryIQUserDataOperations;
import com.obletix.mobile.userdata.GroceryIQUserDataTableDefs;

import java.util.ArrayList;
import java.util.HashMap;

public class GroceryIQManageUsersActivity extends ListActivity implements View.OnClickListener
{
    /**
     * Message code that the loading thread posts once its lists are filled.
     */
    private static final int MSG_UPDATE_LIST = 1;
	
	/**
	 * Set whenever onCreateDialog builds the network error dialog.
	 */
	private AlertDialog mNetworkDialog;
	/**
	 * Email chosen by the last row button click. The confirmation dialog text and
	 * removeUserWithEmail both read it, and removeUserWithEmail does nothing while it is empty.
	 */
	private String mUserToRemove = "";
	
	/**
	 * Emails shown in the list. This same list object backs the adapter, so itemsAdapter.remove
	 * also removes from it, and button positions stay equal to indexes here.
	 */
	ArrayList<String> mUserString = new ArrayList<String>();
	
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views.
     */
    private ManageUsersHandler mMainHandler;

    private class ManageUsersHandler extends Handler
    {
        ManageUsersHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message m)
        {
            switch (m.what)
            {
                case MSG_UPDATE_LIST:
                {
                	// The Boolean from askForUsers, which tells whether the request reached the
                	// network. It does not report the response status.
                	boolean success = (boolean) m.obj;
                    
                	// The ask_users layout is hidden whatever the outcome.
                	LinearLayout ll = (LinearLayout) findViewById(R.id.ask_users);
                	ll.setVisibility(View.GONE);
                	
                	if (success)
                	{
                		// A reachable server with nobody to show: the text is shown and no adapter
                		// is set, so itemsAdapter stays null.
                		if (mUserString.size() == 0)
                        {
                			TextView tv = (TextView) findViewById(R.id.no_user_text);
                        	tv.setVisibility(View.VISIBLE);
                        	
                        	break;
                        }
                        
                        TextView tv = (TextView) findViewById(R.id.no_user_text);
                		tv.setVisibility(View.GONE);
                        
                        // The adapter wraps mUserString itself, which onClick and
                        // removeUserWithEmail rely on.
                        ItemsAdapter adapter = new ItemsAdapter(GroceryIQManageUsersActivity.this, R.layout.user_list_item,
                                mUserString);
                          
                        itemsAdapter = adapter;
                        setListAdapter(itemsAdapter);
                	}
                	else
                	{
                		TextView tv = (TextView) findViewById(R.id.no_user_text);
                		tv.setVisibility(View.GONE);
                		
                		// No dialog is shown if the activity is already closing.
                		if (!isFinishing())
                            showDialog(DIALOG_NETWORK);
                	}
                    break;
                }

                default:
                    break;
            }
        }
    };
    
    /**
     * Full user list from the last response whose Status was OK, including users left out of the
     * display. It stays null until then, and askToRemoveUser sends it back whole.
     */
    ArrayList<User> mUsers = null;
    /**
     * One entry of the server's user list. The constructor fills every field with zero, empty or
     * false defaults.
     */
    public static class User
    {
    	public User()
    	{
    		id = 0;
    		deviceId = "";
    		syncEnabled = false;
    		email = "";
    		syncSinceDate = "";
    	}
    	
    	public long id;
    	public String deviceId;
    	public boolean syncEnabled;
    	public String email;
    	public String syncSinceDate;
    };
    
    /**
     * Assigned by the handler once a non-empty list has loaded.
     */
    private ItemsAdapter itemsAdapter = null;
    
    /**
     * Shows one email per row, with a button that reports its row position to onClick.
     */
    private class ItemsAdapter extends ArrayAdapter<String>
    {
    	private ArrayList<String> items = null;
    	
    	public ItemsAdapter(Context context, int textViewResourceId, ArrayList<String> it)
    	{
    		super(context, textViewResourceId, it);
    		this.items = it;
    	}
    	
    	public ItemsAdapter(Context context, int textViewResourceId, String[] it)
    	{
    		super(context, textViewResourceId, it);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View v = convertView;
    		
    		// A recycled row is reused as is. Otherwise user_list_item is inflated without a
    		// parent.
    		if (v == null)
    		{
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			
    			v = inflater.inflate(R.layout.user_list_item, null);
    		}
    		
    		try
    		{
    			// Reads the list given to the first constructor. An out-of-range position is
    			// caught below and logged, and the row comes back without new data.
    			String it = items.get(position);
    			
    			if (it != null)
    			{
    				// Set email address
    				TextView tv = (TextView) v.findViewById(R.id.user_item_email);
    				
    				if (tv != null)
    				{
    					tv.setText(it);
    				
    					// Bind the button onto the row.
    					Button button = (Button) v.findViewById(R.id.user_item_button);
                    	
    					if (button != null)
    					{
    						// Give the button the row position as its tag. Its id stays, so a recycled
    						// row still finds it.
    						button.setTag(Integer.valueOf(position));
                    	
    						// Set the button to have the current Activity as the listener.
    						button.setOnClickListener(GroceryIQManageUsersActivity.this);
    					}
    				}
    			}
    		}
    		catch(IndexOutOfBoundsException e)
    		{
    			String errorText = String.format("items.get(position) threw exception for position =  %d",
                                                 position);
    			Log.e(getLogTag(), errorText);
    		}
    		
    		return v;
    	}
    }
    
    /**
     * Tag used by the adapter's error log.
     */
    public String getLogTag()
    {
        return "GroceryIQManageUsersActivity:ItemsAdapter";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.manage_users_content);
    	
    	mMainHandler = new ManageUsersHandler(getMainLooper());

        // Runs the network request and the filtering off the UI thread.
        Thread _thread = new Thread("ManageUsers")
        {
            public void run()
            {
            	// Sets mUsers only when the response Status is OK.
            	boolean success = askForUsers();

                GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
            	// The account's email comes from the key store bytes. The filter below drops this
            	// email (case-insensitively) and any user with sync off. Example: with a@x (sync
            	// on), b@x (sync off) and the account's own address, only a@x is listed.
            	String email = new String(KeyStore.getEmailAddress());
                            	
            	if (mUsers != null)
            	{
            		for (int i = 0; i < mUsers.size(); i++)
                	{
                		User user = mUsers.get(i);
                		
                		if (user.syncEnabled && !user.email.equalsIgnoreCase(email))
                			mUserString.add(user.email);
                	}
            	}
            	
            	// Posted only after mUserString is complete, so the handler sees the finished
            	// list.
            	Message msg = new Message();
                msg.what = MSG_UPDATE_LIST;
                msg.obj = success;
                mMainHandler.sendMessage(msg);
            }
        };

        _thread.start();
    }
    
    /**
     * An absent key yields an empty string rather than null, so a missing Status simply fails the
     * equals("OK") test.
     */
    private static String getMapValue(HashMap<String,String> valueMap, String key)
    {
        String val = valueMap.get(key);
        
        if(val == null)
        {
            val = "";
        }
        
        return val;
    }
    
    /**
     * Sends the key store user id and returns whether the network was reached. mUsers is replaced
     * only on an OK status, so a reply with another status returns true and leaves mUsers as it
     * was.
     */
    private boolean askForUsers()
    {
        GroceryIQManageUsersMessage.Request request = new GroceryIQManageUsersMessage.Request();
        GroceryIQManageUsersMessage.Response response = new GroceryIQManageUsersMessage.Response();
        GroceryIQKeyStore KeyStore = GroceryIQApp.getKeyStore();
        byte[] userId = KeyStore.getUserId();
        
        request.setUserId(new String(userId));
        
        boolean networkAvailable = GroceryIQNetworkHandler.SendRequest(request, response);
        
        String status = getMapValue(response.getResponseValues(), "Status");
        if(status != null && status.equals("OK"))
        {
        	mUsers = response.getUsers();
        }
        
        return networkAvailable;
    }

    @Override
    public void onClick(View v)
    {
    	Button button = (Button) v;
        // The tag is the Integer that getView stored for this row.
        int position = ((Integer) button.getTag()).intValue();
        
        // position is the row index getView stored as the button tag. It indexes mUserString, which
        // is the list backing the adapter.
        mUserToRemove = mUserString.get(position);
        
        // The dialog's message is built with mUserToRemove. Both dialog buttons call removeDialog,
        // so the next showDialog builds a fresh dialog naming the newly chosen email.
        showDialog(DIALOG_REMOVE_USER);
    }
    
    /**
     * Runs from the dialog's Continue button. It looks for the first user whose email matches
     * exactly (case-sensitive) and clears that user's syncEnabled in mUsers before the server
     * call, so the request carries the change.
     */
    public void removeUserWithEmail()
    {
    	if (mUserToRemove == null || mUserToRemove.length() == 0)
    		return;
    	
    	boolean found = false;
    	User userToUpdate = null;
    	for (int i = 0; i < mUsers.size(); i++)
    	{
    		User user = mUsers.get(i);
    		if (mUserToRemove.equals(mUsers.get(i).email))
    		{
    			found = true;
    			userToUpdate = user;
    			userToUpdate.syncEnabled = false;
    			break;
    		}
    	}
    	
    	// Nothing is removed when the list is empty.
    	if (itemsAdapter.getCount() == 0)
    		return;
    	
    	if (found && userToUpdate != null)
    	{
    		// Local changes happen only when askToRemoveUser reports an OK status. Otherwise the
    		// sync flag stays cleared in mUsers and the row stays.
    		if (askToRemoveUser())
    		{
	    		// Remove the email row
	    		String[] EMAIL_PROJECTION = new String[] {GroceryIQUserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID};
	            // The email is passed as a selection argument, not joined into the SQL text.
	            String EMAIL_SELECTION = GroceryIQUserDataTableDefs.UserEmailTableDef.QUALIFIED_EMAIL + " = ?";
	            String[] selectionArgs = new String[] {mUserToRemove};
	            
	        	Cursor cur = getContentResolver().query(GroceryIQUserDataOperations.OpUserEmail.CONTENT_URI, EMAIL_PROJECTION, EMAIL_SELECTION, selectionArgs, null);
	    		
	            // Only the first matching row is deleted. With no match, the cursor is simply
	            // closed.
	            if(cur.moveToFirst())
	        	{
	                int rowIdColumn = cur.getColumnIndex(GroceryIQUserDataTableDefs.UserEmailTableDef.QUALIFIED_ROWID);
					long rowId = cur.getLong(rowIdColumn);
					
		            // Deletes by row id through a URI built from the table URI plus that id.
		            Uri uri = ContentUris.withAppendedId(GroceryIQUserDataOperations.OpUserEmail.CONTENT_URI, rowId);
		        	getContentResolver().delete(uri, null, null);
	        	}
	            
       			cur.close();
    			
       			// Removes the row and, because the list is shared, the email from mUserString too.
       			itemsAdapter.remove(mUserToRemove);
       			
    			GroceryIQKeyStore keyStore = GroceryIQApp.getKeyStore();
    			UserActionTracking tracking = UserActionTracking.getInstance(this.getApplicationContext());
    			tracking.trackEvent("ListSharingDeleteUser", new String(keyStore.getUserId()));
    		}
    	}
    }
    
    /**
     * Builds one userSync element for each entry of mUsers, whether or not it changed, and joins
     * them with no enclosing element. Example: two users give two elements back to back. Booleans
     * render as true or false. Returns true only when the network was reached and Status equals
     * OK.
     */
    private boolean askToRemoveUser()
    {
        GroceryIQUpdateSyncOptionsMessage.Request request = new GroceryIQUpdateSyncOptionsMessage.Request();
        GroceryIQUpdateSyncOptionsMessage.Response response = new GroceryIQUpdateSyncOptionsMessage.Response();
        
        String data = "";
        
        for (int i = 0; i < mUsers.size(); i++)
        {
        	User user = mUsers.get(i);
        	data += "<userSync><UserID>" + user.id + "</UserID><NID>10</NID><DeviceID>" + user.deviceId
        			+ "</DeviceID><SyncEnabled>" + user.syncEnabled + "</SyncEnabled><Email>"
        			+ user.email + "</Email><SyncingSinceDate>" + user.syncSinceDate
        			+ "</SyncingSinceDate></userSync>";
        }
        
        request.setData(data);
        
        boolean networkAvailable = GroceryIQNetworkHandler.SendRequest(request, response);
        
        if(networkAvailable)
        {
            String status = getMapValue(response.getResponseValues(), "Status");
            if(status != null && status.equals("OK"))
            {
            	return true;
            }
        }
        
        return false;
    }
    
    /**
     * Dialog ids that showDialog passes to onCreateDialog.
     */
    public static final int DIALOG_NETWORK = 100;
    public static final int DIALOG_REMOVE_USER = 101;
    
    /**
     * The Activity calls this once per id and caches the result until removeDialog, so the network
     * dialog is built once.
     */
    protected Dialog onCreateDialog(int id)
    {
    	AlertDialog ad;
    	
        switch (id)
        {  
        case DIALOG_NETWORK:
        	this.mNetworkDialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.coupons_err_network_title)
    		.setMessage(R.string.coupons_err_network_msg)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			// OK on the network error closes the whole screen.
    			@Override
                public void onClick(DialogInterface dialog, int id) {
    				// close this screen
    				GroceryIQManageUsersActivity.this.finish();
    			}
    		})
    		.create();
        	
        	ad = this.mNetworkDialog;
            break;
        case DIALOG_REMOVE_USER:
        	ad = new AlertDialog.Builder(this)
	            .setMessage("Are you sure you want to remove " + mUserToRemove + " from your list?")
	            .setCancelable(true)
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            	@Override
	                public void onClick(DialogInterface dialog, int id) {
	                	// Removing the dialog instead of dismissing it makes the next removal
	                	// rebuild the message.
	                	removeDialog(GroceryIQManageUsersActivity.DIALOG_REMOVE_USER);
	            	}
	            })
	            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
	            	@Override
	                public void onClick(DialogInterface dialog, int id) {
	            		removeUserWithEmail();
	            		removeDialog(GroceryIQManageUsersActivity.DIALOG_REMOVE_USER);
	           		}
	            })
	            .create();
	        
	        break;
		default:
			// Unknown ids get no dialog.
			ad = null;
            break;
        }
        
        return ad;
    }
}
