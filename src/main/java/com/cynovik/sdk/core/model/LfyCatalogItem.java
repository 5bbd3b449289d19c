/*
 * Models one catalog entry, an outdoor or indoor tour or game, built from either a property-list
 * dictionary or a JSON object, plus nested types for game session state, categories and per-locale
 * texts. Both constructors read the same keys and apply the same fallbacks. They attach per-locale
 * checksums and download sizes, and for games they call initGameInfo last so it can restore or
 * create a GameInfo through CatalogManager. GameInfo is immutable, so gameStarted, gameJoined and
 * gameFinished replace it. gameStarted and gameJoined also write it back through saveGameInfo,
 * keyed by the invitation code. Equality of items, categories and locales rests on their id or
 * locale code.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One catalog entry. Most fields are final and set once by a constructor; game state, free flag,
 * offline flag, test and voucher codes, category and path colour can change afterwards.
 */
public class LfyCatalogItem implements Serializable {
    private static final long serialVersionUID = 2753632416016458829L;
    /**
     * One-element array because Location.distanceBetween writes its result into an array; it is
     * reused by every getDistance call and starts at -1 to mean no distance computed yet.
     */
    private float[] mDistance = new float[1];

    /**
     * INDOOR when the source has an indoor_guide key, OUTDOOR otherwise.
     */
    public enum ItemType {
        OUTDOOR, INDOOR
    }

    /**
     * Builds the item from a property-list dictionary; voucherCode comes from the caller, not the
     * dictionary, and blank values are stored as null so isFree can test it with a plain null
     * check.
     */
    public LfyCatalogItem(PListDict pListDict, String voucherCode, CatalogManager catalogManager) {
        mDistance[0] = -1;
        mItemType = pListDict.containsKey("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
        // Indoor items count as games only when is_indoor_game holds the PList true object;
        // outdoor items count as games whenever a treasure_hunt key exists, whatever its value.
        mIsGame = mItemType == ItemType.INDOOR ? pListDict.getConfigurationObject("is_indoor_game") instanceof True : pListDict.containsKey("treasure_hunt");
        mLocked = pListDict.containsKey("locked") ? (pListDict.getConfigurationObject("locked") instanceof True) : false;
        mTeamMode = PListUtils.getStringOrNull(pListDict, "team_mode");
        // The numeric id is kept as a string, and equals and hashCode compare that string.
        mId = String.valueOf(pListDict.getConfigurationInteger("id").getValue());
        // The PList source carries no template id or raw JSON, so these stay 0 and null.
        mTemplateId = 0;
        mOriginalJson = null;
        // The expiration string is parsed with sFormatter as UTC; a parse failure only prints the
        // stack trace and leaves mExpirationTime null, the same as when the key is absent or
        // blank.
        String expiration = PListUtils.getStringOrNull(pListDict, "expiration_time");
        if (StringUtils.isNotBlank(expiration)) {
            try {
                mExpirationTime = sFormatter.parse(expiration);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Latitude and longitude are stored as strings and parsed here, while altitude defaults to
        // 0 when missing.
        mCoordinate = new Coordinate(
                Double.parseDouble(pListDict.getConfiguration("latitude").getValue()),
                Double.parseDouble(pListDict.getConfiguration("longitude").getValue()),
                PListUtils.getDoubleWithDefault(pListDict, "altitude", 0)
        );
        mStoreProductId = pListDict.getConfiguration("product_id").getValue();
        String originalProductId = PListUtils.getStringOrNull(pListDict, "original_product_id");
        // Falls back to the store product id, so getOriginalProductId never returns null when
        // product_id is present.
        mOriginalProductId = originalProductId != null ? originalProductId : mStoreProductId;
        mIsFree = pListDict.getConfigurationObject("is_free") instanceof True;
        mCurrency = PListUtils.getStringOrNull(pListDict, "currency");
        mPrice = PListUtils.getStringOrNull(pListDict, "price");
        mRevision = pListDict.getConfigurationInteger("revision").getValue();
        // Items are shown in the catalog unless show_in_catalog explicitly says otherwise.
        mShowInCatalog = PListUtils.getBooleanWithDefault(pListDict, "show_in_catalog", true);
        mNumberOfPoints = PListUtils.getIntWithDefault(pListDict, "waypoint_count", 0);
        mNumberOfChallenges = PListUtils.getIntWithDefault(pListDict, "challenges_count", 0);
        mImageWidth = PListUtils.getIntWithDefault(pListDict, "image_width", 0);
        mImageHeight = PListUtils.getIntWithDefault(pListDict, "image_height", 0);
        String testCode = PListUtils.getStringOrNull(pListDict, "test_code");
        // A blank test code is normalised to null, because isFree treats any non-null test code as
        // making the item free.
        mTestCode = StringUtils.isNotBlank(testCode) ? testCode : null;
        mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
        mOffline = pListDict.getConfigurationObject("offline") instanceof True;
        mNeedsLogin = pListDict.getConfigurationObject("needs_login") instanceof True;

        // Only the first sponsor entry is used; a missing or empty array leaves the item without a
        // sponsor.
        PListArray pListArray = pListDict.getConfigurationArray("sponsors");
        if (pListArray == null || pListArray.size() == 0) {
            mSponsor = null;
        } else {
            mSponsor = new Sponsor((PListDict) pListArray.get(0));
        }
        mCategory = PListUtils.getIntWithDefault(pListDict, "category", 0);
        if (mCategory == 0) {
            // fallback category: -2 for games, -1 for tours
            mCategory = mIsGame ? -2 : -1;
        }

        PListArray arrLocales = pListDict.getConfigurationArray("locale_game");
        // Checksums and download sizes are dictionaries keyed by locale code, matched against each
        // locale entry below.
        PListDict checksums = pListDict.getConfigurationObject("checksum") instanceof PListDict ?
                (PListDict) pListDict.getConfigurationObject("checksum") : null;
        PListDict downloadSizes = pListDict.getConfigurationObject("download_sizes") != null ?
                (PListDict) pListDict.getConfigurationObject("download_sizes") : null;

        // Capacity is three times the locale count, which keeps the map below its default load
        // factor for every entry.
        mLocales = new HashMap<String, LocaleResource>(arrLocales.size() * 3);
        for (int i = 0; i < arrLocales.size(); i++) {
            LocaleResource localeResource = LocaleResource.fromPList(((PListDict) arrLocales.get(i)));
            // A locale gets a checksum or download size only when the matching dictionary has its
            // code; otherwise the checksum stays null and the size 0.
            if (checksums != null && checksums.containsKey(localeResource.getLocaleCode())) {
                localeResource.setChecksum(checksums.getConfiguration(localeResource.getLocaleCode()).getValue());
            }
            if (downloadSizes != null && downloadSizes.containsKey(localeResource.getLocaleCode())) {
                localeResource.setDownloadSize(downloadSizes.getConfigurationInteger(localeResource.getLocaleCode()).getValue());
            }
            // A later entry with the same locale code replaces an earlier one.
            mLocales.put(localeResource.getLocaleCode(), localeResource);
        }
        // Snapshot of the map values in HashMap iteration order, used for index-based access by
        // getLocaleAtIndex and getLocaleNames.
        mLocalesList = new ArrayList<LocaleResource>(mLocales.values());
        // Each route entry is a string that Coordinate parses; an absent or empty route leaves
        // mPath null rather than an empty list.
        if (pListDict.containsKey("route")) {
            PListArray path = pListDict.getConfigurationArray("route");
            if (path.size() > 0) {
                mPath = new ArrayList<Coordinate>(path.size());
                for (int i = 0; i < path.size(); i++) {
                    mPath.add(new Coordinate(((PListString) path.get(i)).getValue()));
                }
                // The route colour is only read when a route exists; an unparsable colour string
                // makes Color.parseColor throw, which is caught so mPathColor keeps its Color.RED
                // default.
                if (pListDict.containsKey("route_color")) {
                    try {
                        mPathColor = Color.parseColor(PListUtils.getStringOrNull(pListDict, "route_color"));
                    } catch (Exception t) {
                        t.printStackTrace();
                    }
                }
            } else {
                mPath = null;
            }
        } else {
            mPath = null;
        }
        // Runs last because initGameInfo reads mTeamMode and mItemType and passes this item to
        // CatalogManager, so those fields must already be set.
        if (mIsGame) {
            initGameInfo(pListDict, catalogManager);
        }
    }

    /**
     * JSON counterpart of the PList constructor, reading the same keys with org.json opt methods
     * and also keeping the template id and the raw JSON text.
     */
    public LfyCatalogItem(JSONObject jsonObject, String voucherCode, CatalogManager catalogManager) {
        mDistance[0] = -1;
        mItemType = jsonObject.has("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
        // optBoolean accepts JSON true or the string "true"; for outdoor items only the presence
        // of treasure_hunt matters.
        mIsGame = mItemType == ItemType.INDOOR ? jsonObject.optBoolean("is_indoor_game", false) : jsonObject.has("treasure_hunt");
        mLocked = jsonObject.optBoolean("locked", false);
        // optString with a null fallback yields null when the key is absent, so an unset team mode
        // is null here as in the PList path.
        mTeamMode = jsonObject.optString("team_mode", null);
        // optInt gives 0 when id is missing or not numeric, so such items end up with id "0" and
        // compare equal to each other.
        mId = String.valueOf(jsonObject.optInt("id"));
        mTemplateId = jsonObject.optInt("template_id");
        // The full source JSON is kept as text, returned by getOriginalJson.
        mOriginalJson = jsonObject.toString();
        // Without a fallback optString returns an empty string for a missing key, which the blank
        // check below then skips.
        String expiration = jsonObject.optString("expiration_time");
        if (StringUtils.isNotBlank(expiration)) {
            try {
                mExpirationTime = sFormatter.parse(expiration);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // optString returns an empty string for a missing latitude or longitude; altitude falls
        // back to the text "0.0" before parsing.
        mCoordinate = new Coordinate(
                Double.parseDouble(jsonObject.optString("latitude")),
                Double.parseDouble(jsonObject.optString("longitude")),
                Double.parseDouble(jsonObject.optString("altitude", "0.0"))
        );
        mStoreProductId = jsonObject.optString("product_id");
        // A null fallback here lets the null check below choose the store product id when
        // original_product_id is absent.
        String originalProductId = jsonObject.optString("original_product_id", null);
        mOriginalProductId = originalProductId != null ? originalProductId : mStoreProductId;
        mIsFree = jsonObject.optBoolean("is_free", false);
        mCurrency = jsonObject.optString("currency", null);
        mPrice = jsonObject.optString("price", null);
        mRevision = jsonObject.optInt("revision");
        mShowInCatalog = jsonObject.optBoolean("show_in_catalog", true);
        mNumberOfPoints = jsonObject.optInt("waypoint_count");
        mNumberOfChallenges = jsonObject.optInt("challenges_count");
        mImageWidth = jsonObject.optInt("image_width", 0);
        mImageHeight = jsonObject.optInt("image_height", 0);
        // Blank test and voucher codes become null, as in the PList constructor.
        String testCode = jsonObject.optString("test_code", null);
        mTestCode = StringUtils.isNotBlank(testCode) ? testCode : null;
        mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
        mOffline = jsonObject.optBoolean("offline", false);
        mNeedsLogin = jsonObject.optBoolean("needs_login", false);

        JSONArray arr = jsonObject.optJSONArray("sponsors");
        if (arr == null || arr.length() == 0) {
            mSponsor = null;
        } else {
            mSponsor = new Sponsor(arr.optJSONObject(0));
        }
        // optInt with fallback 0 means a missing category triggers the game or tour fallback
        // below.
        mCategory = jsonObject.optInt("category", 0);
        if (mCategory == 0) {
            // fallback category: -2 for games, -1 for tours
            mCategory = mIsGame ? -2 : -1;
        }

        JSONArray arrLocales = jsonObject.optJSONArray("locale_game");
        // Both optional objects may be null; each is keyed by locale code.
        JSONObject checksums = jsonObject.optJSONObject("checksum");
        JSONObject downloadSizes = jsonObject.optJSONObject("download_sizes");

        // Same sizing and merge rules as the PList constructor: duplicate locale codes keep the
        // last entry.
        mLocales = new HashMap<String, LocaleResource>(arrLocales.length() * 3);
        for (int i = 0; i < arrLocales.length(); i++) {
            LocaleResource localeResource = LocaleResource.fromJSON(arrLocales.optJSONObject(i));
            if (checksums != null && checksums.has(localeResource.getLocaleCode())) {
                localeResource.setChecksum(checksums.optString(localeResource.getLocaleCode(), null));
            }
            if (downloadSizes != null && downloadSizes.has(localeResource.getLocaleCode())) {
                localeResource.setDownloadSize(downloadSizes.optLong(localeResource.getLocaleCode()));
            }
            mLocales.put(localeResource.getLocaleCode(), localeResource);
        }
        mLocalesList = new ArrayList<LocaleResource>(mLocales.values());
        // optJSONArray returns null for a missing route, which, like an empty array, leaves mPath
        // null.
        JSONArray path = jsonObject.optJSONArray("route");
        if (path != null && path.length() > 0) {
            mPath = new ArrayList<Coordinate>(path.length());
            for (int i = 0; i < path.length(); i++) {
                mPath.add(new Coordinate(path.optString(i)));
            }
            if (jsonObject.has("route_color")) {
                try {
                    // Parse errors from an invalid colour are caught, leaving the Color.RED
                    // default.
                    mPathColor = Color.parseColor(jsonObject.optString("route_color"));
                } catch (Exception t) {
                    t.printStackTrace();
                }
            }
        } else {
            mPath = null;
        }
        if (mIsGame) {
            initGameInfo(jsonObject, catalogManager);
        }
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public String getId() {
        return mId;
    }

    public Date getExpirationTime() {
        return mExpirationTime;
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * Once a game has session info, its instance revision takes precedence over the catalog
     * revision.
     */
    public int getRevision() {
        return isGame() && mGameInfo != null ? mGameInfo.gameRevision : mRevision;
    }

    public String getOriginalProductId() {
        return mOriginalProductId;
    }

    public String getStoreProductId() {
        return mStoreProductId;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public boolean isGame() {
        return mIsGame;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public String getTeamMode() {
        return mTeamMode;
    }

    public boolean isShowInCatalog() {
        return mShowInCatalog;
    }

    /**
     * True only for outdoor items detected as games by their treasure_hunt key.
     */
    public boolean isOutdoorGame() {
        return mItemType == ItemType.OUTDOOR && mIsGame;
    }

    /**
     * Hides any stored session info for items that are not games.
     */
    public GameInfo getGameInfo() {
        return mIsGame ? mGameInfo : null;
    }

    public boolean isOffline() {
        return mOffline;
    }

    /**
     * Only this flag changes; nothing else in the item depends on it.
     */
    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public boolean needsLogin() {
        return mNeedsLogin;
    }

    /**
     * Drops the current game session: test sessions also remove the whole item from the catalog
     * manager, and the stored invitation code for this item is cleared in every case.
     */
    public void clearGameInfo() {
        if (mGameInfo != null) {
            CatalogManager catalogManager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
            if (mGameInfo.isTest) {
                catalogManager.removeItem(this);
            }
            catalogManager.setCodeForGame(this, null);
            mGameInfo = null;
        }
    }

    /**
     * Rebuilds the immutable GameInfo with justJoined set to false and every other value kept; the
     * change is not written back to CatalogManager.
     */
    public void gameFinished() {
        if (mGameInfo != null) {
            mGameInfo = new GameInfo(mGameInfo.invitationCode, mGameInfo.teamId,
                    mGameInfo.playerId, mGameInfo.gameInstanceId, mGameInfo.gameRevision,
                    false, mGameInfo.needsReceipt, mGameInfo.isTest, mGameInfo.gameStatus, mGameInfo.teams);
        }
    }

    /**
     * Creates a new session from the game instance, looking up team and player ids for its
     * invitation code, and persists it through saveGameInfo.
     */
    public GameInfo gameStarted(GameInstance gameInstance, CatalogManager catalogManager,
                                boolean isValidReceipt) {
        // A receipt is needed when no session existed or the previous one still needed one; a
        // valid receipt clears it. Example: no prior session and isValidReceipt true gives false;
        // a prior session with needsReceipt false stays false even when isValidReceipt is false.
        boolean needsReceipt = mGameInfo == null || mGameInfo.needsReceipt;
        if (isValidReceipt && needsReceipt) {
            needsReceipt = false;
        }
        mGameInfo = new GameInfo(gameInstance.getInvitationCode(),
                catalogManager.getTeamIdForCode(gameInstance.getInvitationCode()),
                catalogManager.getPlayerIdForCode(gameInstance.getInvitationCode()),
                gameInstance.getGameInstanceId(),
                gameInstance.getGameRevision(),
                true, needsReceipt, gameInstance.isTest(), gameInstance.getGameStatus(), gameInstance.getTeams());

        // Persisting makes the session available again to initGameInfo the next time an item with
        // this id is built.
        saveGameInfo(mGameInfo, catalogManager);
        return mGameInfo;
    }

    /**
     * Replaces team and player ids on an existing session and persists it; without a session the
     * call does nothing.
     */
    public void gameJoined(int teamId, String playerId) {
        if (mGameInfo != null) {
            mGameInfo = new GameInfo(mGameInfo.invitationCode, teamId, playerId, mGameInfo.gameInstanceId,
                    mGameInfo.gameRevision, mGameInfo.justJoined, mGameInfo.needsReceipt,
                    mGameInfo.isTest, mGameInfo.gameStatus, mGameInfo.teams);
            saveGameInfo(mGameInfo, (CatalogManager) LfyMaster.getInstance().getCatalogManager());
        }
    }

    /**
     * Builds the image address from the server path, app id, item id and catalog revision, adding
     * size limits only when non-zero. Example: id 7, revision 3, width 200, height 0 gives the
     * path /store/get_tour_image/<app>/7/?revision=3&max_width=200 after the server path.
     */
    public String getImageUrl(int thumbWidth, int thumbHeight) {
        LfyMaster sdk = LfyMaster.getInstance();
        // Locale.US keeps the %d revision in ASCII digits whatever the device locale.
        return String.format(Locale.US,
                "%s/store/get_tour_image/%s/%s/?revision=%d%s%s", sdk.getServerPath(),
                sdk.getAppId(), getId(), mRevision,
                thumbWidth != 0 ? "&max_width=" + thumbWidth : "",
                thumbHeight != 0 ? "&max_height=" + thumbHeight : ""
        );
    }

    public int getNumberOfPoints() {
        return mNumberOfPoints;
    }

    public int getNumberOfChallenges() {
        return mNumberOfChallenges;
    }

    /**
     * Free when the catalog says so, when a session exists that no longer needs a receipt, or when
     * a test or voucher code is set. Example: mIsFree false, no session, voucher "ABC" gives true.
     */
    public boolean isFree() {
        return mIsFree || ((mGameInfo != null && !mGameInfo.needsReceipt) || mTestCode != null || mVoucherCode != null);
    }

    public void setIsFree(boolean isFree) {
        mIsFree = isFree;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrice() {
        return mPrice;
    }

    public List<Coordinate> getPath() {
        return mPath;
    }

    public int getPathColor() {
        return mPathColor;
    }

    /**
     * Index refers to the order of mLocalesList, which matches getLocaleNames.
     */
    public LocaleResource getLocaleAtIndex(int i) {
        return mLocalesList.get(i);
    }

    /**
     * Names are produced in the same order as mLocalesList, so index i here matches
     * getLocaleAtIndex(i).
     */
    public String[] getLocaleNames() {
        String[] res = new String[mLocalesList.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = mLocalesList.get(i).getLocaleName();
        }
        return res;
    }

    public File getPinImage() {
        int density = LfyMaster.getInstance().getPinDensity();
        File test = new File(LfyResource.getPinImageFolder(isGame() ? LfyResource.PinType.GAME : LfyResource.PinType.TOUR),
                "default" + "@" + density + "x.png"
        );
        return test;
    }

    /**
     * Lookup is by exact locale code, so case must match the keys from the source data.
     */
    public LocaleResource getLocale(String locale) {
        return mLocales.get(locale);
    }

    public Map<String, LocaleResource> getLocales() {
        return mLocales;
    }

    /**
     * Resolution order: the SDK default locale as given, then the same code in upper case, then
     * "en", then whichever entry the map yields first. Expects at least one locale in the map.
     */
    public LocaleResource getDefaultLocale() {
        String defLocale = LfyMaster.getInstance().getDefaultLocale();
        if (mLocales.containsKey(defLocale)) {
            return mLocales.get(defLocale);
        } else {
            defLocale = defLocale.toUpperCase();
            if (mLocales.containsKey(defLocale)) {
                return mLocales.get(defLocale);
            } else {
                if (mLocales.containsKey("en")) {
                    return mLocales.get("en");
                } else {
                    // HashMap order is unspecified, so which locale this picks is not stable
                    // across data sets.
                    return mLocales.values().iterator().next();
                }
            }
        }
    }

    public Sponsor getSponsor() {
        return mSponsor;
    }

    public int getCategory() {
        return mCategory;
    }

    /**
     * With a location, recomputes the distance in metres into mDistance; with null, returns the
     * last computed value, or -1 if none was computed yet.
     */
    public float getDistance(Location userLocation) {
        if (userLocation != null) {
            Location.distanceBetween(
                    userLocation.getLatitude(), userLocation.getLongitude(),
                    mCoordinate.latitude, mCoordinate.longitude, mDistance);
        }
        return mDistance[0];
    }

    public String getTestCode() {
        return mTestCode;
    }

    public void setTestCode(String testCode) {
        mTestCode = testCode;
    }

    public void setVoucherCode(String voucherCode) {
        mVoucherCode = voucherCode;
    }

    public String getVoucherCode() {
        return mVoucherCode;
    }

    /**
     * Items are equal when their ids match, regardless of revision or any other field.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LfyCatalogItem && ((LfyCatalogItem) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * Restores a stored session from CatalogManager, then, for indoor items, lets a game_info
     * dictionary in the source override it and persist it.
     */
    private void initGameInfo(PListDict pListDict, CatalogManager catalogManager) {
        String invitationCode = catalogManager.getCodeForGame(this);
        if (invitationCode != null) {
            int teamId = catalogManager.getTeamIdForCode(invitationCode);
            // A stored code is skipped only when the team mode is PRE_GENERATE and no team is
            // assigned yet. Example: teamId 0 with mode PRE_GENERATE leaves mGameInfo unset;
            // teamId 0 with any other mode restores it.
            if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode)) {
                mGameInfo = new GameInfo(invitationCode, teamId, catalogManager.getPlayerIdForCode(invitationCode),
                        catalogManager.getIdForCode(invitationCode), catalogManager.getRevisionForCode(invitationCode),
                        false, catalogManager.getNeedsReceiptForGame(this), catalogManager.getIsTestForGame(this),
                        null, null);
            }
        }

        // Source data wins over stored state for indoor games: the new session is marked just
        // joined, needs no receipt and has no team or player.
        if (mItemType == ItemType.INDOOR) {
            PListDict testGame = (PListDict) pListDict.getConfigurationObject("game_info");
            if (testGame != null) {
                mGameInfo = new GameInfo(testGame.getConfiguration("invitation_code").getValue(), 0, null,
                        testGame.getConfigurationInteger("game_instance_id").getValue(),
                        testGame.getConfigurationInteger("game_revision").getValue(), true, false,
                        PListUtils.getBooleanWithDefault(testGame, "is_test", false),
                        PListUtils.getStringOrNull(testGame, "game_status"),
                        null);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    }

    /**
     * Writes every session value to CatalogManager keyed by this item or its invitation code.
     */
    private void saveGameInfo(GameInfo gameInfo, CatalogManager catalogManager) {
        catalogManager.setCodeForGame(this, gameInfo.invitationCode);
        catalogManager.setIdForCode(gameInfo.invitationCode, gameInfo.gameInstanceId);
        catalogManager.setRevisionForCode(gameInfo.invitationCode, gameInfo.gameRevision);
        catalogManager.setTeamIdForCode(gameInfo.invitationCode, gameInfo.teamId);
        catalogManager.setPlayerIdForCode(gameInfo.invitationCode, gameInfo.playerId);
        catalogManager.setIsTestForGame(this, gameInfo.isTest);
        // The stored needs-receipt flag is only ever cleared here, never set back to true.
        if (!gameInfo.needsReceipt) {
            catalogManager.setNeedsReceiptForGame(this, false);
        }
    }

    /**
     * JSON counterpart of the PList initGameInfo with the same restore rule and indoor override.
     */
    public void initGameInfo(JSONObject jsonObject, CatalogManager catalogManager) {
        String invitationCode = catalogManager.getCodeForGame(this);
        if (invitationCode != null) {
            int teamId = catalogManager.getTeamIdForCode(invitationCode);
            if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode)) {
                mGameInfo = new GameInfo(invitationCode, teamId, catalogManager.getPlayerIdForCode(invitationCode),
                        catalogManager.getIdForCode(invitationCode), catalogManager.getRevisionForCode(invitationCode),
                        false, catalogManager.getNeedsReceiptForGame(this), catalogManager.getIsTestForGame(this),
                        null, null);
            }
        }

        if (mItemType == ItemType.INDOOR) {
            JSONObject testGame = jsonObject.optJSONObject("game_info");
            if (testGame != null) {
                // optString and optInt give an empty code or 0 for missing keys instead of
                // failing.
                mGameInfo = new GameInfo(testGame.optString("invitation_code"), 0, null,
                        testGame.optInt("game_instance_id"),
                        testGame.optInt("game_revision"), true, false,
                        testGame.optBoolean("is_test", false),
                        testGame.optString("game_status", null),
                        null);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    }

    /**
     * Immutable snapshot of one game session; changes are made by building a new instance.
     */
    public static final class GameInfo implements Serializable {
        private static final long serialVersionUID = 735922095499095347L;

        public GameInfo(String invitationCode, int teamId, String playerId, int gameInstanceId, int gameRevision,
                        boolean justJoined, boolean needsReceipt, boolean isTest, String gameStatus, List<GameInstance.GameTeam> teams) {
            this.invitationCode = invitationCode;
            this.gameInstanceId = gameInstanceId;
            this.teamId = teamId;
            this.playerId = playerId;
            this.gameRevision = gameRevision;
            this.justJoined = justJoined;
            this.needsReceipt = needsReceipt;
            this.isTest = isTest;
            this.gameStatus = gameStatus;
            this.teams = teams;
        }

        public final String invitationCode;
        public final int gameInstanceId;
        public final int teamId;
        public final String playerId;
        public final int gameRevision;
        /**
         * True right after a session is created by gameStarted or an indoor game_info entry;
         * gameFinished and a restore from CatalogManager produce false.
         */
        public final boolean justJoined;
        public final boolean needsReceipt;
        public final boolean isTest;
        public final String gameStatus;
        public final List<GameInstance.GameTeam> teams;
    }

    /**
     * Catalog category with titles keyed by locale, an optional parent and either a bundled icon
     * resource or an embedded PNG image.
     */
    public static final class Category implements Serializable, Comparable, IconCategory<Category> {
        /**
         * Stores the single title under the SDK default locale as it is when the category is
         * created.
         */
        public Category(int id, int mipmapIcon, String title) {
            mId = id;
            mIconRes = mipmapIcon;
            mTitles = new HashMap<String, String>();
            mTitles.put(LfyMaster.getInstance().getDefaultLocale(), title);
        }

        /**
         * Reads id, image, localized titles, parent id and the show-on-top flag; mIconRes stays 0,
         * so getIconUri uses the image URI.
         */
        public Category(JSONObject jsonObject) {
            mId = jsonObject.optInt("id");
            String img = jsonObject.optString("image");
            // The image value is treated as base64 PNG data and wrapped in a data URI.
            mImageUri = img != null ? Uri.parse("data:image/png;base64," + img) : null;
            JSONObject title = jsonObject.optJSONObject("title");
            mTitles = new HashMap<String, String>();
            if (title != null) {
                for (Iterator<String> iter = title.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    mTitles.put(key, title.optString(key));
                }
            }
            mParentId = jsonObject.optInt("parent", 0);
            // Only top-level categories, with parent 0, can be shown on top.
            mShowOnTop = mParentId == 0 && jsonObject.optBoolean("show_on_top", false);
        }

        public int getId() {
            return mId;
        }

        public Map<String, String> getTitles() {
            return mTitles;
        }

        /**
         * Picks the title for the SDK default locale, then "en", then any stored title, and an
         * empty string when none exist.
         */
        public String getTitle() {
            String def = LfyMaster.getInstance().getDefaultLocale();
            String res;
            if (mTitles.containsKey(def)) {
                res = mTitles.get(def);
            } else if (mTitles.containsKey("en")) {
                res = mTitles.get("en");
            } else if (mTitles.size() > 0) {
                res = mTitles.values().iterator().next();
            } else {
                res = "";
            }
            return res;
        }

        /**
         * Parent 0 means top level; other ids are resolved through the catalog manager each time.
         */
        public Category getParent() {
            return mParentId == 0 ? null : LfyMaster.getInstance().getCatalogManager().getCategory(mParentId);
        }

        public Uri getIconUri() {
            return mIconRes != 0 ?
                    Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + mIconRes)
                    : mImageUri;
        }

        public boolean shouldShowOnTop() {
            return mShowOnTop;
        }

        private static final long serialVersionUID = -8926922449492081022L;
        private int mId;
        private HashMap<String, String> mTitles;
        private Uri mImageUri;
        private int mIconRes;
        private int mParentId;
        private boolean mShowOnTop;

        @Override
        public int hashCode() {
            return mId;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Category && mId == ((Category) obj).mId;
        }

        /**
         * Show-on-top categories sort first; within the same group, titles compare
         * case-insensitively. Any non-Category sorts after this one.
         */
        @Override
        public int compareTo(Object o) {
            if (o instanceof Category) {
                if (mShowOnTop == ((Category) o).mShowOnTop) {
                    return StringUtil.compareIgnoreCase(getTitle(), ((Category) o).getTitle());
                }
                return mShowOnTop ? -1 : 1;
            }
            return -1;
        }
    }

    /**
     * Texts and download data for one language of an item, identified by its locale code.
     */
    public static final class LocaleResource implements Serializable, Comparable<LocaleResource> {
        private static final long serialVersionUID = -630228100848404441L;
        private String mLocaleCode;
        private String mLocaleName;
        private String mTitle;
        private String mLocationName;
        private String mLoginDisclaimer;
        private String mSubtitle;
        private String mAudioUrl;
        private String mChecksum;
        private long mDownloadSize;

        /**
         * Built-in display names keyed by lower-case locale code, used when the catalog manager
         * has no name for a code.
         */
        private static final Map<String, String> sLanguageNames = new HashMap<String, String>();

        static {
            sLanguageNames.put("en", "English");
            sLanguageNames.put("is", "Íslenska");
            sLanguageNames.put("de", "Deutsche");
            sLanguageNames.put("dk", "Dansk");
            sLanguageNames.put("es", "Español");
            sLanguageNames.put("et", "Eesti");
            sLanguageNames.put("it", "Italiano");
            sLanguageNames.put("nl", "Nederlandse");
            sLanguageNames.put("no", "Norsk");
            sLanguageNames.put("fi", "Suomi");
            sLanguageNames.put("fo", "Faroes");
            sLanguageNames.put("fr", "Français");
            sLanguageNames.put("jp", "日本語");
            sLanguageNames.put("lv", "Latvijā");
            sLanguageNames.put("pt", "Portugueses");
            sLanguageNames.put("se", "Svenska");
            sLanguageNames.put("sl", "Slovensko");
            sLanguageNames.put("zh", "中国 Chinese");
            sLanguageNames.put("ko", "한국어 소비자 Korean");
            sLanguageNames.put("eo", "Esperanto");
            sLanguageNames.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439 Russian");
            sLanguageNames.put("lu", "Lëtzebuergesch");
            sLanguageNames.put("sgn-de", "Gebärdensprache");
            sLanguageNames.put("tr", "Türk");
        }

        /**
         * Title, description, language code and audio URL are read directly; location name and
         * disclaimer may be null. A blank audio URL becomes null.
         */
        public static LocaleResource fromPList(PListDict pListDict) {
            LocaleResource localeResource = new LocaleResource();
            localeResource.mLocaleCode = pListDict.getConfiguration("language_code").getValue();
            localeResource.mTitle = pListDict.getConfiguration("title").getValue();
            localeResource.mLocationName = PListUtils.getStringOrNull(pListDict, "location_name");
            localeResource.mLoginDisclaimer = PListUtils.getStringOrNull(pListDict, "login_disclaimer");
            localeResource.mSubtitle = pListDict.getConfiguration("description").getValue();
            localeResource.mAudioUrl = pListDict.getConfiguration("audio_url").getValue();
            if (StringUtils.isBlank(localeResource.mAudioUrl)) {
                localeResource.mAudioUrl = null;
            }
            return localeResource;
        }

        /**
         * optString returns an empty string for missing keys, so absent texts here are empty
         * rather than null, except the audio URL, which becomes null when blank.
         */
        public static LocaleResource fromJSON(JSONObject jsonObject) {
            LocaleResource localeResource = new LocaleResource();
            localeResource.mLocaleCode = jsonObject.optString("language_code");
            localeResource.mTitle = jsonObject.optString("title");
            localeResource.mLocationName = jsonObject.optString("location_name");
            localeResource.mLoginDisclaimer = jsonObject.optString("login_disclaimer");
            localeResource.mSubtitle = jsonObject.optString("description");
            localeResource.mAudioUrl = jsonObject.optString("audio_url");
            if (StringUtils.isBlank(localeResource.mAudioUrl)) {
                localeResource.mAudioUrl = null;
            }
            return localeResource;
        }

        /**
         * Instances come only from the two factory methods or subclasses.
         */
        protected LocaleResource() {
        }

        public String getLocaleCode() {
            return mLocaleCode;
        }

        /**
         * Resolves and caches the display name on first call; later calls return the cached value
         * even if the language data changes.
         */
        public String getLocaleName() {
            if (mLocaleName == null) {
                Map<String, Map<String, String>> httpLanguageNames = ((CatalogManager) LfyMaster.getInstance().getCatalogManager())
                        .getLanguageNames();
                // Server-provided names take priority: the SDK default locale, then "en", then any
                // available translation.
                if (httpLanguageNames != null && httpLanguageNames.containsKey(mLocaleCode)) {
                    Map<String, String> map = httpLanguageNames.get(mLocaleCode);
                    if (!map.isEmpty()) {
                        mLocaleName = map.get(LfyMaster.getInstance().getDefaultLocale());
                        if (mLocaleName == null) {
                            mLocaleName = map.get("en");
                        }
                        if (mLocaleName == null) {
                            mLocaleName = map.values().iterator().next();
                        }
                    }
                }
                // Falls back to the built-in table by lower-case code, and finally to the English
                // name. Example: code "XX" unknown everywhere yields "English".
                if (mLocaleName == null) {
                    mLocaleName = sLanguageNames.get(mLocaleCode.toLowerCase());
                    if (mLocaleName == null) {
                        mLocaleName = sLanguageNames.get("en");
                    }
                }
            }
            return mLocaleName;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public String getLocationName() {
            return mLocationName;
        }

        public String getLoginDisclaimer() {
            return mLoginDisclaimer;
        }

        public String getAudioUrl() {
            return mAudioUrl;
        }

        /**
         * Package-private so only the outer constructors attach the checksum from the item data.
         */
        void setChecksum(String checksum) {
            mChecksum = checksum;
        }

        public String getChecksum() {
            return mChecksum;
        }

        /**
         * Size stays 0 when the item data lists none for this locale.
         */
        void setDownloadSize(long downloadSize) {
            mDownloadSize = downloadSize;
        }

        public long getDownloadSize() {
            return mDownloadSize;
        }

        /**
         * Locales are equal when their codes match exactly, case included.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof LfyCatalogItem.LocaleResource) &&
                    mLocaleCode.equals(((LfyCatalogItem.LocaleResource) o).getLocaleCode());
        }

        @Override
        public int hashCode() {
            return mLocaleCode.hashCode();
        }

        /**
         * Orders by the cached display name, so getLocaleName must have run on both locales first.
         */
        @Override
        public int compareTo(LocaleResource another) {
            return mLocaleName.compareTo(another.mLocaleName);
        }
    }

    /**
     * Shared parser for expiration times in the form yyyy-MM-dd'T'HH:mm:ss, read as UTC and with
     * US locale so parsing does not depend on device settings.
     */
    private static final SimpleDateFormat sFormatter;

    private Date mExpirationTime;
    private final Coordinate mCoordinate;
    private final int mNumberOfPoints;
    private final int mNumberOfChallenges;
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mRevision;
    private final int mTemplateId;
    private final boolean mIsGame;
    private final boolean mLocked;
    private final boolean mShowInCatalog;
    private final boolean mNeedsLogin;
    private final String mId;
    private final String mOriginalJson;
    private final String mStoreProductId;
    private final String mOriginalProductId;
    private final String mCurrency;
    private final String mPrice;
    private final String mTeamMode;
    private final Sponsor mSponsor;
    private final ItemType mItemType;

    private final Map<String, LocaleResource> mLocales;
    /**
     * Same locales as mLocales, in a fixed list order for index access.
     */
    private List<LocaleResource> mLocalesList;
    private final List<Coordinate> mPath;
    private GameInfo mGameInfo;
    private int mCategory;
    /**
     * Default route colour kept when no route_color is given or it fails to parse.
     */
    private int mPathColor = Color.RED;
    private boolean mIsFree;
    private boolean mOffline;
    private String mTestCode;
    private String mVoucherCode;

    static {
        sFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
