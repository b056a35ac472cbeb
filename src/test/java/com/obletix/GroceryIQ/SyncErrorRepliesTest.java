/*
 * Checks how ListSyncService reports the server's refusals, against the replacement server with
 * ANN and CARL registered and BOB joined to ANN's group in setUp. Each refusal is checked three
 * ways: the returned SYNC_STATE_ERROR, the dialog texts pulled from the collected messages, and
 * the state left behind. That state is the invitation id, the sync mode or the server's group
 * members.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncUtils;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The server's refusals and what the app makes of them. Bob shares Ann's list; Carl hosts his own. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorRepliesTest {
    private static final long CARL = 303;
    private static final String CARL_MAIL = "carl@example.com";
    /**
     * The one dialog text expected for each refused invitation in the first test.
     */
    private static final String CANNOT_INVITE = "This user cannot be invited at this time. Please have them reset List Sharing before trying again.";
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        Sync.of(mServer).addUser(CARL, CARL_MAIL);
        ListSyncService.setContext(RuntimeEnvironment.getApplication());
        bobJoinsAnn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void noOneInAGroupOrHostingOneCanBeInvited() {
        newInstallation(CARL, CARL_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        List<Message> messages = collectSyncMessages();

        // CARL, with sync on, invites three mails in turn; each call returns the error state and
        // posts the same text, so three copies are expected.
        assertEquals(ListSyncService.SYNC_STATE_ERROR, ListSyncService.sendSharingInvite(BOB_MAIL, null));  // UserwithGroup
        assertEquals(ListSyncService.SYNC_STATE_ERROR, ListSyncService.sendSharingInvite(ANN_MAIL, null));  // UserHost
        assertEquals(ListSyncService.SYNC_STATE_ERROR, ListSyncService.sendSharingInvite(CARL_MAIL, null)); // himself
        assertEquals(Collections.nCopies(3, CANNOT_INVITE), dialogTexts(messages));
        // Asking for CARL's pending invitation afterwards gives id "0", so none of the refused
        // invites was stored.
        ListSyncService.getPendingSyncInvitation(CARL_MAIL, RuntimeEnvironment.getApplication(), AppInfo.getInstance());
        assertEquals("0", ListSyncService.getInvitationId());
    }

    @Test
    public void whenTheOwnerTurnsSharingOffAParticipantHostsHisOwnList() throws Exception {
        newInstallation(ANN, ANN_MAIL);
        // ANN resets sharing, which the server answers with OK, and sync mode comes back on.
        assertEquals("OK", ListSyncService.resetListSharing(AppInfo.getInstance()));
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);

        newInstallation(BOB, BOB_MAIL);
        // Storing ANN as host makes BOB's installation a participant in ANN's group.
        SyncUtils.setHostUserId(ANN, RuntimeEnvironment.getApplication());
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        List<Message> messages = collectSyncMessages();
        // BOB's next sync is refused with the no-longer-sharing text; then sync mode returns to
        // on, and the server shows ANN and BOB each alone in a group.
        assertEquals(ListSyncService.SYNC_STATE_ERROR, ListSyncService.syncItemsNewThanDate());
        assertEquals(Arrays.asList("The host is no longer sharing this list. You are now hosting your own list."), dialogTexts(messages));
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);
        assertEquals(Arrays.asList(ANN), Sync.of(mServer).members(ANN));
        assertEquals(Arrays.asList(BOB), Sync.of(mServer).members(BOB));
    }
}
