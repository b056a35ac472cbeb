package com.obletix.GroceryIQ;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Holds a shared, process-wide cache of grocery lists, which a content observer keeps current.
 */
public class UserDataManager {
    private static final String LOG_TAG = "UserDataManager";
    
    private static Context sApplicationContext;
    
    // Reusable projections for building cached data
    private final static String[] LIST_OF_LISTS_PROJECTION = new String[] {
        "_id",
        UserDataTableDefs.StoresTableDef.QUALIFIED_NAME,
        UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE
    };
    
    // Static lists holding the last used values
    private static ArrayList<GroceryList> sListOfLists;

    
    // Change types for data changed events
    public static final int USER_DATA_CHANGED_LIST_OF_LISTS = 0;
    
    private static ListOfListsContentObserver sListOfListsObserver;
    
    // Variables to track changes to various data sets
    private static boolean sRebuildListOfLists;
    
    
    public interface UserDataListener {
        void onDataChanged(int changeType, long id);
    }
    
    // This content observer looks for changes to the list of lists
    private static class ListOfListsContentObserver extends UserDataContentObserver {
        public ListOfListsContentObserver(Context context, Handler handler) {
            super(context, handler);
        }
        
        @Override
        protected Uri[] getContentUris() {
            return new Uri[] {
                UserDataOperations.OpStoresList.CONTENT_URI,
                UserDataOperations.OpAllStoresList.CONTENT_URI
            };
        }
        
        @Override
        protected void onContentChanged() {
            // With listeners attached, the list is rebuilt at once, because onChange notifies them
            // right after this call. With none attached, the rebuild waits for the next
            // getListOfLists.
            if (getListenerCount() > 0) {
                buildListOfLists();
            } else {
                markListOfListsForRebuild();
            }
        }
        
        @Override
        protected void onNotifyListener(UserDataListener listener) {
            listener.onDataChanged(USER_DATA_CHANGED_LIST_OF_LISTS, 0);
        }
    }
    
    // This is an abstract content observer.  It will attach to one or more
    // URIs that can be overridden by sub-classes.
    private abstract static class UserDataContentObserver extends ContentObserver {
        /////////////////////////////////////////////////////////////////////////////////
        // Local variables
        private WeakHashMap<UserDataListener, Object> mListeners;
        
        /////////////////////////////////////////////////////////////////////////////////
        // Constructor
        public UserDataContentObserver(Context context, Handler handler) {
            // The super constructor calls getContentUris before the subclass constructor has
            // finished, so overrides must not read their own fields.
            super(handler);
            register(context);
        }
        
        /////////////////////////////////////////////////////////////////////////////////
        // addListener - Registers a listener for change notifications on this list
        public void addListener(UserDataListener listener) {
            // If there is no set to hold the listeners, create one.  This is lazy
            // construction so that the memory is not used until it is needed
            if (mListeners == null) {
                // The map is used as a set with null values. Its weak keys let a listener that is
                // never removed drop out once nothing else refers to it.
                mListeners = new WeakHashMap<UserDataListener, Object>();
            }
            if (!mListeners.containsKey(listener)) {
                mListeners.put(listener, null);
            }
        }

        /////////////////////////////////////////////////////////////////////////////////
        // removeListener - Removes a listener from this list
        public void removeListener(UserDataListener listener) {
            if (mListeners != null) {
                mListeners.remove(listener);
            }
        }

        /////////////////////////////////////////////////////////////////////////////////
        // deliverSelfNotifications - Returns true for this observer to see up data changes by
        // itself.
        @Override
        public boolean deliverSelfNotifications() {
            // Changes that this process notifies with this observer as the originator are also
            // delivered.
            return true;
        }
        
        /////////////////////////////////////////////////////////////////////////////////
        // getListenerCount - Accessor for the number of attached listeners
        protected int getListenerCount() {
            return mListeners != null ? mListeners.size() : 0; 
        }
        
        /////////////////////////////////////////////////////////////////////////////////
        // onChange - Override to process when a content change is made and this observer
        // has been signaled.  It will call onContentChanged, then notify all listeners
        @Override
        public void onChange(boolean selfChange) {
            // The content is handled before listeners are notified, so they read the rebuilt list.
            onContentChanged();
            if (mListeners != null) {
                for (UserDataListener listener : mListeners.keySet()) {
                    onNotifyListener(listener);
                }
            }
        }
        
        /////////////////////////////////////////////////////////////////////////////////
        // register - Registers for changes to the given URIs
        protected void register(Context context) {
            for (Uri uri : getContentUris()) {
                // Passing false means only these exact URIs are watched, not their descendants.
                context.getContentResolver().registerContentObserver(uri, false, this);
            }
        }

        /////////////////////////////////////////////////////////////////////////////////
        // getContentUris - Override to return URIs to watch for changes
        protected abstract Uri[] getContentUris();
        
        /////////////////////////////////////////////////////////////////////////////////
        // onContentChanged - Override when one of the URIs has changed.
        protected abstract void onContentChanged();
        
        /////////////////////////////////////////////////////////////////////////////////
        // onNotifyListener - Override to do work when notifying listeners
        protected abstract void onNotifyListener(UserDataListener listener);
    }

    
    
    /**
     * getListOfLists must have run at least once, because it is what creates the observer.
     */
    public static synchronized void removeListener(UserDataListener listener) {
        // Remove the listener from all of the listener observers
        sListOfListsObserver.removeListener(listener);
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // buildListOfLists - This routine builds an array list of all of the lists in
    // the datastore.
    private static void buildListOfLists() {
        // Query the Stores table for information on the lists
        Cursor cursor =
            sApplicationContext.getContentResolver().query(
                UserDataOperations.OpStoresList.CONTENT_URI,
                LIST_OF_LISTS_PROJECTION,
                null, null,
                UserDataTableDefs.StoresTableDef.QUALIFIED_SEQUENCE);
                
        // If the query returns null, both the list and the rebuild flag are left as they were.
        if (cursor != null) {
            try {
                int idx = cursor.getColumnIndex("_id");
                // The list is cleared in place, so callers holding the returned list see the new
                // contents.
                sListOfLists.clear();
                
                // Put the default list at the front
                sListOfLists.add(new GroceryList(0L, sApplicationContext));

                // If the _id column is missing, the list holds only the default entry.
                if (idx == -1) {
                    Log.e(LOG_TAG, "getLists() column index = -1");
                } else {
                    // Add a list for each row returned by the query
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idx);
                        sListOfLists.add(new GroceryList(id, sApplicationContext));
                    }
                }
                
                // Clear the flag so that no one rebuilds unless we are asking them to
                sRebuildListOfLists = false;
            } finally {
                cursor.close();
            }
        }
    }
    
    public static ArrayList<GroceryList> getListOfLists(Context context) {
        return getListOfLists(context, null);
    }

    public static ArrayList<GroceryList> getListOfLists(Context context, UserDataListener listener) {
        if (sListOfLists == null) {
            // The first call fixes the context used for every later query; context arguments on
            // later calls are ignored.
            setApplicationContext(context);
            sListOfLists = new ArrayList<GroceryList>();
            buildListOfLists();
        } else if (sRebuildListOfLists){
            buildListOfLists();
        }
        
        if (sListOfListsObserver == null) {
            // The Handler binds to the calling thread's Looper, so the first call must come from a
            // thread that has one. onChange then runs on that thread.
            sListOfListsObserver = new ListOfListsContentObserver(sApplicationContext, new Handler());
        }
        
        if (listener != null) {
            sListOfListsObserver.addListener(listener);
        }
        // The shared list itself is returned, and it is later cleared and refilled in place.
        return sListOfLists;
    }

    private static void markListOfListsForRebuild() {
        // Until the next getListOfLists, anyone holding the list sees it empty.
        sListOfLists.clear();
        sRebuildListOfLists = true;
    }
    
    private static void setApplicationContext(Context context) {
        // Only the application context is kept, so this static field holds no activity.
        sApplicationContext = context.getApplicationContext();
    }
}
