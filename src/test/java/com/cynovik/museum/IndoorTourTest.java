package com.cynovik.museum;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.museum.view.FloorMapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The indoor guide 102, downloaded from its detail screen, opens on the first floor's plan;
 * a tapped region plays its audio and opens its page, the dial pad and a scanned code activate
 * regions, the menu switches floors, leaving asks first, and opening it again comes back there.
 */
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorTourTest extends ServerTest {

    @Test
    public void tourOfTheVisitorCentre() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Host host = new Host();
        IndoorGuideActivity tour = startVisitorCentre(host);

        // the rift tapped on the plan: highlighted, its page full screen, its audio playing
        FloorMapView map = Host.find(root(host), FloorMapView.class);
        Rect image = map.getDrawableBounds();
        float x = image.left + image.width() * 0.25f, y = image.top + image.height() * 0.5f;
        assertEquals(0xFF90CAF9, Host.pixel(map, x, y));
        Host.tap(map, x, y);
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        assertEquals(0xFFFF7043, Host.pixel(map, x, y));
        assertEquals("The rift", text(tour, R.id.game_over_title));
        host.runUntil(() -> false, 300);
        TourGuideMediaPlayer player = IndoorGuideActivity.getPlayer(null);
        assertEquals(0, page(host));
        assertTrue(player.getCurrentMedia().endsWith("/102_en/r201.wav") && player.canPause());
        // pause, then a touch near the end of the seek bar, then play again
        ImageView play = host.current().findViewById(R.id.btn_play_pause);
        play.performClick();
        assertTrue(!player.canPause() && play.getDrawable().getLevel() == 0);
        SeekBar seek = host.current().findViewById(R.id.audio_progress);
        int paused = player.getCurrentPosition();
        Host.tap(seek, seek.getWidth() * 0.9f, seek.getHeight() / 2f);
        host.runUntil(() -> false, 100);
        assertEquals(player.getDuration() * seek.getProgress() / 1000f, player.getCurrentPosition(), 5);
        assertTrue(player.getCurrentPosition() > paused + 1000);
        play.performClick();
        assertTrue(player.canPause() && play.getDrawable().getLevel() == 1);
        // back on the plan
        host.leave();
        assertTrue(host.current() == tour);

        // 03 on the dial pad (a 5 after it matches no region and is refused): the assembly
        // upstairs; then the next and previous of its list floor
        tour.findViewById(R.id.btn_switch_second).performClick();
        host.runUntil(() -> false, 300);
        View check = tour.findViewById(R.id.btn_checkmark);
        tour.findViewById(R.id.btn_number0).performClick();
        assertTrue(!check.isEnabled());
        tour.findViewById(R.id.btn_number3).performClick();
        tour.findViewById(R.id.btn_number5).performClick();
        assertEquals("03", text(tour, R.id.tvResult));
        check.performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        assertEquals("Upper floor", text(tour, R.id.floor_title));
        host.runUntil(() -> false, 300);
        assertEquals(0, page(host));
        assertTrue(player.getCurrentMedia().endsWith("/r203.wav"));
        host.current().findViewById(R.id.btn_next).performClick();
        assertTrue(host.runUntil(() -> page(host) == 1, 3_000));
        assertTrue(player.getCurrentMedia().endsWith("/r204.wav"));
        host.runUntil(() -> false, 500);
        host.current().findViewById(R.id.btn_previous).performClick();
        assertTrue(host.runUntil(() -> page(host) == 0, 3_000));
        assertTrue(player.getCurrentMedia().endsWith("/r203.wav"));
        host.leave();

        // a scanned station: the lake on the ground floor
        tour.findViewById(R.id.btn_switch_qrcode).performClick();
        host.runUntil(() -> false, 300);
        ZXingView scanner = Host.find(root(host), ZXingView.class);
        Field delegate = QRCodeView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        // a code of plain text with a colon names no station: nothing opens
        ((QRCodeView.Delegate) delegate.get(scanner)).onScanQRCodeSuccess("Opening hours: 9-17");
        host.runUntil(() -> false, 300);
        assertTrue(host.current() == tour);
        ((QRCodeView.Delegate) delegate.get(scanner)).onScanQRCodeSuccess("https://hakid.is/visit?station_id=202");
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        assertEquals("Ground floor", text(tour, R.id.floor_title));
        assertEquals("The lake", text(tour, R.id.game_over_title));
        host.leave();

        // the menu's floors: upstairs, where the law rock is chosen from the list
        Toolbar toolbar = tour.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_switch_floor, 0);
        host.runUntil(() -> false, 300);
        Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Upper floor");
        host.runUntil(() -> false, 300);
        assertEquals("Upper floor", text(tour, R.id.floor_title));
        Host.click(root(host), "The law rock");
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        host.leave();

        // leaving asks first
        tour.onBackPressed();
        host.runUntil(() -> false, 300);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(tour.getString(R.string.pause_guide), Host.find(exit.getWindow().getDecorView(), TextView.class).getText().toString());
        Host.click(exit.getWindow().getDecorView(), tour.getString(R.string.yes));
        assertTrue(host.runUntil(() -> !(host.current() instanceof IndoorGuideActivity), 3_000));

        // opened again: upstairs at the law rock
        Host.click(root(host), "Start");
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorGuideActivity, 5_000));
        host.runUntil(() -> false, 500);
        assertEquals("Upper floor", text(host.current(), R.id.floor_title));
        assertEquals("The law rock", text(host.current(), R.id.content_title));
    }

    /** From the app's start, downloads the indoor guide of the visitor centre and starts it. */
    static IndoorGuideActivity startVisitorCentre(Host host) throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Hakið"), 30_000));
        Host.click(root(host), "Visitor centre");
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Download"), 5_000));
        Host.click(root(host), "Download");
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Start\n"), 20_000));
        Host.click(root(host), "Start");
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorGuideActivity, 5_000));
        IndoorGuideActivity tour = (IndoorGuideActivity) host.current();
        host.runUntil(() -> false, 500);
        assertEquals("Ground floor", text(tour, R.id.floor_title));
        return tour;
    }

    static View root(Host host) {
        return host.current().getWindow().getDecorView();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The index of the content page on screen, -1 while the pages move. */
    private static int page(Host host) {
        ViewPager pages = Host.find(root(host), ViewPager.class);
        return pages.getScrollX() % pages.getWidth() == 0 ? pages.getScrollX() / pages.getWidth() : -1;
    }
}
