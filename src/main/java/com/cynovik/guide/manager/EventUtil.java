/*
 * Static helpers that send Firebase Analytics events. Each helper builds a Bundle of string
 * parameters and calls logEvent with a fixed event name. Booleans are sent as the strings "true"
 * or "false". GuideType supplies the lowercase "type" value shared by most events.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

public class EventUtil {

  /**
   * Logged with item_id and type. The "finished", "started" and "resumed" helpers below use the
   * same two parameters and differ only in the event name.
   */
  public static void logGuideOpened(Context ctx, String itemId, GuideType type) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("type", type.name);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_guide_opened", bundle);
  }

  public static void logGuideFinished(Context ctx, String itemId, GuideType type) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("type", type.name);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_guide_finished", bundle);
  }

  public static void logTourStarted(Context ctx, String itemId, GuideType type) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("type", type.name);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_started_tour", bundle);
  }

  public static void logTourResumed(Context ctx, String itemId, GuideType type) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("type", type.name);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_resumed_tour", bundle);
  }

  /**
   * Blank or null team names and error messages are sent as an empty string, so both keys are
   * always present. The code is sent exactly as given.
   */
  public static void logGameJoined(Context ctx, String code, GuideType type, String teamName, boolean success, String error) {
    Bundle bundle = new Bundle();
    bundle.putString("invitation_code", code);
    bundle.putString("type", type.name);
    bundle.putString("nick_name", StringUtils.isBlank(teamName) ? "" : teamName);
    // For example, success=true is sent as "true", not as a boolean parameter.
    bundle.putString("success", String.valueOf(success));
    bundle.putString("error_message", StringUtils.isBlank(error) ? "" : error);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_joined_game", bundle);
  }

  /**
   * Invitation codes and vouchers are logged as separate events with different parameter keys,
   * invitation_code and voucher_code.
   */
  public static void logRedeemGameCode(Context ctx, String code, boolean success) {
    Bundle bundle = new Bundle();
    bundle.putString("invitation_code", code);
    bundle.putString("success", String.valueOf(success));
    FirebaseAnalytics.getInstance(ctx).logEvent("app_redeem_invitation_code", bundle);
  }

  public static void logRedeemVoucherCode(Context ctx, String code, boolean success) {
    Bundle bundle = new Bundle();
    bundle.putString("voucher_code", code);
    bundle.putString("success", String.valueOf(success));
    FirebaseAnalytics.getInstance(ctx).logEvent("app_redeem_voucher", bundle);
  }

  /**
   * Sent under the name "share" with only the point id.
   */
  public static void logShare(Context ctx, String poiId) {
    Bundle bundle = new Bundle();
    bundle.putString("point_id", poiId);
    FirebaseAnalytics.getInstance(ctx).logEvent("share", bundle);
  }

  public static void logPointOpened(Context ctx, String itemId, GuideType type, String poiId) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("type", type.name);
    bundle.putString("point_id", poiId);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_point_opened", bundle);
  }

  /**
   * The reversed flag is sent under the key "offline", and the challenge instance id under
   * "game_instance_id".
   */
  public static void logChallengeCompleted(Context ctx, String itemId, GuideType type,
                                           boolean reversed, String challengeInstanceId, String challengeId, String teamId, boolean success) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("game_instance_id", challengeInstanceId);
    bundle.putString("type", type.name);
    bundle.putString("offline", String.valueOf(reversed));
    bundle.putString("challenge_id", challengeId);
    bundle.putString("team_id", teamId);
    bundle.putString("success", String.valueOf(success));
    FirebaseAnalytics.getInstance(ctx).logEvent("app_challenge_completed", bundle);
  }

  /**
   * Uses the same key mapping as logChallengeCompleted but has no challenge id or success flag.
   */
  public static void logGameFinished(Context ctx, String itemId, GuideType type,
                                     boolean reversed, String challengeInstanceId, String teamId) {
    Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    bundle.putString("game_instance_id", challengeInstanceId);
    bundle.putString("type", type.name);
    bundle.putString("offline", String.valueOf(reversed));
    bundle.putString("team_id", teamId);
    FirebaseAnalytics.getInstance(ctx).logEvent("app_game_finished", bundle);
  }

  /**
   * Sent under the name "search", with the term under "search_term".
   */
  public static void logSearch(Context ctx, String keyWord) {
    Bundle bundle = new Bundle();
    bundle.putString("search_term", keyWord);
    FirebaseAnalytics.getInstance(ctx).logEvent("search", bundle);
  }

  /**
   * The lowercase name field is the value that gets logged, not the enum constant's own name().
   */
  public enum GuideType {
    OUTDOOR("outdoor"),
    INDOOR("indoor");
    public final String name;

    GuideType(String name) {
      this.name = name;
    }
  }
}
