/*
 * Runs MainTabActivity against a replacement server and checks its part in list sharing. The
 * poller must follow the polling-interval preference and AutoSync.syncNow. A pending invitation is
 * shown as a dialog whose buttons accept or decline joining the host's group. A reset is shown
 * with the signed-in user's mail. Each test builds its own main screen after preparing the sync
 * state, and tearDown destroys it before stopping the server.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;
import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncUtils;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The main screen's part in list sync: the poller it runs, and the invitation and reset messages. */
@RunWith(RobolectricTestRunner.class)
public class MainTabSyncTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ReplacementServer mServer;
    private ActivityController<MainTabActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(mContext);
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        installProductDb();
        // no connection reported at start: StartupService's steps wait (StartupSyncStepsTest runs them)
        shadowOf((ConnectivityManager) mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListsTestSupport.hostMainTab();
    }

    @After
    public void tearDown() {
        // mMain stays null when a test fails before building the screen, so only a built screen is
        // torn down.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mServer.stop();
    }

    @Test
    public void pollsAtTheChosenIntervalAndOnSyncNow() throws Exception {
        signIn(ANN, ANN_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        GroceryIQApp.getPreferences().setPreference(ePreferenceId.SYNC_POLLING_INTERVAL, "1");
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup();

        addItem("Milk");
        // With the short interval, the poller alone sends Milk; no manual sync is made.
        waitFor(() -> Sync.of(mServer).itemNames(ANN).contains("Milk"));

        // a long interval chosen: no poll for a while, until the manual sync
        GroceryIQApp.getPreferences().setPreference(ePreferenceId.SYNC_POLLING_INTERVAL, "3600");
        // The pause and resume come after the new interval is set, so the resumed screen polls at
        // 3600.
        mMain.pause().resume();
        addItem("Bread");
        Thread.sleep(1500);
        // With the long interval in force, 1.5 s of waiting leaves Bread unsent: the server still
        // lists only Milk.
        assertEquals(Arrays.asList("Milk"), Sync.of(mServer).itemNames(ANN));
        // The manual sync sends Bread without waiting for a poll.
        AutoSync.syncNow();
        waitFor(() -> Sync.of(mServer).itemNames(ANN).contains("Bread"));
    }

    @Test
    public void anInvitationIsAskedAndItsAcceptanceJoinsTheGroup() throws Exception {
        invitedBob();
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Asked only once the main screen exists; the idle lets the posted invitation dialog
        // appear.
        ListSyncService.getPendingSyncInvitation(BOB_MAIL, mContext, AppInfo.getInstance());
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("List Sharing Invitation: You've been invited by\n" + ANN_MAIL
                + "\nto sync with their Grocery iQ lists. Do you accept?", String.valueOf(shadowOf(ask).getMessage()));

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting turns sync on with ANN as host, and the server then lists ANN and BOB, in that
        // order, in ANN's group.
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON
                && SyncUtils.getHostUserId(mContext) == ANN);
        assertEquals(Arrays.asList(ANN, BOB), Sync.of(mServer).members(ANN));
    }

    @Test
    public void aDeclinedInvitationLeavesTheUserHostingHisOwnList() throws Exception {
        invitedBob();
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup();
        ListSyncService.getPendingSyncInvitation(BOB_MAIL, mContext, AppInfo.getInstance());
        idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining still turns sync on, but with host id 0 and each user alone in a group.
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);
        assertEquals(0, SyncUtils.getHostUserId(mContext));
        assertEquals(Arrays.asList(ANN), Sync.of(mServer).members(ANN));
        assertEquals(Arrays.asList(BOB), Sync.of(mServer).members(BOB));
        // Asked again, the declined invitation is gone, which leaves the invitation id at "0".
        ListSyncService.getPendingSyncInvitation(BOB_MAIL, mContext, AppInfo.getInstance());
        assertEquals("0", ListSyncService.getInvitationId());
    }

    @Test
    public void showsTheResetOfListSharing() throws Exception {
        signIn(ANN, ANN_MAIL);
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup();
        String status = ListSyncService.resetListSharing(AppInfo.getInstance());
        // The status returned by the reset is handed straight to the dialog, which shows the reset
        // message with ANN_MAIL.
        ListSyncService.showResetListSharingDialog(mContext, status);
        idle();
        assertEquals(mContext.getString(R.string.sharing_reset, ANN_MAIL),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    /** Ann shares her list and invites Bob; then Bob's installation. */
    private void invitedBob() {
        // The order matters: ANN's installation shares and invites first, then BOB's installation
        // is the one where the tests find the pending invitation.
        newInstallation(ANN, ANN_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        ListSyncService.sendSharingInvite(BOB_MAIL, null);
        newInstallation(BOB, BOB_MAIL);
    }
}
