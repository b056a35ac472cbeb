/*
 * Drives the tutorial screen under Robolectric through its page buttons and the back key. It
 * checks the page titles, which buttons are hidden, whether the SHOW_TUTORIAL preference is
 * cleared and whether the main tab screen is started. Each test builds its own activity, then
 * reads the application's shared preferences after acting.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obletix.GroceryIQ.preferences.GroceryIQPreferences.ePreferenceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Reads the current page's title text so that tests can compare it with the tutorial_titleN
     * strings.
     */
    private static String title(TutorialActivity activity) {
        return ((TextView) activity.findViewById(R.id.page_title)).getText().toString();
    }

    @Test
    public void pagesThroughToStartWhichOpensTheMainScreen() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View next = activity.findViewById(R.id.next_page_button);
        View start = activity.findViewById(R.id.start_button);
        assertEquals(activity.getString(R.string.tutorial_title1), title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.prev_page_button).getVisibility());

        // Six clicks lead from page 1 to page 7, and the start button must stay hidden on pages 1
        // through 6, before each click.
        for (int page = 2; page <= 7; page++) {
            assertEquals(View.GONE, start.getVisibility());
            next.performClick();
        }
        assertEquals(activity.getString(R.string.tutorial_title7), title(activity));
        // On the last page the next button is hidden. Going back to page 6 and forward again
        // checks that paging back works, and it returns to page 7 before start is pressed.
        assertEquals(View.GONE, next.getVisibility());
        activity.findViewById(R.id.prev_page_button).performClick();
        assertEquals(activity.getString(R.string.tutorial_title6), title(activity));
        next.performClick();

        // Start must finish the tutorial, store SHOW_TUTORIAL as false and launch MainTabActivity,
        // which the activity shadow records as its next started intent.
        start.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Boolean.FALSE, GroceryIQApp.getPreferences().getPreference(ePreferenceId.SHOW_TUTORIAL));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backOnTheFirstPageLeavesWithoutTheMainScreen() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Back on page 1 finishes without starting any activity and leaves SHOW_TUTORIAL true.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Boolean.TRUE, GroceryIQApp.getPreferences().getPreference(ePreferenceId.SHOW_TUTORIAL));
    }
}
