/*
 * Unit tests of the game model that run without a server. A plist with one treasure, two
 * challenges and two coupons is written where LfyResource reads game content, then loaded into a
 * Game for a team. GameProgress is driven directly, and the team's score and earned coupons are
 * checked. RequestUtil's retry runs against an always-failing Single on a TestScheduler that
 * stands in for the computation scheduler.
 */
package com.cynovik.guide.game;

import android.app.Application;

import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the hunt rests on: a treasure is found inside its radius only; the team scores a
 * treasure once and a challenge only when answered right (less the hint penalty), and earns a
 * coupon when its requirement is met; a game server request (end game, potion) is tried three
 * times, then fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameRulesTest {

    /**
     * Waypoint 1 scores 10 and has two challenges of 20 each, and only the second has a hint
     * penalty of 5. Coupon 1 needs two treasures and coupon 2 a score of 25. One treasure plus one
     * right answer with the hint earns coupon 2 only.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plist version=\"1.0\"><dict>\n"
            + "  <key>id</key><string>9</string><key>title</key><string>Hunt</string><key>language_code</key><string>en</string>\n"
            + "  <key>coupons</key><array>\n"
            + "    <dict><key>id</key><integer>1</integer><key>title</key><string>Two treasures</string><key>subtitle</key><string></string>"
            + "<key>image</key><string></string><key>requirement</key><string>{\"treasure_number\": 2}</string></dict>\n"
            + "    <dict><key>id</key><integer>2</integer><key>title</key><string>25 points</string><key>subtitle</key><string></string>"
            + "<key>image</key><string></string><key>requirement</key><string>{\"score\": 25}</string></dict>\n"
            + "  </array>\n"
            + "  <key>waypoints</key><array>\n"
            + "    <dict><key>id</key><string>1</string><key>radius</key><string>20</string><key>score</key><string>10</string>"
            + "<key>latitude</key><string>64.2562</string><key>longitude</key><string>-21.1305</string><key>archtype</key><string>chest</string>"
            + "<key>challenges</key><array>"
            + "<dict><key>id</key><string>11</string><key>challenge</key><string>html_challenge</string><key>challenge_image</key><string></string>"
            + "<key>challenge_score</key><string>20</string></dict>"
            + "<dict><key>id</key><string>12</string><key>challenge</key><string>html_challenge</string><key>challenge_image</key><string></string>"
            + "<key>challenge_score</key><string>20</string><key>score_penalty_for_hint</key><integer>5</integer></dict>"
            + "</array></dict>\n"
            + "  </array>\n"
            + "</dict></plist>\n";

    @After
    public void resetSchedulers() {
        // Removes the scheduler handler that the retry test installs, so later tests run on the
        // real schedulers.
        RxJavaPlugins.reset();
    }

    /**
     * The SDK is initialised first so LfyResource can resolve the guide path. The plist goes under
     * guide 9 in language en, and the same ids load it back.
     */
    private static Game game(Team team) throws IOException {
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "test-app");
        FileUtils.writeStringToFile(LfyResource.getGuideFiles("9", "en", "9_en.plist"), PLIST, "UTF-8");
        return LfyResource.getGame("9", "en", team);
    }

    @Test
    public void aTreasureIsFoundInsideItsRadiusOnly() throws Exception {
        Treasure treasure = game(new Team("0", "Ravens", false)).getTreasure("1");
        // The plist sets the radius to 20, so the boundary falls between the two offsets north of
        // the centre.
        assertTrue(treasure.checkPosition(new Coordinate(64.2562, -21.1305)));
        assertTrue(treasure.checkPosition(new Coordinate(64.25635, -21.1305)));   // about 17 m north
        assertFalse(treasure.checkPosition(new Coordinate(64.25640, -21.1305)));  // about 22 m north
    }

    @Test
    public void treasuresScoreOnceAndChallengesOnlyWhenRight() throws Exception {
        Team team = new Team("0", "Ravens", false);
        Game game = game(team);
        GameProgress progress = new GameProgress(game, team);
        Treasure treasure = game.getTreasure("1");

        progress.treasureFound(treasure);
        // A second find of the same treasure adds nothing, so the score stays at the treasure's
        // 10.
        progress.treasureFound(treasure);
        assertEquals(10, team.getScore());
        // Index 0 is the first challenge. With both flags false it adds nothing.
        progress.challengeFinished(treasure, 0, false, false);
        assertEquals(10, team.getScore());
        // Index 1 is the challenge with the hint penalty. With both flags set it adds 20 less 5,
        // so 10 + 15 = 25.
        progress.challengeFinished(treasure, 1, true, true);
        assertEquals(25, team.getScore());

        // With 25 points but only one treasure, coupon 2 meets its requirement and coupon 1 does
        // not.
        progress.checkCoupons();
        assertEquals(1, progress.getEarnedCoupons().size());
        assertEquals("25 points", progress.getEarnedCoupons().iterator().next().getTitle());
    }

    @Test
    public void aGameServerRequestIsTriedThreeTimes() {
        TestScheduler clock = new TestScheduler();
        // From here on the computation scheduler is the manual clock, so delays scheduled on it
        // pass only when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        AtomicInteger tries = new AtomicInteger();
        // defer runs the lambda again on every subscription, so each retry counts one try and
        // fails with a new IOException.
        Single<Boolean> failing = Single.defer(() -> {
            tries.incrementAndGet();
            return Single.error(new IOException("no server"));
        });

        // With the arguments 3 and 2, the first try runs on subscription. After 3 seconds of clock
        // a second try has run, and after 60 more the third. The error then reaches the observer,
        // and no fourth try runs.
        TestObserver<Boolean> result = RequestUtil.backOffRetrySingle(failing, 3, 2).test();
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        assertEquals(2, tries.get());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(3, tries.get());
        result.assertError(IOException.class);
    }
}
