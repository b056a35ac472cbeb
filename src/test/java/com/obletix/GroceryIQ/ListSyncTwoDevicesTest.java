package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncUtils;
import com.obletix.mobile.userdata.UserDataOperations;
import com.obletix.mobile.userdata.UserDataProvider;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Sync;

import static com.obletix.GroceryIQ.SharingTestSupport.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two installations sharing one list through the replacement server: device A (the host) and,
 * after the app's data, settings and key store are reset as another installation, device B (the
 * invited user); then A again.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTwoDevicesTest {
    private Context mContext;
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = TestServer.start(mContext);
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        installProductDb();
        idle();
        ListSyncService.setContext(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void changesMadeOnOneDeviceReachTheOther() {
        // device A: Ann's list, shared by the first sync, then Bob invited
        signIn(ANN, ANN_MAIL);
        addItem("Milk");
        assertEquals(ListSyncService.SYNC_STATE_SUCCESS, ListSyncService.enableSync(null));
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        assertEquals(ListSyncService.SYNC_STATE_NO_CHANGES, ListSyncService.sendSharingInvite(BOB_MAIL, null));
        long annPackage = SyncUtils.getLastSyncPackageId(mContext);

        // device B: another installation where Bob signs in and accepts the invitation
        newInstallation(BOB, BOB_MAIL);
        assertTrue(ListSyncService.getPendingSyncInvitation(BOB_MAIL, mContext, AppInfo.getInstance()));
        ListSyncService.sendInvitationAcceptance(true, null, AppInfo.getInstance());
        assertEquals(ANN, SyncUtils.getHostUserId(mContext));
        assertEquals(ListSyncService.SYNC_MODE_ON, ListSyncService.getSyncMode());
        assertEquals("0", column("Milk", "checked"));
        // Bob checks the milk and adds bread; the next sync sends both
        ContentValues checked = new ContentValues();
        checked.put("checked", 1);
        checked.put("modtime", System.currentTimeMillis() + 1000);
        SharingTestSupport.db().update("listitems", checked, "name = ?", new String[] { "Milk" });
        addItem("Bread");
        AutoSync.forceDBChange();
        assertEquals(ListSyncService.SYNC_STATE_NO_CHANGES, ListSyncService.syncItemsNewThanDate());

        // device A again: its next sync brings Bob's changes
        newInstallation(ANN, ANN_MAIL);
        SyncUtils.setLastSyncPackageId(annPackage, mContext);
        SyncUtils.setLastSyncDate(System.currentTimeMillis(), mContext);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        assertEquals(ListSyncService.SYNC_STATE_SUCCESS, ListSyncService.syncItemsNewThanDate());
        assertEquals("1", column("Milk", "checked"));
        assertEquals("0", column("Bread", "checked"));
    }
}
