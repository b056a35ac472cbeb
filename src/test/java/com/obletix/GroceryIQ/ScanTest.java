/*
 * Tests barcode scanning from camera frames to search results under Robolectric. frameShowing
 * draws a ZXing UPC-A code into an NV21 frame as the sensor would see it, and show feeds that
 * frame through the shadow camera's preview callback until the screen's found-count text changes.
 * The first test scans two codes, one of them twice, checks the result intent, then passes it to
 * an ItemSearchActivity and expects it to start SearchResultsActivity with both records; the
 * second checks that the scan button is hidden when the device has no autofocus.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** An NV21 camera frame (landscape sensor) showing a UPC-A code upright on a portrait screen. */
    private static byte[] frameShowing(String upc, int width, int height) throws Exception {
        // The code is height - 40 modules wide and 120 tall; for a 640x480 preview that is 440 by
        // 120, leaving 20 pixels at each end along the sensor's y axis.
        BitMatrix code = new MultiFormatWriter().encode(upc, BarcodeFormat.UPC_A, height - 40, 120);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Only the luma plane is painted white; the code's dark modules are then written into that
        // same plane.
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // Portrait pixel (px, py) lies at sensor pixel (x = py, y = height - 1 - px): the app turns
        // the frame a quarter clockwise before decoding.
        int top = (width - code.getHeight()) / 2;
        for (int py = 0; py < code.getHeight(); py++) {
            for (int px = 0; px < code.getWidth(); px++) {
                if (code.get(px, py)) {
                    // Row index height - 1 - (px + 20) times width, plus column top + py; at
                    // 640x480, px 0 and py 0 land at row 459, column 260.
                    frame[(height - 1 - (px + 20)) * width + top + py] = 0;
                }
            }
        }
        return frame;
    }

    private static Camera camera() throws Exception {
        // The camera is a private field of the CameraServices singleton, read by reflection so the
        // test can drive its shadow.
        Field field = CameraServices.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(CameraServices.get());
    }

    /** Feeds frames until the scanner has asked for and decoded one showing upc. */
    private static void show(ScanActivity activity, String upc) throws Exception {
        Camera camera = camera();
        // The frame is built at the preview's own size so its byte count matches what the callback
        // expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frameShowing(upc, size.width, size.height);
        // The found-count text is captured first; the loop stops once it changes or after 20
        // seconds, and show asserts nothing itself, so a missed scan only shows up in later
        // assertions.
        TextViewCount before = new TextViewCount(activity);
        long end = System.currentTimeMillis() + 20000;
        while (before.unchanged() && System.currentTimeMillis() < end) {
            // Each round delivers the frame, pauses 50 ms, then idles the main looper so results
            // posted there are run.
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static class TextViewCount {
        private final ScanActivity mActivity;
        private final String mBefore;

        TextViewCount(ScanActivity activity) {
            mActivity = activity;
            mBefore = text();
        }

        String text() {
            return ((android.widget.TextView) mActivity.findViewById(R.id.num_found_text)).getText().toString();
        }

        boolean unchanged() {
            return text().equals(mBefore);
        }
    }

    @Test
    public void twoCodesInOneScanComeBackAndAreLookedUpIntoTheResultsScreen() throws Exception {
        SearchTestSupport.installProductDb(RuntimeEnvironment.getApplication());
        // The device's media player: the beep is a 150 ms sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
        ScanActivity scan = controller.get();
        // The test calls surfaceCreated itself with the preview view's holder.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());

        show(scan, "470000000018");
        // the screen going off and on again keeps the scan going
        controller.pause().resume();
        show(scan, "470000000063");
        // Repeating the first code must leave the count at two.
        show(scan, "470000000018");
        assertEquals("2 " + scan.getString(R.string.rl_barcodes_found),
                ((android.widget.TextView) scan.findViewById(R.id.num_found_text)).getText().toString());

        scan.findViewById(R.id.button_done).performClick();
        // Advances the main looper by 1600 ms of simulated time, so delayed work posted after Done
        // runs before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ShadowActivity shadowScan = shadowOf(scan);
        assertEquals(Activity.RESULT_OK, shadowScan.getResultCode());
        // The result intent is parsed back into codes and compared as sets, so their order does
        // not matter.
        ArrayList<String> codes = new ZXingScanBarcodes().handleScanResults(shadowScan.getResultIntent());
        assertEquals(new HashSet<String>(Arrays.asList("470000000018", "470000000063")), new HashSet<String>(codes));

        // The search screen that asked for the scan looks both codes up (started from Favorites).
        Intent searchIntent = new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class)
                .setData(UserDataOperations.OpFavoritesListItemSearch.CONTENT_URI)
                .putExtra(ItemSearchActivity.EXTRA_INCLUDE_COUPON_RESULTS, false)
                .putExtra(ItemSearchActivity.EXTRA_LIST_DESTINATION, ItemSearchActivity.DESTINATION_FAVORITES);
        // Camera and autofocus are both reported present so the search screen offers its scan
        // button; the last test shows it hidden without autofocus.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        ItemSearchActivity search = Robolectric.buildActivity(ItemSearchActivity.class, searchIntent).setup().get();
        search.findViewById(R.id.search_scan).performClick();
        ShadowActivity shadowSearch = shadowOf(search);
        Intent started = shadowSearch.getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        // Delivers the scan's result intent to the search screen as if the ScanActivity it started
        // had returned it.
        shadowSearch.receiveResult(started, Activity.RESULT_OK, shadowScan.getResultIntent());
        final Intent[] results = new Intent[1];
        // The lookup runs asynchronously, so the test polls for the next started activity, storing
        // it in results from inside the lambda.
        SearchTestSupport.waitFor(() -> (results[0] = shadowOf(search).getNextStartedActivity()) != null);
        assertEquals(SearchResultsActivity.class.getName(), results[0].getComponent().getClassName());
        ArrayList<ItemRecord> records = results[0].getParcelableArrayListExtra(SearchResultsActivity.EXTRA_DATA);
        assertEquals(2, records.size());
        // The favorites destination given to the search screen must carry through to the results
        // screen.
        assertEquals(ItemSearchActivity.DESTINATION_FAVORITES, results[0].getStringExtra(ItemSearchActivity.EXTRA_LIST_DESTINATION));
    }

    @Test
    public void withoutAnAutofocusCameraTheScanButtonIsHidden() {
        // Only autofocus is turned off; that alone must hide the scan button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class)
                .setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        ItemSearchActivity search = Robolectric.buildActivity(ItemSearchActivity.class, intent).setup().get();
        assertEquals(View.GONE, search.findViewById(R.id.search_scan).getVisibility());
    }
}
