/*
 * These tests check, under Robolectric with a plain Application, how guide-list rows sort through
 * IconListItem.compareTo and how filter matches a search text. Two factories wrap anonymous guide
 * and marker entries whose getters return fixed values, so a row's place depends only on its
 * distance, its kind and the HeaderItem it sits under. The sort test builds one row of each case
 * and traces the whole expected order. The filter test queries one guide row and one header.
 */
package com.cynovik.guide.normal;

import android.app.Application;

import com.cynovik.guide.R;
import com.cynovik.guide.normal.GuideListFrag.HeaderItem;
import com.cynovik.guide.normal.GuideListFrag.IconListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The guide list's order of sections and rows, and its search filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideListRulesTest {

    /**
     * The anonymous IconListGuide gets null for its constructor argument, so only the overridden
     * getters are relied on. Every row here passes the same 100, so that value can't separate any
     * two rows in the sort.
     */
    private static IconListItem guide(String title, float distance, HeaderItem header) {
        return new IconListItem(new GuideListFrag.IconListGuide(null) {
            @Override
            public float getDistance() {
                return distance;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getLocationName() {
                // This location name is the text the search test matches, in a different letter
                // case, without it appearing in the title.
                return "Þingvellir";
            }
        }, 100, header);
    }

    private static IconListItem marker(String title, float distance, HeaderItem header) {
        return new IconListItem(new GuideListFrag.IconListMarker(null, null) {
            @Override
            public float getDistance() {
                return distance;
            }

            @Override
            public String getTitle() {
                return title;
            }
        }, 100, header);
    }

    @Test
    public void fixedSectionsFirstThenCategoriesGuidesBeforeMarkersThenNearest() {
        // Fixed sections have id -1, a string resource and an explicit order (0, 2, 3). Category
        // headers have a positive id, a display name and UNDEFINED_ORDER.
        HeaderItem downloaded = new HeaderItem(-1, R.string.section_title_downloaded_tours, 0);
        HeaderItem nearby = new HeaderItem(-1, R.string.section_title_nearby, 2);
        HeaderItem tours = new HeaderItem(-1, R.string.section_title_tours, 3);
        // The expected result puts the row under art before the row under food, even though food
        // has the smaller id.
        HeaderItem art = new HeaderItem(7, "Art", HeaderItem.UNDEFINED_ORDER);
        HeaderItem food = new HeaderItem(2, "food and drink", HeaderItem.UNDEFINED_ORDER);
        // Two fixed sections with different order values must not compare equal.
        assertNotEquals(nearby, tours);

        // Wrapping Arrays.asList in an ArrayList gives the sort a list it can modify.
        List<IconListItem> items = new ArrayList<>(Arrays.asList(marker("Café", -1, food), guide("Museum", -1, art),
                marker("Law rock", 300, nearby), guide("Far walk", 800, nearby), guide("Walk", 500, tours),
                guide("Near walk", 800, nearby), guide("Old tour", -1, downloaded)));
        // Collections.sort is stable. Rows that compare 0 therefore keep their input order.
        Collections.sort(items, IconListItem::compareTo);
        List<String> titles = new ArrayList<>();
        for (IconListItem item : items) {
            titles.add(item.mItem.getTitle());
        }
        // Worked order: Downloaded (order 0), then Nearby (order 2). Within Nearby, both 800
        // guides come before the 300 marker, and Far walk precedes Near walk only because it came
        // first. Then come Tours (order 3) and finally the categories.
        assertEquals(Arrays.asList("Old tour", "Far walk", "Near walk", "Law rock", "Walk", "Museum", "Café"), titles);
        // Same section, same kind and same distance must give 0 in both directions, so the
        // comparison stays symmetric and the stable sort decides.
        assertEquals(0, items.get(1).compareTo(items.get(2)));
        assertEquals(0, items.get(2).compareTo(items.get(1)));
    }

    @Test
    public void searchMatchesTheLocationNameIgnoringCase() {
        // The null header shows that filtering a row doesn't need its section.
        IconListItem game = guide("Treasures of the rift", -1, null);
        assertTrue(game.filter("ÞINGV"));
        assertFalse(game.filter("café"));
        // A header's own filter doesn't match a guide's title.
        assertFalse(new HeaderItem(-1, R.string.section_title_games, 4).filter("rift"));
    }
}
