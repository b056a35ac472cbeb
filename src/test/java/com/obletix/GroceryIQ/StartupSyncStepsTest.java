/*
 * Drives StartupService's inner sync threads one step at a time against the replacement server,
 * instead of letting the bound service run them. setUp starts the server, registers ANN, installs
 * the product database, gives ListSyncService the context and binds the service with no active
 * network, and tearDown unbinds and stops the server. The statically imported SharingTestSupport
 * helpers set up each user's installation and collect the posted sync messages. Each test then
 * reads the LIST_SYNC preferences, the sync mode or the server's group members.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** StartupService's list-sync steps: pending invitations, then the application-id upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartupSyncStepsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ReplacementServer mServer;
    private StartupService mService;
    /**
     * The same intent goes to onBind in setUp and to onUnbind in tearDown, so each test has one
     * bind and one unbind.
     */
    private final Intent mBind = new Intent(mContext, StartupService.class);

    @Before
    public void setUp() throws Exception {
        // Started first, because TestServer writes the server's address into the dev-server
        // preferences that the later steps read.
        mServer = TestServer.start(mContext);
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        installProductDb();
        ListSyncService.setContext(mContext);
        // bound while no connection is reported: the steps are run one by one below
        shadowOf((ConnectivityManager) mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Only create() is run; the bind is made by calling onBind directly, after the network has
        // been cleared.
        mService = Robolectric.buildService(StartupService.class).create().get();
        mService.onBind(mBind);
    }

    @After
    public void tearDown() {
        mService.onUnbind(mBind);
        mServer.stop();
    }

    @Test
    public void aPendingInvitationIsPutToTheUser() {
        // ANN's installation turns sync on and invites BOB's mail, then the installation switches
        // to BOB, who now has a pending invitation.
        newInstallation(ANN, ANN_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        ListSyncService.sendSharingInvite(BOB_MAIL, null);
        newInstallation(BOB, BOB_MAIL);
        List<Message> messages = collectSyncMessages();

        // run() is called on this thread, so the step has finished when the asserts run: one
        // MESSAGE_ASK_SYNC message whose text contains ANN's mail.
        mService.new PendingInvitationsThread().run();
        assertEquals(1, messages.size());
        assertEquals(ListSyncService.MESSAGE_ASK_SYNC, messages.get(0).what);
        assertEquals(true, ((String) messages.get(0).obj).contains(ANN_MAIL));
    }

    @Test
    public void aHostsListIsSharedAgainAfterTheUpgrade() throws Exception {
        newInstallation(ANN, ANN_MAIL);
        addItem("Milk");
        mService.new PendingInvitationsThread().run();
        // Polls until ANN's sync mode reads on before the upgrade step starts.
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);

        mService.new SyncAppUpgradeThread().run();
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);
        // The state is read straight from the LIST_SYNC shared preferences. For a host the step
        // ends at 2, and the server still lists ANN as the only member of her group.
        assertEquals(2, mContext.getSharedPreferences("LIST_SYNC", 0).getInt(ListSyncService.SYNC_APP_UPGRADE_STATE_PREF_NAME, 0));
        assertEquals(Arrays.asList(ANN), Sync.of(mServer).members(ANN));
    }

    @Test
    public void aParticipantTellsTheServerItsApplicationId() {
        bobJoinsAnn();
        // a phone that has a device id, the participant's id before the application id
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // For a participant the step ends at upgrade state 3, keeps ANN as the host id and leaves
        // sync on.
        mService.new SyncAppUpgradeThread().run();

        assertEquals(3, mContext.getSharedPreferences("LIST_SYNC", 0).getInt(ListSyncService.SYNC_APP_UPGRADE_STATE_PREF_NAME, 0));
        assertEquals(ANN, com.obletix.mobile.listsharing.SyncUtils.getHostUserId(mContext));
        assertEquals(ListSyncService.SYNC_MODE_ON, ListSyncService.getSyncMode());
    }
}
