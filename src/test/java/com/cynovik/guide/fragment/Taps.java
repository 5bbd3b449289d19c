/*
 * Test helpers that act on the guide screens as a user would. A lookup by text finds a view, and a
 * row tap climbs from that view to the row the RecyclerView holds. openGuide waits for the
 * launcher list, scrolls it until the title shows, and taps it. dialog and press reach the latest
 * showing dialog through Robolectric's ShadowDialog.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.normal.GuideDetailActivity;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the guide detail screens: tap a row, a dialog's button, a list entry. */
final class Taps {

    private Taps() {
    }

    /** Taps the list row that shows this text. */
    static void row(View root, String text) {
        View row = Host.find(root, text);
        // Host.find returns the text view inside the row. Climbing until the parent is the
        // RecyclerView reaches the row itself, which takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** From the launcher's list, opens the guide of this title. */
    static GuideDetailActivity openGuide(Host host, String title) throws Exception {
        View root = host.current().getWindow().getDecorView();
        host.runUntil(() -> Host.find(root, "Games") != null, 30_000);
        RecyclerView list = root.findViewById(R.id.recycler_view);
        // scrolls down the list until the row shows
        for (int i = 0; i < 20 && Host.find(root, title) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            host.runUntil(() -> false, 100);
        }
        row(host.current().getWindow().getDecorView(), title);
        host.runUntil(() -> host.current() instanceof GuideDetailActivity, 5_000);
        return (GuideDetailActivity) host.current();
    }

    /** The window of the dialog that shows, or null. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Taps the button of the showing dialog that reads this text. */
    static void press(String button) {
        // The match is by the button's text. There must be a showing dialog, because dialog()
        // returns null otherwise.
        Host.find(dialog(), button).performClick();
    }
}
