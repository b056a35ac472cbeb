/*
 * Tests how GroceryIQApp follows connectivity broadcasts, and what NetworkActivityHelper does when
 * an operation outlasts its timeout. The timeout tests take the helper behind a
 * ForgotPasswordActivity by reflection, give it a main-looper handler that records each message's
 * what code, and start a NetworkThread that blocks on a latch while SignInTest.passTimeout(15000)
 * runs. One test keeps waiting from the timeout dialog and then lets the operation finish; the
 * other turns the dialog off and expects the thread to end with a timeout.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obletix.mobile.networking.NetworkActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The network status the app reads, and NetworkActivityHelper's timeout rules. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusAndTimeoutTest {
    @Test
    public void theAppFollowsConnectivityChanges() {
        GroceryIQApp app = (GroceryIQApp) RuntimeEnvironment.getApplication();
        // Idling runs any work the app posted at startup before availability is first read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isNetworkAvailable());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active one; the broadcast then tells the app,
        // and idling the main looper delivers it to the app's receiver.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isNetworkAvailable());
    }

    private static NetworkActivityHelper helperOf(Object activity) throws Exception {
        // getDeclaredField only finds fields declared in that exact class, so the lookup names
        // BaseNetworkActivity rather than the activity's own class.
        java.lang.reflect.Field field = com.obletix.GroceryIQ.app.BaseNetworkActivity.class.getDeclaredField("mNetworkHelper");
        field.setAccessible(true);
        return (NetworkActivityHelper) field.get(activity);
    }

    /** Starts an operation that waits for the latch, reporting the helper's messages into what. */
    private static NetworkActivityHelper.NetworkThread start(ForgotPasswordActivity activity, final boolean askAtTimeout,
            final CountDownLatch latch, final List<Integer> what) throws Exception {
        NetworkActivityHelper helper = helperOf(activity);
        // The handler runs on the main looper, so messages reach what only when that looper is
        // idled.
        helper.setActivityHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what.add(msg.what);
            }
        });
        // helper.new binds this inner-class thread to the activity's helper, so its timeout
        // handling and messages go through that helper.
        NetworkActivityHelper.NetworkThread thread = helper.new NetworkThread() {
            @Override
            public void runNetworkOperation() {
                try {
                    // Blocks until the test counts the latch down; an interruption just returns,
                    // letting the thread finish.
                    latch.await();
                } catch (InterruptedException e) {
                    // cancelled
                }
            }

            @Override
            public boolean isTimeoutDialogEnabled() {
                // Chooses whether reaching the timeout asks the user or ends the operation.
                return askAtTimeout;
            }
        };
        thread.start();
        return thread;
    }

    @Test
    public void waitingAtTheTimeoutWatchesAgain() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        CountDownLatch latch = new CountDownLatch(1);
        List<Integer> what = new ArrayList<Integer>();
        NetworkActivityHelper.NetworkThread thread = start(activity, true, latch, what);
        SignInTest.passTimeout(15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.networktimeout_message), shadowOf(dialog).getMessage().toString());
        // The positive button keeps waiting; after idling, the dialog must be gone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // (Robolectric's showDialog prepares a managed dialog only once, so the second text is not checked.)
        SignInTest.passTimeout(15000);
        // Passing another timeout period shows the dialog again, so keeping the wait starts the
        // watch over.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Releasing the latch lets the operation return; the join is bounded to 5 seconds so a
        // stuck thread cannot hang the test.
        latch.countDown();
        thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the completion code is expected: neither timeout ended the operation or left a
        // timeout message.
        assertEquals(java.util.Arrays.asList(R.id.msg_network_complete), what);
    }

    @Test
    public void aTimeoutWithoutDialogEndsTheOperation() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        List<Integer> what = new ArrayList<Integer>();
        // The latch is never counted down, so only the timeout can end this operation.
        NetworkActivityHelper.NetworkThread thread = start(activity, false, new CountDownLatch(1), what);
        SignInTest.passTimeout(15000);
        thread.join(5000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // Two codes, in this order: the timeout, then completion after the interruption.
        assertEquals(java.util.Arrays.asList(R.id.msg_network_timout, R.id.msg_network_interrupted_complete), what);
    }
}
