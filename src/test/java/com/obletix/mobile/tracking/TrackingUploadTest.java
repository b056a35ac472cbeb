/*
 * Checks the usage-tracking upload against the replacement server. Each test records events
 * through the UserActionTracking singleton, backs them up, and runs TrackingNetworkCall
 * synchronously with execute. It then inspects what the server's Tracking stub received and how
 * many session rows remain in the local tracking database. setUp resets the singleton by
 * reflection, starts the server, and then points the authority and path preferences at the stub.
 * The helpers count rows in the live database and read action names from the uploaded bytes.
 */
package com.obletix.mobile.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obletix.GroceryIQ.GroceryIQApp;
import com.obletix.GroceryIQ.TestServer;
import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Tracking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Usage tracking: events go into ua.db, the backup is posted over https, and a 200 prunes what it held. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {
    private Application mApp;
    private ReplacementServer mServer;
    private UserActionTracking mTracking;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // each test is a fresh app process: the tracking singleton starts anew with this app
        Field instance = UserActionTracking.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mTracking = UserActionTracking.getInstance(mApp);

        mServer = TestServer.start(mApp);
        // Uploads go to the stub's authority at this path; one test swaps in a different path to
        // get an answer other than 200.
        TestServer.set(mApp, GroceryIQApp.getPreferences(), ePreferenceId.UA_AUTHORITY, Tracking.authority());
        TestServer.set(mApp, GroceryIQApp.getPreferences(), ePreferenceId.UA_PATH, "Track.ashx");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void uploadsTheTrackedSessionsAndPrunesThem() throws Exception {
        mTracking.startNewSession();
        mTracking.trackEvent("AppStarted");
        mTracking.trackEvent("ItemAdded", "milk", "search");
        mTracking.backupData();

        assertEquals(TrackingNetworkCall.STATUS_COMPLETE, new TrackingNetworkCall(mApp).execute());

        List<Tracking.Upload> uploads = Tracking.of(mServer).uploads();
        assertEquals(1, uploads.size());
        // The did query parameter carries the installation id. The posted database body is
        // reopened to read its action names.
        assertEquals(com.obletix.mobile.util.AppInfo.getInstance().getAppInstallationId(), uploads.get(0).query.get("did"));
        List<String> sent = actions(uploads.get(0).database);
        assertTrue(sent.toString(), sent.contains("AppStarted") && sent.contains("ItemAdded"));
        assertEquals(0, sessionRows());
    }

    @Test
    public void sessionsTrackedAfterTheBackupSurviveTheUpload() throws Exception {
        mTracking.startNewSession();
        mTracking.trackEvent("AppStarted");
        mTracking.backupData();
        // This session starts after the backup, so it is left out of the upload and its row
        // remains after pruning.
        mTracking.startNewSession();
        mTracking.trackEvent("AppStartedAgain");

        assertEquals(TrackingNetworkCall.STATUS_COMPLETE, new TrackingNetworkCall(mApp).execute());

        assertEquals(1, sessionRows());
    }

    @Test
    public void anAnswerOtherThan200KeepsTheSessions() throws Exception {
        TestServer.set(mApp, GroceryIQApp.getPreferences(), ePreferenceId.UA_PATH, "NoSuchPage.ashx");
        mTracking.trackEvent("AppStarted");
        mTracking.backupData();

        // With the non-200 answer, the stub records no upload and the one session row stays.
        assertEquals(TrackingNetworkCall.STATUS_ERROR, new TrackingNetworkCall(mApp).execute());

        assertEquals(0, Tracking.of(mServer).uploads().size());
        assertEquals(1, sessionRows());
    }

    private int sessionRows() {
        SQLiteDatabase db = TrackingDatabase.getDatabase(mApp);
        try {
            Cursor c = db.query(TrackingDatabase.TABLE_APP_SESSION, null, null, null, null, null, null);
            try {
                return c.getCount();
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * SQLite opens files, not byte arrays, so the uploaded bytes are written to a temp file in the
     * cache dir and opened read-only.
     */
    private List<String> actions(byte[] database) throws Exception {
        File file = File.createTempFile("upload", ".db", mApp.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        out.write(database);
        out.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> actions = new ArrayList<String>();
        try {
            Cursor c = db.query(TrackingDatabase.TABLE_APP_SESSION, new String[] { "action" }, null, null, null, null, null);
            while (c.moveToNext()) {
                actions.add(c.getString(0));
            }
            c.close();
        } finally {
            db.close();
        }
        return actions;
    }
}
