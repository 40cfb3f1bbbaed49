/*
 * Prints a walk through the app to standard output. It shows the dashboard title and its cells,
 * then taps the first cell and shows the title, track rows and control views of the screen that
 * cell starts. The try-with-resources block closes the host even when a step fails.
 */
package com.ixlerel.dev2092.app92505;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric, joined by {@link TestHost}): the dashboard, then the first audio screen.
 * Run with {@code mvn -q test -Dtest=AppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        try (TestHost host = new TestHost()) {
            final DashboardActivity dashboard = host.open(DashboardActivity.class).get();
            System.out.println("== " + dashboard.getTitle());
            final RecyclerView cells = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
            for (int i = 0; i < cells.getChildCount(); i++) {
                System.out.println("cell " + i + ": " + ((TextView) cells.getChildAt(i)).getText());
            }

            // The click only records the started intent; the screen is built from that intent's
            // class name and the intent itself, then set up.
            cells.getChildAt(0).performClick();
            final Intent next = shadowOf(dashboard).getNextStartedActivity();
            final Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            host.settle();

            System.out.println("== " + screen.getTitle());
            final String[] rows = TestHost.rows(screen);
            for (int i = 0; i < rows.length; i++) {
                System.out.println("track " + i + ": " + rows[i]);
            }
            System.out.println("controls:");
            printViews(screen.findViewById(R.id.music_controls), "  ");
        }
    }

    /**
     * Prints one line per view, depth first, with two more spaces of indent per level: class name,
     * resource entry name when the view has an id, quoted text when non-empty, and "(hidden)" for
     * INVISIBLE or GONE. For example, a visible TextView with id title and text Hello under the
     * root prints as four spaces, then TextView title "Hello".
     */
    private static void printViews(final View view, final String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view.getVisibility() != View.VISIBLE) {
            line += " (hidden)";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
