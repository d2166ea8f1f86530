/*
 * Starts the launcher screen, ListGroupsActivity, with no extras and prints what it shows instead
 * of asserting anything. After setup it runs the main looper so that loading posted during startup
 * has finished. It then prints the title, each visible menu item, and each group row's name,
 * description, team count and winner. When there are no groups, it prints the empty-list text
 * instead.
 */
package com.belrorio.tournamentmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric plays the device. Builds the launcher, ListGroupsActivity, and prints
 * what the home screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void showHomeScreen() {
        ActivityController<ListGroupsActivity> controller = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        // Without this idle, messages posted while the screen starts would still be pending when
        // its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListGroupsActivity activity = controller.get();

        System.out.println("Title: " + activity.getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items, such as ones that depend on premium or consent state, are left out.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
        ListView groups = activity.findViewById(R.id.lGroups);
        for (int i = 0; i < groups.getCount(); i++) {
            // Rows are built straight from the adapter, so they are printed even if the list has
            // not laid them out.
            View row = groups.getAdapter().getView(i, null, groups);
            System.out.println("Group: " + text(row, R.id.tName) + " | " + text(row, R.id.tDescription)
                    + " | teams " + text(row, R.id.tTemplates) + " | winner " + text(row, R.id.tWinner));
        }
        if (groups.getCount() == 0) {
            System.out.println(text(activity.getWindow().getDecorView(), R.id.tEmptyListGroups));
        }
    }

    /**
     * Returns the CharSequence itself; string concatenation converts it when printing.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
