/*
 * Checks the rules list sync relies on, against the replacement server. The tests cover the cipher
 * round trip through DummyTransport, which item and offer fields survive a fresh installation,
 * that an edit with an older modtime loses, and that a deletion spreads to another member. Items
 * are edited straight in the database through db() with a hand-set modtime. AutoSync.forceDBChange
 * is called before each syncItemsNewThanDate that must send such an edit.
 */
package com.obletix.GroceryIQ;

import static com.obletix.GroceryIQ.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.obletix.mobile.listsharing.AutoSync;
import com.obletix.mobile.listsharing.ListSyncService;
import com.obletix.mobile.listsharing.SyncMessage;
import com.obletix.mobile.listsharing.SyncUtils;
import com.obletix.mobile.networking.security.CipherKey;
import com.obletix.stubs.server.ReplacementServer;
import com.obletix.stubs.server.Sync;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The rules list sync rests on: the cipher, what a sync carries over, and which edit wins. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(RuntimeEnvironment.getApplication());
        Sync.of(mServer).addUser(ANN, ANN_MAIL);
        ListSyncService.setContext(RuntimeEnvironment.getApplication());
        installProductDb();
        idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void whatCipherKeyEncodesTheSyncReplyDecoderGivesBack() throws Exception {
        // The text mixes &, <, quotes, an accented letter and a newline, so it tests both the
        // cipher and the XML escaping.
        final String plain = "<sync><Status>OK</Status><name>Ben & Jerry's \"Crème\" 2.5 l</name>\n</sync>";
        // A plain JDK HttpServer on a free loopback port serves the sync reply for this test only.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            StringBuilder ciphered = new StringBuilder(plain);
            // The reply is enciphered in place with the response PID and then XML-escaped inside
            // SyncResult; & is escaped first so the &lt; and &gt; added after it are not escaped
            // again.
            CipherKey.encode(ciphered, SyncMessage.Response.PID);
            byte[] body = ("<Envelope><SyncResult>" + ciphered.toString().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;") + "</SyncResult></Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            // The request body is just "x". Only the decoded text kept in the static
            // DummyTransport.result is checked, after finally has stopped the server.
            new ListSyncService.DummyTransport("http://127.0.0.1:" + http.getAddress().getPort() + "/", new StringBuilder("x"))
                    .call("Sync", null);
        } finally {
            http.stop(0);
        }
        assertEquals(plain, ListSyncService.DummyTransport.result);
    }

    @Test
    public void anItemsFieldsCarryOverToAnotherInstallation() {
        signIn(ANN, ANN_MAIL);
        addItem("Ben & Jerry's <Crème>");
        // The first item gets quantity 3, checked 1 and a note; the second gets a listoffers row,
        // tied to it by uuid, with offer 4711 in slot 3.
        ContentValues values = new ContentValues();
        values.put("quantity", 3);
        values.put("checked", 1);
        values.put("note", "for the cake");
        db().update("listitems", values, "name = ?", new String[] { "Ben & Jerry's <Crème>" });
        String uuid = column("Ben & Jerry's <Crème>", "uuid");
        addItem("Coupon");
        ContentValues offer = new ContentValues();
        offer.put("offerid", 4711);
        offer.put("slot", 3);
        offer.put("uuid", column("Coupon", "uuid"));
        db().insert("listoffers", null, offer);
        ListSyncService.enableSync(null);

        newInstallation(ANN, ANN_MAIL);
        assertEquals(ListSyncService.SYNC_STATE_SUCCESS, ListSyncService.enableSync(null));
        // On the new installation the item keeps its uuid, quantity and checked flag, and the note
        // comes back as displaysubtitle.
        assertEquals(uuid, column("Ben & Jerry's <Crème>", "uuid"));
        assertEquals("3", column("Ben & Jerry's <Crème>", "quantity"));
        assertEquals("1", column("Ben & Jerry's <Crème>", "checked"));
        assertEquals("for the cake", column("Ben & Jerry's <Crème>", "displaysubtitle"));
        assertEquals("3", offerSlot(4711));
    }

    @Test
    public void anOlderEditLosesToTheKeptNewerOne() {
        signIn(ANN, ANN_MAIL);
        addItem("Eggs");
        long now = System.currentTimeMillis();
        // The kept edit sets quantity 1, stamped 5 s ahead, and is synced before the next edit.
        edit("Eggs", "quantity", 1, now + 5000);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);

        // The later local edit to 2 is stamped only 2 s ahead, which is older than the kept one,
        // so after the sync the quantity reads 1 again.
        edit("Eggs", "quantity", 2, now + 2000);
        AutoSync.forceDBChange();
        assertEquals(ListSyncService.SYNC_STATE_SUCCESS, ListSyncService.syncItemsNewThanDate());
        assertEquals("1", column("Eggs", "quantity"));
    }

    @Test
    public void aDeletionReachesTheOtherMembers() {
        bobJoinsAnn();
        addItem("Eggs");
        AutoSync.forceDBChange();
        ListSyncService.syncItemsNewThanDate();
        // BOB's item uuid and last sync package id are saved so his installation can be rebuilt
        // later.
        String uuid = column("Eggs", "uuid");
        long bobsPackage = SyncUtils.getLastSyncPackageId(RuntimeEnvironment.getApplication());

        // Ann's installation: she gets the eggs and deletes them
        newInstallation(ANN, ANN_MAIL);
        ListSyncService.enableSync(null);
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        // The deleted flag is stamped 1 s ahead, newer than BOB's copy; after the sync the server
        // holds no items for ANN.
        edit("Eggs", "deleted", 1, System.currentTimeMillis() + 1000);
        AutoSync.forceDBChange();
        ListSyncService.syncItemsNewThanDate();
        assertEquals(0, Sync.of(mServer).itemNames(ANN).size());

        // Bob's installation, which still has the eggs: its next sync deletes them
        newInstallation(BOB, BOB_MAIL);
        // BOB's installation is rebuilt by hand: the same item with the saved uuid, stamped a
        // minute back, with ANN as host, the saved package id and a last sync date of now.
        addItem("Eggs");
        edit("Eggs", "uuid", uuid, System.currentTimeMillis() - 60000);
        SyncUtils.setHostUserId(ANN, RuntimeEnvironment.getApplication());
        SyncUtils.setLastSyncPackageId(bobsPackage, RuntimeEnvironment.getApplication());
        SyncUtils.setLastSyncDate(System.currentTimeMillis(), RuntimeEnvironment.getApplication());
        ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
        assertEquals(ListSyncService.SYNC_STATE_SUCCESS, ListSyncService.syncItemsNewThanDate());
        // A null name means the item's row is gone from BOB's list.
        assertNull(column("Eggs", "name"));
    }

    /**
     * Slot of the first listoffers row with this offer id, or null when there is none; the cursor
     * is closed in every case.
     */
    private static String offerSlot(long offerId) {
        Cursor cursor = db().query("listoffers", new String[] { "slot" }, "offerid = ?", new String[] { String.valueOf(offerId) }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets one column, as text through String.valueOf, together with the given modtime on every
     * listitems row with this name.
     */
    private static void edit(String name, String column, Object value, long modtime) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        values.put("modtime", modtime);
        db().update("listitems", values, "name = ?", new String[] { name });
    }
}
