/*
 * These tests work on game 105 without any UI. The guide is parsed from the sample stub tree, and
 * one GameProgress is built for one team. @Before runs before each test, so every test starts with
 * a fresh guide, team and progress, after the SDK singleton is initialised with the app key. The
 * first test calls the progress methods in sequence and records coupons through a listener. The
 * second feeds a game server plist answer through updateTeams and then updateTreasuresFromServer.
 */
package com.cynovik.museum;

import android.app.Application;

import com.cynovik.guide.model.GameProgress;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.util.PListUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The indoor game's progress on the sample game 105: rooms are its treasures, their challenges
 * and coupons follow the team's score, and the teams poll brings the server's teams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndoorGameRulesTest {

    private IndoorGuide mGuide;
    private Team mTeam;
    private GameProgress mProgress;

    @Before
    public void setUp() throws Exception {
        // The singleton is initialised before parseConfig runs.
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "thingvellir");
        // The path is relative, so it resolves against the test run's working directory.
        mGuide = IndoorGuide.parseConfig(null, "105", "en",
                new FileInputStream("stubs/cms/sample/thingvellir/guides/105/en/guide.json"));
        // The id "1" is the one the plist answer below reports for this team.
        mTeam = new Team("1", "Lava team", false);
        mProgress = new GameProgress(mGuide, mTeam);
    }

    @Test
    public void aRoomScoresOnceThenItsChallengeAndTheScoreCouponFollow() {
        List<Coupon> earned = new ArrayList<>();
        // Only onNewCouponEarned does anything; the test counts coupons through it.
        mProgress.addGameProgressChangeListener(new GameProgress.GameProgressChangeListener() {
            public void onTreasureFound(GameProgress p) { }
            public void onTreasureOpened(GameProgress p) { }
            public void onChallengeFinished(GameProgress p) { }
            public void onTreasureFoundSent(GameProgress p) { }
            public void onNewCouponEarned(Coupon coupon) { earned.add(coupon); }
            public void onGameStatusChanged(GameProgress p, GameProgress.GameStatus previous) { }
            public void onRewardItemNumberChanged(GameProgress p, String s) { }
            public void onGameFinished(GameProgress p, String winners) { }
        });
        IndoorRegion lava = mGuide.getTreasure("501");
        mProgress.treasureFound(lava);
        // A second find of the same room must not score again, so the score stays at 10.
        mProgress.treasureFound(lava);
        // No coupon is earned at a score of 10.
        mProgress.checkCoupons();
        assertTrue(lava.isCompleted());
        assertEquals(10, mTeam.getScore());
        assertTrue(earned.isEmpty());

        // A correct answer to challenge index 0 adds 20: 10 + 20 = 30. The room's next challenge
        // index becomes 1.
        mProgress.challengeFinished(lava, 0, true, false);
        mProgress.checkCoupons();
        // A repeated check must not hand out the coupon again, so exactly one is expected.
        mProgress.checkCoupons();
        assertEquals(30, mTeam.getScore());
        assertEquals(1, mProgress.getTreasureStatus("501").getNextChallengeIndex());
        assertEquals(1, earned.size());
        assertEquals("Free coffee", earned.get(0).getTitle());
    }

    @Test
    public void theTeamsPollBringsOtherTeamsScoresAndRoomsTheTeamFoundElsewhere() throws Exception {
        // Team 1 is registered before the server answer arrives.
        mGuide.initTeams(null);
        mGuide.updateTeams(Collections.singletonMap("1", mTeam));
        // get_teams_info as the game server answers it: a team mate found the colour room
        String answer = "<plist version=\"1.0\"><dict><key>status_code</key><string>ONGOING</string><key>teams_info</key><array>"
                + "<dict><key>id</key><string>1</string><key>name</key><string>Lava team</string><key>score</key><integer>10</integer>"
                + "<key>found_treasures</key><array><dict><key>id</key><integer>502</integer></dict></array></dict>"
                + "<dict><key>id</key><string>2</string><key>name</key><string>Rift</string><key>score</key><integer>40</integer></dict>"
                + "</array></dict></plist>";
        PListDict teams = (PListDict) PListUtils.getPListFromInputStream(
                new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8))).getRootElement();
        // Passing "1" marks which team in the answer is this device's own.
        mGuide.updateTeams(teams.getConfigurationArray("teams_info"), "1");
        // This applies the server's found list for team 1 to the local progress, which is how room
        // 502 gets its status.
        mProgress.updateTreasuresFromServer();

        assertEquals(40, mGuide.getTeams().get("2").getScore());
        assertEquals("Rift", mGuide.getTeams().get("2").getName());
        // the server's score counts the room; it is found here without scoring it again
        assertEquals(10, mTeam.getScore());
        assertNotNull(mProgress.getTreasureStatus("502"));
        assertTrue(mGuide.getTreasure("502").isCompleted());
        // The room counts as already reported, so the found event is marked sent.
        assertTrue(mProgress.getTreasureStatus("502").isTreasureFoundSent());
    }
}
