/*
 * Writes a hand-built catalog.json to the path LfyResource gives and reads it back through the
 * SDK's catalogue manager. It then checks which items survive, their order and how fields map onto
 * items, categories and menus. initWithAppKey must come first so that the path and the manager
 * exist for the app key.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The catalogue unpacked to files/<appId>/catalog.json, read by the SDK's CatalogManager, becomes
 * the catalogue items, categories and menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogManagerTest {

    /**
     * Builds one catalogue entry with fixed coordinates, revision 2, product id "p" + id and a
     * single English title. extra is spliced in raw before the closing brace, so it must be empty
     * or start with a comma.
     */
    private static String item(int id, String title, String extra) {
        return "{\"id\":" + id + ",\"latitude\":\"64.25\",\"longitude\":\"-21.13\",\"product_id\":\"p" + id + "\","
                + "\"revision\":2,\"locale_game\":[{\"language_code\":\"en\",\"title\":\"" + title + "\"}]" + extra + "}";
    }

    @Test
    public void catalogJsonParsesIntoItems() throws Exception {
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "test-app");
        String catalog = "{\"revision\":5,"
                + "\"languages\":[{\"language_code\":\"en\",\"alias\":\"English\"}],"
                + "\"languageNames\":[{\"language_code\":\"en\",\"name\":{\"en\":\"English\"}}],"
                + "\"categories\":[{\"id\":3,\"title\":{\"en\":\"Walks\"},\"parent\":0,\"show_on_top\":true}],"
                + "\"data\":["
                + item(1, "Bravo walk", ",\"category\":3,\"price\":\"2.99\",\"checksum\":{\"en\":\"abc\"},"
                        + "\"download_sizes\":{\"en\":1024},\"route\":[\"64.25,-21.13\",\"64.26,-21.14\"]") + ","
                + item(2, "Alpha hidden", ",\"show_in_catalog\":false") + ","
                + item(3, "Expired", ",\"expiration_time\":\"2000-01-01T00:00:00\"") + ","
                + item(4, "Charlie hunt", ",\"treasure_hunt\":{}")
                + "],"
                + "\"menus\":{\"menus\":[{\"id\":1,\"menu_type\":\"TYPE_BLOG\",\"title\":{\"en\":\"News\"},\"blog_id\":4},"
                // a menu without a title still loads, untitled
                + "{\"id\":2,\"menu_type\":\"TYPE_REDEEM_CODE\"}]}}";
        // commons-io creates the missing parent folders when it writes the file.
        FileUtils.writeStringToFile(LfyResource.getCatalogPathFor("catalog.json"), catalog, "UTF-8");

        LfyMaster.LfyCatalogManager manager = LfyMaster.getInstance().getCatalogManager();
        List<LfyCatalogItem> items = manager.getCatalogItems();

        // Visible items only, sorted by title; the hidden one is still found by id, the expired one
        // is dropped.
        assertEquals(2, items.size());
        LfyCatalogItem walk = items.get(0);
        assertEquals("Bravo walk", walk.getDefaultLocale().getTitle());
        assertEquals("Charlie hunt", items.get(1).getDefaultLocale().getTitle());
        // Ids are looked up as strings, and lookup reaches hidden items but not expired ones.
        assertNotNull(manager.findGuideById("2"));
        assertNull(manager.findGuideById("3"));

        assertEquals(3, walk.getCategory());
        assertEquals("2.99", walk.getPrice());
        assertEquals("abc", walk.getLocales().get("en").getChecksum());
        assertEquals(1024, walk.getLocales().get("en").getDownloadSize());
        // Each route entry is a "latitude,longitude" string that becomes one point of the path.
        assertEquals(-21.14, walk.getPath().get(1).longitude, 1e-9);
        assertTrue(items.get(1).isGame());
        // The hunt item has no category field and reports -2, alongside isGame.
        assertEquals(-2, items.get(1).getCategory());

        assertEquals("Walks", manager.getCategory(3).getTitle());
        assertEquals(MenuItemType.BLOG, manager.getMenus().get(0).getMenuType());
        assertEquals(MenuItemType.REDEEM, manager.getMenus().get(1).getMenuType());
        // A menu without a title yields an empty string rather than null.
        assertEquals("", manager.getMenus().get(1).getTitle("en"));
    }
}
