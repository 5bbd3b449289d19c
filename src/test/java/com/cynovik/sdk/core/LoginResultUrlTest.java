/*
 * Feeds GameManager's singleton two URLs through parseGameLoginResultUrl. A game-login result URL
 * must give a LoginResult with all four query fields read, and an ordinary page URL must give
 * null. Robolectric runs the test with a plain Application.
 */
package com.cynovik.sdk.core;

import android.app.Application;

import com.cynovik.sdk.core.model.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sign-in page's result URL, as the login screen's web view catches it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginResultUrlTest {

    @Test
    public void resultUrlGivesTheUserInAnyKeyOrderAndOtherPagesGiveNothing() {
        // The query lists the fields in a different order from the getters, with user_id last, so
        // the checks pass only when fields are read by key. The strings "true" and "false" come
        // back as booleans.
        LoginResult result = GameManager.getInstance().parseGameLoginResultUrl(
                "cynovik:game_login?human_guide=true&remember_me=false&email=ranger@example.com&user_id=42");
        assertEquals("42", result.getUserId());
        assertEquals("ranger@example.com", result.getEmail());
        assertTrue(result.getHumanGuide());
        assertFalse(result.getRememberMe());

        assertNull(GameManager.getInstance().parseGameLoginResultUrl("http://127.0.0.1/page/game/login?app=thingvellir"));
    }
}
