/*
 * Tests product lookup by UPC, the product image cache and the item search content provider, under
 * Robolectric. Setup installs the product database into the application context and then starts
 * the replacement server, which tearDown stops. NetworkUPCQuery is checked both with the server
 * running and after it has been stopped; the image tests go through ProductImageCache's
 * asynchronous load requests and poll with SearchTestSupport.waitFor; the cache trim test writes
 * large placeholder files straight into the cache directory.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.GroceryIQ.core.NetworkUPCQuery;
import com.obletix.GroceryIQ.core.UPCNoMatchItemRecord;
import com.obletix.mobile.productsearch.ItemProviderOperations;
import com.obletix.mobile.productsearch.ProductQuery;
import com.obletix.stubs.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProductLookupTest {
    private Context mContext;
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        SearchTestSupport.installProductDb(mContext);
        mServer = TestServer.start(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void unknownUpcIsFoundOnlineAndAMissingOneGivesNoMatch() {
        // With the server running, this UPC's record is expected first in the result, under this
        // name.
        ArrayList<ItemRecord> found = new NetworkUPCQuery("480000000017", mContext).runQueryForDataObject();
        assertEquals("Northwind Cold Brew Coffee", found.get(0).getName());

        ArrayList<ItemRecord> missing = new NetworkUPCQuery("480000000093", mContext).runQueryForDataObject();
        // A UPC with no match still gives a result whose first element is a UPCNoMatchItemRecord,
        // not an empty list.
        assertTrue(missing.get(0) instanceof UPCNoMatchItemRecord);
    }

    @Test
    public void localUpcIsFoundWithoutTheServer() {
        // With the server stopped first, the result for this UPC must come from the installed
        // product database, and localSearchFailed confirms the local search worked.
        mServer.stop();
        NetworkUPCQuery query = new NetworkUPCQuery("470000000018", mContext);
        assertEquals("Bananas", query.runQueryForDataObject().get(0).getName());
        assertFalse(query.localSearchFailed());
    }

    @Test
    public void productImageIsFetchedCachedTrimmedAndPurged() throws Exception {
        final ProductImageCache cache = ProductImageCache.getInstance(mContext);
        // One-element arrays serve as mutable holders, since the anonymous request can only
        // capture effectively final locals.
        final boolean[] loaded = new boolean[1];
        cache.requestImageLoad(new ProductImageCache.LoadRequest() {
            public String getRequestedUPC() { return "470000000018"; }
            public void onImageLoadSuccessful() { loaded[0] = true; }
            public void onImageLoadFailed() { }
            public int getPriority() { return Thread.NORM_PRIORITY; }
        }, ProductImageCache.IMAGE_SIZE_90);
        // The load completes asynchronously, so the test polls until the success callback has run.
        SearchTestSupport.waitFor(() -> loaded[0]);
        assertTrue(cache.isProductImageCached("470000000018", ProductImageCache.IMAGE_SIZE_90));
        assertNotNull(cache.getProductImageForUPC("470000000018", ProductImageCache.IMAGE_SIZE_90));

        // Over 8 MiB in all: the oldest files go first until the rest fit.
        File dir = mContext.getDir(ProductImageCache.CACHE_DIRECTORY, Context.MODE_PRIVATE);
        // Two 5 MiB files make 10 MiB on top of the fetched image; the file stamped 1000 ms is
        // older than the one stamped 2000000 ms, so it goes first, and the 5 MiB left fits.
        File old = big(new File(dir, "90_old.jpg"), 5, 1000L);
        File newer = big(new File(dir, "90_newer.jpg"), 5, 2000000L);
        ProductImageCache.trimCache(mContext);
        assertFalse(old.exists());
        assertTrue(newer.exists());

        // Purging the cache also drops the image that was just fetched.
        ProductImageCache.purge(mContext);
        assertFalse(cache.isProductImageCached("470000000018", ProductImageCache.IMAGE_SIZE_90));
    }

    @Test
    public void aFailedImageDownloadIsReportedOnlyAsAFailure() throws Exception {
        final ProductImageCache cache = ProductImageCache.getInstance(mContext);
        final int[] failed = new int[1];
        final boolean[] loaded = new boolean[1];
        // no image on the server for this UPC; the failure asks once more
        cache.requestImageLoad(new ProductImageCache.LoadRequest() {
            public String getRequestedUPC() { return "480000000093"; }
            public void onImageLoadSuccessful() { loaded[0] = true; }
            // The first failure re-requests the same image from inside its own callback; the
            // second failure only counts, so at most two requests are made.
            public void onImageLoadFailed() { if (++failed[0] == 1) cache.requestImageLoad(this, ProductImageCache.IMAGE_SIZE_90); }
            public int getPriority() { return Thread.NORM_PRIORITY; }
        }, ProductImageCache.IMAGE_SIZE_90);
        // The wait ends on either outcome, so an unexpected success fails the assertion instead of
        // hanging the poll.
        SearchTestSupport.waitFor(() -> loaded[0] || failed[0] == 2);
        assertFalse(loaded[0]);
        assertEquals(2, failed[0]);
    }

    /**
     * Makes a file of the given size in MiB without writing content, then sets its modification
     * time in milliseconds since the epoch, which drives the trim order.
     */
    private static File big(File file, int mebibytes, long modified) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Multiplying by longs keeps the byte count in long range; for 5 it gives 5,242,880 bytes.
        raf.setLength(mebibytes * 1024L * 1024L);
        raf.close();
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void productItemSearchWithAnIdGivesThatItemOnly() {
        // Appending the id 7 to the search URI asks the provider for that single item.
        Uri uri = Uri.withAppendedPath(ItemProviderOperations.OpProductItemSearch.CONTENT_URI, "7");
        Cursor cursor = mContext.getContentResolver().query(uri, ProductQuery.PROJECTION, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Meadowvale", cursor.getString(cursor.getColumnIndexOrThrow("brand")));
        cursor.close();
    }
}
