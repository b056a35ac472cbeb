/*
 * Builds MainTabActivity with the product database installed and StartupService hosted. After
 * setup and one idle, the lists tab must hold a ListsActivity whose parent is the main screen.
 */
package com.obletix.GroceryIQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obletix.GroceryIQ.listbuilding.ListsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    @Before
    public void setUp() {
        ListsTestSupport.installProductDb();
        ListsTestSupport.hostMainTab();
    }

    @Test
    public void opensOnTheListsTabShowingTheListOfLists() {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity main = controller.get();
        ListsTestSupport.idle();
        Activity current = main.getLocalActivityManager().getActivity(MainTabActivity.TabIdentifier.TAB_LISTS.name());
        assertTrue(String.valueOf(current), current instanceof ListsActivity);
        // The parent check depends on HostEmbeddedActivity, which returns the parent set when the
        // tab's LocalActivityManager attached the screen.
        assertEquals(main, current.getParent());
    }
}
