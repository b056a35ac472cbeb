package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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

/** Sign in through LoginActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        // done by the start (StartupActivity.onResume) before any screen is reached
        com.obletix.mobile.listsharing.ListSyncService.setContext(RuntimeEnvironment.getApplication().getBaseContext());
        RegisterMessage.Request request = new RegisterMessage.Request();
        request.setEmail("ann@shop.example");
        request.setPass("Tomatoes7!");
        // The setup fails at once if the registration request does not succeed.
        assertTrue(NetworkHandler.SendRequest(request, new RegisterMessage.Response(), AppInfo.getInstance()));
        // After this the key store holds no user id; the failure tests assert it is still null at
        // the end.
        GroceryIQApp.getKeyStore().logout();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** An answer dialog is up (the progress dialog of the request is an AlertDialog too). */
    static boolean answerShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is an AlertDialog too, so it is excluded and the wait does not end on
        // the request's own progress dialog.
        return dialog != null && !(dialog instanceof android.app.ProgressDialog);
    }

    static void waitFor(Activity activity, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 15 s, then idles once more so tasks posted by the final step run before
        // the assertions.
        MainLooperWait.until("the request", 15000, done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a worker thread has set its timeout watch (a delayed task on the main looper), then lets delay pass. */
    static void passTimeout(long delay) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop runs while no task lies in the future, that is, until the worker has posted its
        // delayed watch; it gives up after 15 s of wall-clock time.
        while (main.getNextScheduledTaskTime().toMillis() <= android.os.SystemClock.uptimeMillis()) {
            assertTrue("no timeout watch", System.currentTimeMillis() < end);
            main.idle();
            Thread.sleep(10);
        }
        // Advancing the main clock by delay runs every task due within it; with 15000 the watch
        // posted for up to 15 s ahead fires.
        main.idleFor(java.time.Duration.ofMillis(delay));
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsSignTheUserIn() throws Exception {
        final LoginActivity activity = signIn("Ann@shop.example", "Tomatoes7!");
        // the screen closes first; the post-login work goes on and ends with the sticky broadcast
        waitFor(activity, () -> activity.isFinishing() && RuntimeEnvironment.getApplication().registerReceiver(null,
                new android.content.IntentFilter("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded")) != null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ann@shop.example", new String(GroceryIQApp.getKeyStore().getEmailAddress()));
        assertNotNull(GroceryIQApp.getKeyStore().getUserId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_complete), ShadowToast.getTextOfLatestToast());
        // the post-login work: loyalty cards loaded, announced by a sticky broadcast
        assertNotNull(RuntimeEnvironment.getApplication().registerReceiver(null,
                new android.content.IntentFilter("com.obletix.GroceryIQ.loyaltycardadmin.loyalty_cards_loaded")));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final LoginActivity activity = signIn("ann@shop.example", "Potatoes7!");
        waitFor(activity, SignInTest::answerShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's own message text.
        assertEquals("The e-mail address or password is not correct.", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertNull(GroceryIQApp.getKeyStore().getUserId());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeSending() {
        // An empty password is refused before sending: the dialog is already up without waiting,
        // and the login button stays visible.
        LoginActivity activity = signIn("ann@shop.example", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.credentials_invalid_password_length), shadowOf(dialog).getMessage().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
    }

    @Test
    public void anUnreachableServerShowsTheNetworkErrorAndOkClosesTheScreen() throws Exception {
        // With the server stopped, the connection fails and the network-error dialog appears.
        mServer.stop();
        final LoginActivity activity = signIn("ann@shop.example", "Tomatoes7!");
        waitFor(activity, SignInTest::answerShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Cannot connect to the server"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on the error dialog closes the screen once the looper has run.
        assertTrue(activity.isFinishing());
        assertNull(GroceryIQApp.getKeyStore().getUserId());
    }

    @Test
    public void cancellingAtTheTimeoutLeavesTheUserSignedOut() throws Exception {
        final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // The Login handler blocks until the latch is released, so the request outlasts the
        // timeout; an interrupt becomes an IOException, and the late reply is OK with user id 1001
        // and the form's Email.
        mServer.operation("Login", form -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            return ReplacementServer.Reply.status("OK").put("UserID", "1001").put("Email", form.get("Email"));
        });
        final LoginActivity activity = signIn("ann@shop.example", "Tomatoes7!");
        passTimeout(15000);
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.networktimeout_message), shadowOf(timeout).getMessage().toString());
        // The negative button cancels the request at the timeout.
        timeout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The held reply is released only after cancelling; the screen stays open, shows no toast
        // and keeps no user id, so the late OK answer is ignored.
        answer.countDown();
        waitFor(activity, () -> activity.findViewById(R.id.button_login).getVisibility() == android.view.View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(GroceryIQApp.getKeyStore().getUserId());
    }
}
