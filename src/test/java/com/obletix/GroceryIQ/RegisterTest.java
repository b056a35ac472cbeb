/*
 * Tests registration through the screen and the mapping from the server's return codes to error
 * messages. fill builds a RegisterUserActivity, enters the email and the same password in both
 * password fields, and taps register; tests then poll with SignInTest.waitFor. code sends a
 * RegisterMessage straight through NetworkHandler, skipping the screen, and returns the server's
 * numeric ReturnValue, which the tests feed to getErrorMessageForRegistrationErrorCode. Setup
 * starts the replacement server and sets ListSyncService's context; teardown stops the server and
 * clears the accounts property that one test sets before restarting it.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.obletix.GroceryIQ.webservices.RegisterMessage;
import com.obletix.mobile.networking.NetworkHandler;
import com.obletix.mobile.util.AppInfo;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration through RegisterUserActivity, and the server's error codes with their messages. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        // done by the start (StartupActivity.onResume) before any screen is reached
        com.obletix.mobile.listsharing.ListSyncService.setContext(RuntimeEnvironment.getApplication().getBaseContext());
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The accounts path set by anAccountTheServerCannotStoreIsADatabaseError must not carry
        // over to servers started by later tests.
        System.clearProperty("obletix.server.accounts");
    }

    private RegisterUserActivity fill(String email, String password) {
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.reenter_password)).setText(password);
        // Both password fields hold the same text, so a password mismatch is never what the screen
        // reports.
        activity.findViewById(R.id.button_register).performClick();
        return activity;
    }

    @Test
    public void registeringSignsTheUserIn() throws Exception {
        final RegisterUserActivity activity = fill("bob@shop.example", "Carrots42!");
        // A successful registration finishes the screen with RESULT_OK and stores the address in
        // the app's key store, read back here with new String.
        SignInTest.waitFor(activity, () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("bob@shop.example", new String(GroceryIQApp.getKeyStore().getEmailAddress()));

        // the same address again: the server's "already used" code, shown as its message
        final RegisterUserActivity again = fill("bob@shop.example", "Onions42!x");
        // The second registration uses the same address with another password, so the answer shown
        // must be the server's email-used message.
        SignInTest.waitFor(again, SignInTest::answerShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.register_error_email_used), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Builds the request by hand; a null argument leaves that field unset, so the server sees it
     * missing, as in the null-password case below.
     */
    private int code(String email, String password, String zip) {
        RegisterMessage.Request request = new RegisterMessage.Request();
        if (email != null) {
            request.setEmail(email);
        }
        if (password != null) {
            request.setPass(password);
        }
        if (zip != null) {
            request.getValues().put("Zip", zip);
        }
        RegisterMessage.Response response = new RegisterMessage.Response();
        // SendRequest must report success before ReturnValue is read; a missing ReturnValue would
        // make parseInt throw NumberFormatException.
        assertTrue(NetworkHandler.SendRequest(request, response, AppInfo.getInstance()));
        return Integer.parseInt(response.getResponseValues().get("ReturnValue"));
    }

    @Test
    public void eachServerConditionGivesItsMessage() throws Exception {
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        // This first registration of carl must succeed with code 0, so the next case, reusing
        // carl, hits the email-used code.
        assertEquals(0, code("carl@shop.example", "Lettuce9!", null));
        // The part before the @ is 65 characters: six ten-character blocks and n1234.
        String longName = "n123456789n123456789n123456789n123456789n123456789n123456789n1234";
        // Each row pairs a return code with its expected message; every code is fetched from the
        // server while the array is built, in row order, before any assertion runs. The last row
        // passes the literal code 3 instead of asking the server.
        Object[][] cases = {
                { code("carl@shop.example", "Cabbage9!", null), R.string.register_error_email_used },
                { code("dora@shop.example", "Cabbage9!", "1234x"), R.string.register_error_invalid_zip },
                { code(longName + "@shop.example", "Cabbage9!", null), R.string.register_error_invalid_user_id },
                { code("dora@-shop.example", "Cabbage9!", null), R.string.register_error_invalid_email },
                { code("dora@shop.example", "Cab9!", null), R.string.register_error_invalid_password_length },
                { code("dora@shop.example", null, null), R.string.register_error_server_exception },
                { code("dora@shop.example", "Qwerty99!", null), R.string.register_error_includes_common_words_keyboard_combos },
                { code("dora@shop.example", "xDora2024!", null), R.string.register_error_includes_user_id },
                { code("dora@shop.example", "Cab bage9", null), R.string.register_error_include_illegal_special_char },
                { 3, R.string.register_invalid_msg } };
        for (Object[] c : cases) {
            assertEquals(activity.getString((Integer) c[1]), activity.getErrorMessageForRegistrationErrorCode((Integer) c[0]));
        }
    }

    @Test
    public void anAccountTheServerCannotStoreIsADatabaseError() throws Exception {
        // The server is stopped, given the temporary folder as its accounts path, and started
        // again, so the restarted server runs with that setting in place.
        mServer.stop();
        System.setProperty("obletix.server.accounts", mTemp.getRoot().getPath());
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        assertEquals(activity.getString(R.string.register_error_server_database_error),
                activity.getErrorMessageForRegistrationErrorCode(code("eve@shop.example", "Cabbage9!", null)));
    }

    @Test
    public void anUnreachableServerIsReportedAsSuch() throws Exception {
        // With the server stopped before fill, the request cannot connect, and the screen must
        // show the must-be-connected message.
        mServer.stop();
        final RegisterUserActivity activity = fill("fay@shop.example", "Cabbage9!");
        SignInTest.waitFor(activity, SignInTest::answerShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_must_be_connected), shadowOf(dialog).getMessage().toString());
    }
}
