package com.obletix.GroceryIQ;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.util.AppInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the list-sharing tests share: a signed-in user, the product database, list items. */
public final class SharingTestSupport {
    static final long ANN = 101, BOB = 202;
    static final String ANN_MAIL = "ann@example.com", BOB_MAIL = "bob@example.com";

    private SharingTestSupport() {
    }

    /** Installs the product database the way StartupActivity's worker does (local install). */
    static void installProductDb() {
        ListsTestSupport.installProductDb();
        Context context = RuntimeEnvironment.getApplication();
        // Android creates the app's providers at start; Robolectric on their first use
        context.getContentResolver().query(UserDataOperations.OpUserEmail.CONTENT_URI, null, null, null, null).close();
    }

    /** The state a sign-in leaves: the user's id and e-mail address in the key store. */
    static void signIn(long userId, String email) {
        GroceryIQApp.getKeyStore().setUserId(String.valueOf(userId).getBytes());
        GroceryIQApp.getKeyStore().setEmailAddress(email.getBytes());
    }

    /** Adds an item to the shopping list through the provider. */
    static void addItem(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("displaytitle", name);
        values.put("categoryid", 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI, values);
    }

    /** Another installation of the app: no list, no settings, another user signed in. */
    static void newInstallation(long userId, String email) {
        Context context = RuntimeEnvironment.getApplication();
        for (String table : new String[] { "listitems", "listitempackage", "listoffers", "users" }) {
            db().delete(table, null, null);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        context.getSharedPreferences("preferences_internal", 0).edit().clear().commit();
        context.getSharedPreferences("LIST_SYNC", 0).edit().clear().commit();
        installProductDb();
        signIn(userId, email);
    }

    /**
     * Ann shares her list and invites Bob; on another installation Bob accepts. Leaves Bob's
     * installation current.
     */
    static void bobJoinsAnn() {
        installProductDb();
        newInstallation(ANN, ANN_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        ListSyncService.sendSharingInvite(BOB_MAIL, null);
        newInstallation(BOB, BOB_MAIL);
        ListSyncService.getPendingSyncInvitation(BOB_MAIL, RuntimeEnvironment.getApplication(), AppInfo.getInstance());
        ListSyncService.sendInvitationAcceptance(true, null, AppInfo.getInstance());
    }

    /** Collects what the sync service sends to the screen registered as its message handler. */
    static List<Message> collectSyncMessages() {
        final List<Message> messages = new CopyOnWriteArrayList<Message>();
        ListSyncService.setListSyncMessageHandler(new ListSyncService.IListSyncMessageHandler() {
            public void handleMessage(Message message) {
                messages.add(Message.obtain(message));
            }
        });
        return messages;
    }

    /** The texts of the dialogs the sync service asked for (MESSAGE_SHOW_DIALOG). */
    static List<String> dialogTexts(List<Message> messages) {
        List<String> texts = new ArrayList<String>();
        for (Message message : messages) {
            if (message.what == ListSyncService.MESSAGE_SHOW_DIALOG) {
                texts.add((String) message.obj);
            }
        }
        return texts;
    }

    static SQLiteDatabase db() {
        return UserDataProvider.getDBInstance();
    }

    /** A column of the (not deleted) list item with this name, or null when there is none. */
    static String column(String name, String column) {
        Cursor cursor = db().query("listitems", new String[] { column }, "name = ? AND deleted = 0", new String[] { name }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads post back), at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooperWait.until("the sync threads", 10000, condition);
    }
}
