/*
 * Starts MainActivity as Robolectric does for a user, collects the visible non-empty texts of the
 * home screen and of the drawer once it is opened, and prints them with the toolbar title. It then
 * checks that the app opens on home with the toolbar hidden, that the expected entries appear, and
 * that the drawer background is set.
 */
package com.pelsalio.sony_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user does and prints what the screen shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Walks the view tree depth first and keeps the text of each shown TextView, Buttons included,
     * that has any text. Hidden views and empty labels are skipped.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void startShowsDrawerAndHomeScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<String> home = new ArrayList<>();
        texts(activity.findViewById(R.id.nav_host_fragment), home);
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        // Opening the drawer without animation and then idling lets the open state take effect
        // before its rows are collected.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> drawer = new ArrayList<>();
        texts(activity.findViewById(R.id.nav_view), drawer);
        System.out.println("Toolbar title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Drawer rows: " + drawer);
        System.out.println("Home buttons: " + home);
        assertEquals(R.id.nav_home, activity.getNavigation().getCurrentDestination().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertTrue(home.contains(activity.getString(R.string.menu_choose_remote)));
        assertTrue(drawer.contains(activity.getString(R.string.menu_contact)));
        assertNotNull(activity.findViewById(R.id.drawer_bg).getBackground());
    }
}
