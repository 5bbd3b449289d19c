/*
 * Checks two decisions the guide page rests on, using the default SharedPreferences as the
 * download record. DownloadManager compares the stored revision under guide_<id>_<locale> and the
 * checksum under checksum_guide_<id>_<locale> with the catalogue item. PaymentManager decides
 * whether a guide is bought from its free flag, debug mode and stored receipts. Every write uses
 * commit, so it is in place before the next check.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the guide page's button rests on: when a downloaded guide has an upgrade, and when a
 * guide counts as bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideStateRulesTest {

    /** A tour of revision 4 with the given extra fields. */
    private static LfyCatalogItem tour(String fields) throws Exception {
        // fields is spliced in before locale_game, so it must be empty or end with a comma; no
        // parent or catalogue manager is given.
        return new LfyCatalogItem(new JSONObject("{\"id\":7,\"product_id\":\"p7\",\"latitude\":\"64.1\","
                + "\"longitude\":\"-21.9\",\"revision\":4," + fields
                + "\"locale_game\":[{\"language_code\":\"en\",\"title\":\"Walk\"}]}"), null, null);
    }

    @Test
    public void anUpgradeIsAnotherRevisionOrWhenBothHaveOneAnotherChecksum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = DownloadManager.getInstance();
        // The manager must be initialised with the context before it can read the record.
        downloads.initManager(app);
        SharedPreferences record = PreferenceManager.getDefaultSharedPreferences(app);
        LfyCatalogItem item = tour("");
        LfyCatalogItem.LocaleResource en = item.getLocales().get("en");
        assertFalse(downloads.isDownloadedItem(item, en));
        // With nothing stored the guide is not downloaded, and an upgrade counts as available.
        assertTrue(downloads.isItemUpgradeAvailable(item, en));

        // what a download of revision 4 leaves
        record.edit().putInt("guide_7_en", 4).commit();
        assertTrue(downloads.isDownloadedItem(item, en));
        assertFalse(downloads.isItemUpgradeAvailable(item, en));
        // A stored revision of 3 against the item's revision 4 makes an upgrade available.
        record.edit().putInt("guide_7_en", 3).commit();
        assertTrue(downloads.isItemUpgradeAvailable(item, en));

        // checksums on both sides decide alone, ignoring case
        LfyCatalogItem summed = tour("\"checksum\":{\"en\":\"AB12\"},");
        record.edit().putString("checksum_guide_7_en", "ab12").commit();
        // The stored revision is still 3, yet ab12 matches AB12 ignoring case, so no upgrade is
        // offered: the checksum overrides the revision.
        assertFalse(downloads.isItemUpgradeAvailable(summed, summed.getLocales().get("en")));
        record.edit().putInt("guide_7_en", 4).putString("checksum_guide_7_en", "cd34").commit();
        // Now the revisions are equal but the checksums differ, so an upgrade is offered.
        assertTrue(downloads.isItemUpgradeAvailable(summed, summed.getLocales().get("en")));
    }

    @Test
    public void aGuideIsBoughtWhenFreeOutsideDebugModeOrWithAStoredReceipt() throws Exception {
        // A fresh PaymentManager is built on the application; the test fetches no shared instance.
        PaymentManager payments = new PaymentManager(RuntimeEnvironment.getApplication());
        LfyCatalogItem free = tour("\"is_free\":true,");
        LfyCatalogItem paid = tour("\"is_free\":false,\"price\":\"2.99\",\"currency\":\"EUR\",");
        assertTrue(payments.isGuideBought(free));
        assertFalse(payments.isGuideBought(paid));

        payments.setDebugMode(true);
        // In debug mode even a free guide counts as not bought.
        assertFalse(payments.isGuideBought(free));

        // Storing a receipt under the paid guide's store product id makes it count as bought.
        payments.paymentSuccess(paid.getStoreProductId(), "GPA.1");
        assertTrue(payments.isGuideBought(paid));
    }
}
