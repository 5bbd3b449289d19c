/*
 * Opens the redeem dialog from the drawer menu and checks two paths through it. A typed unknown
 * code must show the invalid-code toast. A scanned code must add the treasure hunt game and open
 * its guide page. The scan is simulated by calling the scanner view's own success callback, so no
 * camera frames are needed. The test ends by checking that guide 103 now carries the scanned
 * invitation code.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's redeem entry; a typed unknown code shows the invalid-code message, then a
 * scanned treasure hunt invitation adds the game and opens it.
 */
@Config(qualifiers = "w360dp-h800dp")
public class RedeemTest extends ServerTest {

    @Test
    public void typedBadCodeIsRefusedAndScannedInvitationOpensTheGame() throws Exception {
        Host host = new Host();
        AppCompatActivity main = (AppCompatActivity) host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 30_000));

        // Opening the drawer first mirrors the user's path; the item is then triggered by title,
        // as a tap on it would be.
        main.findViewById(R.id.btn_menu).performClick();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Redeem a code".contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
            }
        }
        // The redeem dialog is shown asynchronously under the tag redeem_dialog, so the test waits
        // up to 5 s for it.
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("redeem_dialog") != null, 5_000));
        RedeemFragment redeem = (RedeemFragment) main.getSupportFragmentManager().findFragmentByTag("redeem_dialog");
        View view = redeem.requireView();

        ((EditText) view.findViewById(R.id.redeem_input)).setText("NOSUCHCODE");
        view.findViewById(R.id.btn_redeem_invitation).performClick();
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.dialog_title_invalid_code);
        // The refusal arrives as a toast, compared with the invalid-code string from the app's
        // resources.
        assertTrue(host.runUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // Camera permission is granted before the scan button, so opening the scanner is not held
        // up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.findViewById(R.id.btn_qrcode).performClick();
        // mDelegate is private in QRCodeView; reflection reaches it so the success callback can be
        // called with a code, as a real scan would.
        Field delegate = QRCodeView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        ((QRCodeView.Delegate) delegate.get(view.findViewById(R.id.qrscan_view))).onScanQRCodeSuccess("HUNT103");

        assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof GuideDetailActivity
                && host.screen().contains("Treasures of the rift"), 20_000));
        // The game's invitation code must be the scanned one, showing the scan, not the earlier
        // typed code, redeemed guide 103.
        assertEquals("HUNT103", LfyMaster.getInstance().getCatalogManager().findGuideById("103").getGameInfo().invitationCode);
    }
}
