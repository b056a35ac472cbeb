/*
 * Each test starts the replacement server and registers one account through the real
 * NetworkHandler.SendRequest path. It then drives ForgotPasswordActivity by typing an address and
 * clicking send, and waits for the asynchronous answer before checking the dialog or toast. A
 * registered address, an unregistered one and a stopped server cover the three outcomes.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obletix.GroceryIQ.webservices.RegisterMessage;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Asking for a password reminder through ForgotPasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        RegisterMessage.Request request = new RegisterMessage.Request();
        request.setEmail("gil@shop.example");
        request.setPass("Peppers5!");
        // A true result only says the server answered HTTP 200 with a readable document; it does
        // not check the registration's own status value.
        assertTrue(NetworkHandler.SendRequest(request, new RegisterMessage.Response(), AppInfo.getInstance()));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ForgotPasswordActivity send(String email) throws Exception {
        // Cleared so that getLatestAlertDialog can only return a dialog that this activity shows.
        ShadowAlertDialog.reset();
        final ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.forgot_pass_edit)).setText(email);
        activity.findViewById(R.id.send_request_button).performClick();
        return activity;
    }

    @Test
    public void aKnownAddressGetsTheReminder() throws Exception {
        final ForgotPasswordActivity activity = send("gil@shop.example");
        SignInTest.waitFor(activity, SignInTest::answerShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An email with your password will be sent to gil@shop.example.", shadowOf(dialog).getMessage().toString());
        // Confirming and then idling the main looper lets the button handler run and finish the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAddressWithoutAccountIsRefused() throws Exception {
        final ForgotPasswordActivity activity = send("hal@shop.example");
        SignInTest.waitFor(activity, SignInTest::answerShown);
        assertEquals("Please enter a valid email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // Stopped before sending, so SendRequest's connection fails with an IOException and
        // returns false. The activity then answers with a toast rather than a dialog, which is why
        // waitFor checks for a toast here.
        mServer.stop();
        final ForgotPasswordActivity activity = send("gil@shop.example");
        SignInTest.waitFor(activity, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_must_be_connected), ShadowToast.getTextOfLatestToast());
    }
}
