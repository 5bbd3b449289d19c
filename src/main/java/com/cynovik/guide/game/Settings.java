/*
 * Persists user profile and game state in Android SharedPreferences through one process-wide
 * singleton, which must receive the Application through initManager before any instance method
 * runs. Profile values, coupon flags and saved teams go to the "GENERAL" file. Per-game team names
 * and emails go to "GAME_CACHE", while the tag number and category selection use the default
 * preferences. Each game instance's progress has its own file named from its id.
 * clearAllGameSettings wipes the per-instance, general and cache files but leaves the default
 * preferences untouched.
 */
package com.cynovik.guide.game;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Team;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Settings {

    private static final String PREF_KEY_USER_ID = "USER_ID";
    private static final String PREF_KEY_USER_HUMAN_GUIDE = "userHumanGuide";
    private static final String PREF_KEY_USER_SUBTITLE = "userSubtitle";

    private static final String PREF_KEY_EMAIL = "EMAIL";
    private static final String PREF_KEY_NICKNAME = "NICKNAME";
    private static final String PREF_KEY_METADATA = "METADATA";
    private static final String PREF_KEY_LAST_GAME_CODE = "GAMECODE";
    /**
     * Format pattern: the %s is filled with the instance id, so id "42" maps to the file
     * "GAME_PROCESS_42".
     */
    private static final String PREF_GAME_PROCESS = "GAME_PROCESS_%s";
    private static final String PREF_GAME_CACHE = "GAME_CACHE";
    /**
     * Prefix joined directly with the caller's team name to form a key in the general file.
     */
    private static final String PREF_GAME_TEAM = "GAME_OFFLINE_TEAM_";
    private static final String PREF_GAME_INSTANCE_TEAM = "GAME_INSTANCE_TEAM_";
    private static final String PREF_GENERAL = "GENERAL";
    private static final String PREF_GAME_SHOW_NEW_MESSAGE = "GAME_SHOW_NEW_MESSAGE";

    private Application mContext;

    /**
     * Created eagerly, but every instance method that reads preferences dereferences mContext,
     * which stays null until initManager is called.
     */
    private static Settings sInstance = new Settings();

    public static Settings getInstance() {
        return sInstance;
    }

    private Settings() {
    }

    /**
     * Only the first call stores a context; later calls are ignored even if they pass a different
     * Application.
     */
    public void initManager(Application context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * Per-instance process files are cleared through the passed context, while the general and
     * cache files go through the stored Application.
     */
    public void clearAllGameSettings(Context context) {
        clearAllGameProcess(context);
        getGeneralPref().edit().clear().apply();
        getGameCachePref().edit().clear().apply();
    }

    private SharedPreferences getGeneralPref() {
        return mContext.getSharedPreferences(PREF_GENERAL, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return getGeneralPref().getString(PREF_KEY_USER_ID, null);
    }

    public void setUserId(String id) {
        getGeneralPref().edit().putString(PREF_KEY_USER_ID, id).apply();
    }

    public boolean isHumanGuide() {
        return getGeneralPref().getBoolean(PREF_KEY_USER_HUMAN_GUIDE, false);
    }

    public void setHumanGuide(boolean isHumanGuide) {
        getGeneralPref().edit().putBoolean(PREF_KEY_USER_HUMAN_GUIDE, isHumanGuide).apply();

    }

    public String getUserSubtitle() {
        return getGeneralPref().getString(PREF_KEY_USER_SUBTITLE, "");
    }

    /**
     * A null argument is stored as an empty string, matching the getter's default.
     */
    public void setUserSubtitle(String userSubtitle) {
        if(userSubtitle == null){
            userSubtitle = "";
        }
        getGeneralPref().edit().putString(PREF_KEY_USER_SUBTITLE, userSubtitle).apply();
    }


    public String getNickName() {
        return getGeneralPref().getString(PREF_KEY_NICKNAME, "");
    }

    /**
     * The tag and the categories are kept in the default preferences under literal keys, so
     * clearAllGameSettings does not reset them.
     */
    public int getTag() {
        return PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getInt("UWB_TAG_NUMBER", 0);
    }

    public void setTag(int tag) {
        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit().putInt("UWB_TAG_NUMBER", tag).apply();
    }

    /**
     * Returns null when nothing was ever saved. Blank entries leave 0 in their slot, so "3,,7"
     * yields [3,0,7] and an empty stored string yields [0]. A non-numeric entry throws
     * NumberFormatException.
     */
    public int[] getSelectedCategories() {
        String categories = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("CATEGORIES", null);
        if (categories == null) {
            return null;
        } else {
            String[] strArray = categories.split(",");
            int intArray[] = new int[strArray.length];
            for (int i = 0; i < strArray.length; i++) {
                if (StringUtils.isNotBlank(strArray[i])) {
                    intArray[i] = Integer.parseInt(strArray[i]);
                }
            }
            return intArray;
        }
    }

    /**
     * Joins in the set's iteration order, so {3,7} may be stored as "3,7". An empty set is stored
     * as "", which the getter reads back as [0].
     */
    public void setSelectedCategories(Set<Integer> categories) {
        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit()
                .putString("CATEGORIES", StringUtils.join(categories, ","))
                .apply();
    }

    public String getEmail() {
        return getGeneralPref().getString(PREF_KEY_EMAIL, "");
    }

    public String getMetadata() {
        return getGeneralPref().getString(PREF_KEY_METADATA, "");
    }

    public void setNickName(String nickName) {
        getGeneralPref().edit().putString(PREF_KEY_NICKNAME, nickName).apply();
    }

    public void setEmail(String email) {
        getGeneralPref().edit().putString(PREF_KEY_EMAIL, email).apply();
    }

    public void setMetadata(String metadata) {
        getGeneralPref().edit().putString(PREF_KEY_METADATA, metadata).apply();
    }

    public void saveInvitationCode(String code) {
        getGeneralPref().edit().putString(PREF_KEY_LAST_GAME_CODE, code).apply();
    }

    public String getInvitationCode() {
        return getGeneralPref().getString(PREF_KEY_LAST_GAME_CODE, "");
    }

    private SharedPreferences getGameCachePref() {
        return mContext.getSharedPreferences(PREF_GAME_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * The cache key is "team_name_" plus the code, and the method returns null when no name was
     * saved for that code.
     */
    public String getTeamNameForCode(String code) {
        return getGameCachePref().getString("team_name_" + code, null);
    }

    public String getTeamEmailForCode(String code) {
        return getGameCachePref().getString("email_" + code, null);
    }

    /**
     * Also overwrites the profile nickname, so the most recent team name becomes the global
     * nickname.
     */
    public void setTeamNameForCode(String code, String name) {
        setNickName(name);
        getGameCachePref().edit().putString("team_name_" + code, name).apply();
    }

    /**
     * The global email changes only for a non-blank value, but the per-code entry is written even
     * when blank or null.
     */
    public void setTeamEmailForCode(String code, String email) {
        if (StringUtils.isNotBlank(email)) {
            setEmail(email);
        }
        getGameCachePref().edit().putString("email_" + code, email).apply();
    }

    /**
     * Removes only the per-code entry; the nickname copied into the general file stays.
     */
    public void clearTeamNameForGame(String simpleGameCode) {
        getGameCachePref().edit().remove("team_name_" + simpleGameCode).apply();
    }

    public void clearEmailForGame(String simpleGameCode) {
        getGameCachePref().edit().remove("email_" + simpleGameCode).apply();
    }

    /**
     * Defaults to true until a value has been set.
     */
    public boolean showNewMessage() {
        return getGeneralPref().getBoolean(PREF_GAME_SHOW_NEW_MESSAGE, true);
    }

    public void setShowNewMessage(boolean showNewMessage) {
        getGeneralPref().edit().putBoolean(PREF_GAME_SHOW_NEW_MESSAGE, showNewMessage).apply();
    }

    /**
     * Static and driven by the caller's context, so it works before initManager.
     */
    public static SharedPreferences getGameProcessPref(Context context, String gameInstanceId) {
        return context.getSharedPreferences(String.format(PREF_GAME_PROCESS, gameInstanceId), Context.MODE_PRIVATE);
    }

    public static void clearGameProcess(Context context, String gameInstanceId) {
        SharedPreferences pref = getGameProcessPref(context, gameInstanceId);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Items with no game info, or with an instance id of zero or less, are skipped.
     */
    public static void clearGameProcess(Context context, LfyCatalogItem item) {
        if (item.getGameInfo() != null && item.getGameInfo().gameInstanceId > 0) {
            Settings.clearGameProcess(context, String.valueOf(item.getGameInfo().gameInstanceId));
        }
    }

    public static void clearAllGameProcess(Context context) {
        // Only games listed in the catalog at call time have their process files cleared.
        for (LfyCatalogItem item : LfyMaster.getInstance().getCatalogManager().getCatalogItems()) {
            if (item.isGame()) {
                clearGameProcess(context, item);
            }
        }
    }

    /**
     * Closing the object stream before toByteArray flushes its buffered bytes into bo. If Team or
     * any field is not serializable, writeObject throws an IOException, which is caught and
     * printed, and nothing is stored.
     */
    public void saveGameTeam(String gameTeamName, Team team) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(team);
            oo.close();
            getGeneralPref().edit()
                    .putString(PREF_GAME_TEAM + gameTeamName, Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearGameTeam(String gameTeamName) {
        getGeneralPref().edit().remove(PREF_GAME_TEAM + gameTeamName).apply();
    }

    /**
     * Returns null both when no team was saved and when decoding or deserialization fails. The
     * stream is closed quietly in the finally block on every path.
     */
    public Team restoreGameTeam(String gameTeamName) {
        String str = getGeneralPref().getString(PREF_GAME_TEAM + gameTeamName, null);
        if (str == null) {
            return null;
        }
        byte [] bytes = Base64.decode(str, Base64.DEFAULT);
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return (Team) in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    /**
     * Coupon flags are kept in the general file, so clearAllGameSettings clears them too.
     */
    public void setCouponSaved(String couponId) {
        getGeneralPref().edit().putBoolean("coupon_" + couponId, true).apply();
    }

    public boolean isCouponSaved(String couponId) {
        return getGeneralPref().getBoolean("coupon_" + couponId, false);
    }

    /**
     * Stores four comma-joined fields. For example, team "t1", player "p9", organizer true and
     * solo false become "t1,p9,true,false", so the ids must contain no commas to split back
     * correctly.
     */
    public void saveGameInstanceTeam(String instanceId, GameInstanceTeam team) {
        getGeneralPref().edit().putString(PREF_GAME_INSTANCE_TEAM + instanceId, team.teamId + "," + team.playerId + "," + team.isOrganizer + "," + team.playingSolo).apply();
    }

    public GameInstanceTeam getGameInstanceTeam(String instanceId) {
        String value = getGeneralPref().getString(PREF_GAME_INSTANCE_TEAM + instanceId, null);
        if (value == null) {
            return null;
        } else {
            String[] array = value.split(",");
            // Each flag is true only when its field is exactly "true", so any other text reads as
            // false.
            return new GameInstanceTeam(array[0], array[1], StringUtils.equals("true", array[2]), StringUtils.equals("true", array[3]));
        }
    }

    /**
     * Immutable value holding the four fields that are stored per game instance.
     */
    public static final class GameInstanceTeam {
        public final String teamId;
        public final String playerId;
        public final boolean isOrganizer;
        public final boolean playingSolo;

        public GameInstanceTeam(String teamId, String playerId, boolean isOrganizer, boolean playingSolo) {
            this.teamId = teamId;
            this.playerId = playerId;
            this.isOrganizer = isOrganizer;
            this.playingSolo = playingSolo;
        }
    }
}
