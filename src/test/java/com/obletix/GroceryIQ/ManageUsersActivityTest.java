/*
 * Tests, under Robolectric and against a local replacement server, that a list host who removes a
 * member on the manage-users screen ends that member's sharing at his next sync. Setup starts the
 * server, adds Ann, gives ListSyncService the application context and calls bobJoinsAnn, after
 * which the test expects Bob as the only member of Ann's list; teardown stops the server. The test
 * first acts as Ann's installation to remove Bob, then switches to Bob's installation to run his
 * sync.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncUtils;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageUsersActivityTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        ListSyncService.setContext(RuntimeEnvironment.getApplication());
        bobJoinsAnn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theHostRemovesAMemberWhoseNextSyncEndsHisSharing() throws Exception {
        newInstallation(ANN, ANN_MAIL);
        final ManageUsersActivity activity = Robolectric.buildActivity(ManageUsersActivity.class).setup().get();
        final ListView list = activity.getListView();
        // The adapter is filled asynchronously, so the test polls until it holds exactly one row,
        // the expected Bob.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Laying the list out creates its row views; without it getChildAt(0) would have no row to
        // read.
        list.layout(0, 0, 480, 800);
        assertEquals(BOB_MAIL, ((TextView) list.getChildAt(0).findViewById(R.id.user_item_email)).getText().toString());

        // The row's button opens a confirmation dialog, and its positive button confirms the
        // removal.
        list.getChildAt(0).findViewById(R.id.user_item_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.no_user_text).getVisibility());

        // Bob's installation: its next sync is refused, and Bob hosts his own list again
        newInstallation(BOB, BOB_MAIL);
        // Bob's installation still names Ann as host, so this sync targets her list, which no
        // longer includes him.
        SyncUtils.setHostUserId(ANN, RuntimeEnvironment.getApplication());
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        // The messages list is taken before the sync and read after it, so it gathers what the
        // sync posts.
        List<Message> messages = collectSyncMessages();
        assertEquals(ListSyncService.SYNC_STATE_ERROR, ListSyncService.syncItemsNewThanDate());
        assertEquals(Arrays.asList("The host is no longer sharing this list. You are now hosting your own list."), dialogTexts(messages));
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);
        // A host id of 0 is what the test expects once Bob hosts his own list.
        assertEquals(0, SyncUtils.getHostUserId(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList(BOB), Sync.of(mServer).members(BOB));
    }
}
