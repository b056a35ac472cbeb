/*
 * Robolectric tests that drive ItemSearchActivity and SearchResultsActivity through their views
 * against the installed product database and the user-data provider, then read back what was
 * stored. setUp installs the database, creates the list "Weekly" and records it as last selected
 * under both keys 1 and 2. The helper search builds the search screen on a data URI with an
 * optional destination extra. waitForSearch idles until the progress view hides, and names reads
 * back the test list's live rows, so each test acts through the screens and checks the stored
 * rows.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletix.GroceryIQ.core.ItemRecord;
import com.obletix.mobile.userdata.UserDataOperations.OpCurrentListItemSearch;
import com.obletix.mobile.userdata.UserDataOperations.OpFavoritesListItemSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Voice search, the results screen's add to a list or to favourites, an empty search and no match. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Id of the list made in setUp; names() matches it against listitems.storeid, so only rows
     * added to this list are seen.
     */
    private long mListId;

    @Before
    public void setUp() {
        SearchTestSupport.installProductDb(RuntimeEnvironment.getApplication());
        mListId = ListsTestSupport.addList("Weekly");
        // names() filters by mListId, so the screens must add to this list; it is recorded under
        // both keys before any screen is built.
        GroceryList.setLastSelectedList(1, mListId, RuntimeEnvironment.getApplication());
        GroceryList.setLastSelectedList(2, mListId, RuntimeEnvironment.getApplication());
    }

    /**
     * A null destination puts no extra, leaving the activity to its own default; setup() takes the
     * activity through create, start and resume before it is returned.
     */
    private static ItemSearchActivity search(Uri target, String destination) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSearchActivity.class).setData(target);
        if (destination != null) {
            intent.putExtra(ItemSearchActivity.EXTRA_LIST_DESTINATION, destination);
        }
        return Robolectric.buildActivity(ItemSearchActivity.class, intent).setup().get();
    }

    private static void waitForSearch(ItemSearchActivity search) throws Exception {
        View progress = search.findViewById(R.id.search_progress);
        // The search runs off the main thread and posts back, so the wait idles the main looper
        // until the progress view is no longer VISIBLE, whether gone or invisible.
        SearchTestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** Names of the rows of a list on the given URI for the test's list. */
    private ArrayList<String> names(Uri uri) {
        // Only live rows of this list are read, sorted by name, so the tests can compare against
        // an ordered list such as ["Bananas", "Eggs"]; the cursor is closed once read.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "listitems.name" },
                "listitems.storeid = ? AND listitems.deleted = 0", new String[] { String.valueOf(mListId) }, "listitems.name");
        ArrayList<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void voiceAnswerRunsTheSearchAndSeveralItemsAreAddedToFavourites() throws Exception {
        // The device's part: a microphone and a speech recognizer app.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "Recognize";
        // Registering a ResolveInfo for ACTION_RECOGNIZE_SPEECH makes a recognizer resolvable,
        // alongside the microphone feature set above.
        shadowOf(pm).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // The static field outlives any one activity, so it is set to -1 before the activity is
        // built, and the availability check made with the shadowed package manager is the one that
        // counts.
        ReflectionHelpers.setStaticField(ItemSearchActivity.class, "sIsVoiceRecognitionAvailable", -1);

        ItemSearchActivity search = search(OpFavoritesListItemSearch.CONTENT_URI, ItemSearchActivity.DESTINATION_FAVORITES);
        ShadowActivity shadow = shadowOf(search);

        // One word: the same search as typing it.
        search.findViewById(R.id.search_voice).performClick();
        // The voice button must have started a speech-recognition intent; the same intent is
        // handed back below with the recognizer's answer.
        Intent asked = shadow.getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Two candidates come back; the first row must contain "milk", and toLowerCase makes the
        // check ignore the product name's case.
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("milk", "silk"))));
        waitForSearch(search);
        ItemRecord first = (ItemRecord) search.getListView().getAdapter().getItem(0);
        assertTrue(first.getName(), first.getName().toLowerCase().contains("milk"));

        // Several items: parsed, then offered on the results screen, all checked.
        search.findViewById(R.id.search_voice).performClick();
        // "bananas and eggs" names several items, so instead of listing matches the activity
        // starts SearchResultsActivity, and it does so from background work, hence the polling
        // below.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("bananas and eggs"))));
        // A one-element array lets the lambda keep the intent it found, because a captured local
        // must be effectively final.
        Intent[] started = new Intent[1];
        SearchTestSupport.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(SearchResultsActivity.class.getName(), started[0].getComponent().getClassName());

        // The results screen is built from the started intent, so it gets the same extras the
        // search screen put in.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, started[0]).setup().get();
        // Two rows, one per parsed item.
        assertEquals(2, results.getListView().getAdapter().getCount());
        addSelected(results);
        assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
        // The destination was DESTINATION_FAVORITES, so both items are in favourites, in name
        // order, and the current list stays empty.
        assertEquals(Arrays.asList("Bananas", "Eggs"), names(OpFavoritesListItemSearch.CONTENT_URI));
        assertEquals(0, names(OpCurrentListItemSearch.CONTENT_URI).size());
    }

    /** The add button, or the action bar's menu item where there is one. */
    private static void addSelected(SearchResultsActivity results) {
        // Where the layout hides the button, the same action is reached through the options menu
        // the shadow recorded for this activity.
        View button = results.findViewById(R.id.add_selected_to_list_button);
        if (button.getVisibility() == View.VISIBLE) {
            button.performClick();
        } else {
            results.onOptionsItemSelected(shadowOf(results).getOptionsMenu().findItem(R.id.menu_button_addtolist));
        }
    }

    @Test
    public void uncheckedResultsStayOutOfTheCurrentList() throws Exception {
        // The parser is called directly, skipping voice; the intent carries the parsed records and
        // the target URI as a string.
        ArrayList<ItemRecord> parsed = new ItemParser("bananas and eggs", RuntimeEnvironment.getApplication()).parse();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra(SearchResultsActivity.EXTRA_DATA, parsed)
                .putExtra(SearchResultsActivity.EXTRA_URI_STRING, OpCurrentListItemSearch.CONTENT_URI.toString());
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        ListView list = results.getListView();
        // Child 1 is the second row, "Eggs"; clicking its checkbox unchecks it, so only "Bananas"
        // is added.
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        addSelected(results);
        assertEquals(Arrays.asList("Bananas"), names(OpCurrentListItemSearch.CONTENT_URI));
    }

    @Test
    public void emptySearchShowsTheHelpAndNoMatchSaysSo() throws Exception {
        ItemSearchActivity search = search(OpCurrentListItemSearch.CONTENT_URI, null);
        TextView criteria = (TextView) search.findViewById(R.id.search_criteria);

        // Setting the text alone starts the search. "zzqx" matches nothing, so the list stays
        // empty, the empty and no-match views show, the error text is formatted with the query and
        // the help is gone.
        criteria.setText("zzqx");
        waitForSearch(search);
        assertTrue(search.getListView().getAdapter().isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_match_message).getVisibility());
        assertEquals(search.getString(R.string.search_error_message, "zzqx"),
                ((TextView) search.findViewById(R.id.search_error)).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.search_help_text).getVisibility());

        criteria.setText("");
        // These are asserted without waiting, so clearing the box must update the views at once.
        assertTrue(search.getListView().getAdapter().isEmpty());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.no_match_message).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_help_text).getVisibility());
        // Done on an empty box returns nothing.
        criteria.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Done on an empty box must not close the screen.
        assertFalse(search.isFinishing());
    }
}
