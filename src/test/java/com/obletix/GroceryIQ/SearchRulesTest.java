/*
 * Tests of three rules item search depends on, each checked through its public entry point.
 * ProductQuery turns raw text into a search spec and returns brand matches before a full-text
 * pass, checked against the installed product database. ItemSearchActivity picks a barcode query
 * only for some digit lengths. ItemPackaging builds the packaging text from units, a unit index
 * and containers.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obletix.GroceryIQ.core.CompositeQuery;
import com.obletix.GroceryIQ.core.NetworkUPCQuery;
import com.obletix.mobile.productsearch.ProductItem;
import com.obletix.mobile.productsearch.ProductQuery;
import com.obletix.mobile.userdata.UserDataOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules item search rests on: query building and ranking, UPC lengths, packaging text. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Test
    public void brandMatchesComeFirstAndTheFullTextPassFillsUp() {
        SearchTestSupport.installProductDb(RuntimeEnvironment.getApplication());
        ProductQuery query = new ProductQuery("Crunch!", RuntimeEnvironment.getApplication());
        // "!" is dropped and each word gets a trailing "*"; with "Coca-Cola 12oz!" the hyphen
        // splits the words, giving "Coca* Cola* 12oz*".
        assertEquals("Crunch*", query.getSearchSpec());
        ArrayList<ProductItem> items = query.runQueryForRecords();
        // brand pass: Crunchtime; fill-up pass: the Crunchy line of a cereal
        assertEquals(2, items.size());
        assertEquals("Crunchtime", items.get(0).getBrand());
        assertEquals("Crunchy", items.get(1).getLine());
        // A null context is enough to build the spec; no query is run.
        assertEquals("Coca* Cola* 12oz*", new ProductQuery("Coca-Cola 12oz!", null).getSearchSpec());
    }

    @Test
    public void onlyEightTwelveAndThirteenDigitsAreLookedUpAsBarcodes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class)
                .setData(UserDataOperations.OpCurrentListItemSearch.CONTENT_URI);
        // create() alone is enough, because getQueryObject only looks at the text.
        ItemSearchActivity search = Robolectric.buildActivity(ItemSearchActivity.class, intent).create().get();
        // Eight, twelve and thirteen digits give NetworkUPCQuery; seven, eleven and fourteen
        // digits and words give CompositeQuery.
        for (String upc : new String[] { "47000001", "470000000018", "4700000000182" }) {
            assertTrue(upc, search.getQueryObject(upc) instanceof NetworkUPCQuery);
        }
        for (String text : new String[] { "4700000", "47000000001", "47000000001822", "milk" }) {
            assertTrue(text, search.getQueryObject(text) instanceof CompositeQuery);
        }
    }

    @Test
    public void packagingTextJoinsUnitsContainerAndSubPack() {
        // Arguments are units, unit index and container, then the same three for the sub-pack;
        // index 11 yields "fl. oz.", so "12", 11, "bottle" gives "12 fl. oz. bottle".
        assertEquals("12 fl. oz. bottle", ItemPackaging.createPackagingString("12", 11, "bottle", null, 0, null));
        assertEquals("6 pack 12 fl. oz. can", ItemPackaging.createPackagingString("6", 0, "pack", "12", 11, "can"));
        // an index outside the table adds no unit; no main units, no text
        assertEquals("3", ItemPackaging.createPackagingString("3", 99, "", null, 0, null));
        assertEquals("", ItemPackaging.createPackagingString("", 11, "bottle", "12", 11, "can"));
    }
}
