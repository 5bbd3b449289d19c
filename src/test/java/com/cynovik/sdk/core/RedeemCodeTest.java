/*
 * Runs one scenario against the content server reached through the guide.server_path property. The
 * SDK is initialised for the thingvellir app and the catalogue is loaded once. Then four codes are
 * redeemed in turn through CatalogManager.redeemCode. All four share one manager and the files it
 * saves, so later checks see what earlier codes stored. Results arrive asynchronously, so every
 * observer is driven by await, which pumps Robolectric's main looper until the stream ends.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cynovik.guide.Host;
import com.cynovik.guide.ServerTest;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import io.reactivex.observers.TestObserver;

/**
 * Each kind of redeem code the content server answers, through CatalogManager.redeemCode and
 * RedeemManager: a treasure hunt invitation, a test tour (an indoor tour takes the same path), a
 * voucher, and an unknown code.
 */
@Config(application = Application.class)
public class RedeemCodeTest extends ServerTest {

    /**
     * Polls until the observer ends or 400 rounds of 25 ms (about 10 s) pass, idling the main
     * looper each round so work posted there runs. A timeout does not fail here; it leaves the
     * later assertions to fail. The final idle runs anything posted as the stream ended.
     */
    private static <T> TestObserver<T> await(TestObserver<T> observer) throws Exception {
        for (int i = 0; i < 400 && !observer.isTerminated(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return observer;
    }

    /**
     * Casts each emission to RedeemResult, fails on any error and returns the first value. If the
     * stream ended without a value, get(0) throws.
     */
    private static RedeemResult redeem(CatalogManager manager, String code) throws Exception {
        TestObserver<RedeemResult> observer = await(manager.redeemCode(code).map(r -> (RedeemResult) r).test());
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    @Test
    public void eachCodeTypeAddsWhatItNamesAndAnUnknownCodeIsRefused() throws Exception {
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "thingvellir");
        LfyMaster.getInstance().setServerPath(System.getProperty("guide.server_path"));
        CatalogManager manager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
        // Subscribed before checkUpdate is called, so an update that checkUpdate emits is not
        // missed; take(1) lets the observer complete after the first one.
        TestObserver<?> loaded = manager.observeUpdates().take(1).test();
        manager.checkUpdate();
        await(loaded).assertComplete();
        // the game is a test game: its flag is kept with the rest of its game info
        Path game = Host.content.resolve("thingvellir/guides/103/item.json");
        // Sets is_test in the server's copy of game 103 after the catalogue load and before the
        // invitation is redeemed. The flag that the restored item shows below must therefore come
        // from what the redeem fetched and saved.
        JSONObject gameJson = new JSONObject(new String(Files.readAllBytes(game), StandardCharsets.UTF_8)).put("is_test", true);
        Files.write(game, gameJson.toString().getBytes(StandardCharsets.UTF_8));

        // an invitation: the game, with its instance, counts as paid; a restart restores its test flag
        LfyCatalogItem hunt = ((RedeemResultSingleItem) redeem(manager, "HUNT103")).item;
        assertEquals("HUNT103", hunt.getGameInfo().invitationCode);
        assertFalse(hunt.getGameInfo().needsReceipt);
        assertEquals(hunt.getGameInfo(), manager.findGuideById("103").getGameInfo());
        File guideJson = new File(LfyResource.getFilesRootPath(), "test-guides/103/guide.json");
        // Rebuilds the item from the saved guide.json rather than taking it from the manager's
        // catalogue.
        LfyCatalogItem restored = new LfyCatalogItem(new JSONObject(FileUtils.readFileToString(guideJson, "UTF-8")), null, manager);
        assertTrue(restored.getGameInfo().isTest);

        // a test tour: the paid guide comes with its code, from its detail zip
        assertTrue(redeem(manager, "TEST104") instanceof RedeemResultSingleItem);
        assertEquals("TEST104", manager.findGuideById("104").getTestCode());
        assertTrue(new File(LfyResource.getFilesRootPath(), "test-guides/104/guide.json").isFile());

        // a voucher: its tours are saved and the catalogue is reloaded with them
        RedeemResultVoucher voucher = (RedeemResultVoucher) redeem(manager, "VOUCHER104");
        assertEquals(1, voucher.tours.size());
        assertEquals("VOUCHER104", manager.loadRedeemTours().get(0).getVoucherCode());
        assertEquals("VOUCHER104", manager.findGuideById("104").getVoucherCode());

        // An unknown code ends the stream with InvalidInvitationCodeException instead of emitting
        // a result.
        await(manager.redeemCode("NOSUCHCODE").test()).assertError(InvalidInvitationCodeException.class);
    }
}
