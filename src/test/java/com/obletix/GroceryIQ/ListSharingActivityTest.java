/*
 * Exercises ListSharingActivity against a replacement server started for each test. ANN is
 * registered on the server and signed in before the activity is built. Accepting the terms must
 * turn sync mode on with ANN alone in her group. Invitations by e-mail are answered with dialogs,
 * the second one carrying the server's own text. A confirmed reset takes the open invitation away.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.obletix.mobile.listsharing.ListSyncService;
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

@RunWith(RobolectricTestRunner.class)
public class ListSharingActivityTest {
    private ReplacementServer mServer;
    private ListSharingActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server is stopped in tearDown, so each test starts with one that holds only the
        // users added here.
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        installProductDb();
        signIn(ANN, ANN_MAIL);
        // Idles the main looper so work posted by the sign-in runs before the activity is created.
        idle();
        mActivity = Robolectric.buildActivity(ListSharingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void acceptingTheTermsTurnsSharingOn() throws Exception {
        mActivity.findViewById(R.id.accept_terms_button).performClick();
        // The text check makes the wait cover the screen's update as well as the service's mode.
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON
                && text(R.id.sharing_info_2).equals(mActivity.getString(R.string.sharing_info_2)));
        assertEquals(Arrays.asList(ANN), Sync.of(mServer).members(ANN));
    }

    @Test
    public void invitesByEmailAndShowsTheServersAnswerToASecondInvitation() throws Exception {
        mActivity.findViewById(R.id.accept_terms_button).performClick();
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);

        invite(BOB_MAIL);
        // The first dialog is dismissed with its negative button, so the second invitation's
        // dialog is the latest one that dialogText reads.
        waitFor(() -> dialogText().equals(mActivity.getString(R.string.sharing_invite_sent, BOB_MAIL)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        invite(BOB_MAIL);
        // This literal is the server's answer shown as it came, not a string resource, so it is
        // compared as plain text.
        waitFor(() -> dialogText().equals("You have already invited this user to share your list."));
    }

    @Test
    public void turningSharingOffResetsItOnTheServer() throws Exception {
        mActivity.findViewById(R.id.accept_terms_button).performClick();
        waitFor(() -> ListSyncService.getSyncMode() == ListSyncService.SYNC_MODE_ON);
        invite(BOB_MAIL);
        waitFor(() -> dialogText().equals(mActivity.getString(R.string.sharing_invite_sent, BOB_MAIL)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        mActivity.findViewById(R.id.reset_list_sharing).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset asks for confirmation; after its positive button is tapped, the wait is for
        // the reset message naming ANN_MAIL.
        waitFor(() -> dialogText().equals(mActivity.getString(R.string.sharing_reset, ANN_MAIL)));
        // the open invitation went with the reset
        assertTrue(ListSyncService.getPendingSyncInvitation(BOB_MAIL, mActivity, null));
        assertEquals("0", ListSyncService.getInvitationId());
    }

    /**
     * Fills the e-mail field and presses send; the outcome shows up later as a dialog.
     */
    private void invite(String email) {
        ((EditText) mActivity.findViewById(R.id.sharing_email)).setText(email);
        mActivity.findViewById(R.id.send_sharing).performClick();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Gives an empty string while no dialog is showing, so the waited conditions can call equals
     * without a null check and keep polling.
     */
    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }
}
