/*
 * Keeps a process-wide catalog of guides that is built lazily from the local catalog JSON and two
 * serialized tour files (downloaded tours and voucher tours), and exposes the full list, a visible
 * subset, categories, languages and menus. `initManager` must run before anything that reads
 * preferences or schedules alarms, because those paths use `mApp` and `mGameInfoCache`.
 * `checkUpdate` compares the server's catalog revision with the stored one, downloads and unzips a
 * new catalog when needed, rebuilds the lists and emits on `mUpdateRelay`. `initGuides` and
 * `reloadGuides` build the lists under `synchronized(this)`, and a null `mCatalogItems` is the
 * shared sign that nothing is loaded. A separate SharedPreferences file holds per-guide and
 * per-code game values.
 */
package com.cynovik.sdk.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.LfyMaster.LfyCatalogManager;
import com.cynovik.sdk.core.LfyMaster.LfyDownloadManager;
import com.cynovik.sdk.core.LfyMaster.LfyErrorHandler;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LfyCatalogItem.Category;
import com.cynovik.sdk.core.model.LfyCatalogItem.LocaleResource;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;
import com.cynovik.sdk.core.util.RequestUtil.SimpleHttpGetCall;
import com.cynovik.sdk.core.util.RequestUtil.SingleResponseTransformer;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogManager implements LfyCatalogManager {
    private static final String TAG = CatalogManager.class.getName();

    /**
     * Set once by `initManager` and null before that; the revision and game-cache accessors and
     * the alarm methods dereference it or `mGameInfoCache`, so they need `initManager` first.
     */
    private Context mApp;

    /**
     * Created eagerly when the class loads; `initManager` supplies the context later.
     */
    private static CatalogManager sInstance = new CatalogManager();
    static CatalogManager getInstance() {
        return sInstance;
    }

    /**
     * Copy of `mCatalogItems` taken right after sorting in `initGuides`; `removeItem` uses it to
     * restore catalog entries instead of dropping them.
     */
    private List<LfyCatalogItem> mOriginalItems;
    /**
     * Every loaded guide, including those hidden from the catalog; these three lists are nulled
     * together when nothing is loaded or loading fails.
     */
    private List<LfyCatalogItem> mCatalogItems;
    /**
     * The subset of `mCatalogItems` whose `isShowInCatalog()` was true when built.
     */
    private List<LfyCatalogItem> mVisibleItems;
    /**
     * Pairs of (language_code, alias), sorted by alias.
     */
    private List<Pair<String, String>> mLanguages;
    /**
     * Maps a language code to that entry's name map, taken from the "languageNames" array.
     */
    private Map<String, Map<String, String>> mLanguageNames;
    /**
     * Fixed pseudo-categories with ids -1 and -2; `getCategory` returns them directly and they are
     * never put in `mCategories`.
     */
    private Category mTourCategory;
    private Category mGameCategory;
    /**
     * Stays null when the catalog has no "menus" object with a "menus" array.
     */
    private List<MenuItem> mMenus;

    /**
     * Same Category objects twice: keyed by id for lookup, and in catalog order for listing; both
     * are cleared and refilled on each load of a catalog that has "languages".
     */
    private SparseArrayCompat<Category> mCategories;
    private List<Category> mCategoryItems;

    /**
     * Serialized so `accept` may be called from any thread; each emission carries this manager
     * after a check or a change to the lists.
     */
    private Relay<LfyCatalogManager> mUpdateRelay;
    /**
     * Emits (bytes written so far, content length) while the catalog zip downloads; OkHttp reports
     * a content length of -1 when it is unknown.
     */
    private Relay<Pair<Long, Long>> mUpdateProgressRelay;

    /**
     * Stops overlapping `checkUpdate` runs; it is cleared in the final consumer, which also runs
     * after errors because of `onErrorReturnItem`.
     */
    private boolean mCheckingUpdate;
    /**
     * Toggled by `setAutoDownload`; `initGuides` also reads it to queue downloads.
     */
    private boolean mAutoDownload;
    /**
     * Set when `downloadCatalog` builds its chain and cleared in `doFinally`, so only a terminated
     * or disposed download releases it.
     */
    private boolean mDownloadingCatalog;

    private SharedPreferences mGameInfoCache;

    private CatalogManager() {
        mUpdateRelay = PublishRelay.<LfyCatalogManager>create().toSerialized();
        mUpdateProgressRelay = PublishRelay.<Pair<Long, Long>>create().toSerialized();
        mCategories = new SparseArrayCompat<>();
        mCategoryItems = new ArrayList<>();
    }

    /**
     * Only the first call takes effect, so a later call with another Application is ignored.
     */
    void initManager(Application application) {
        if (mApp == null) {
            mApp = application;
            mTourCategory = new Category(-1, R.drawable.icon_audio, "");
            mGameCategory = new Category(-2, R.drawable.icon_trophy, "");
            // Private preferences file that backs the `get…For…` and `set…For…` game accessors
            // below.
            mGameInfoCache = mApp.getSharedPreferences("GAME_CACHE", Context.MODE_PRIVATE);
        }
    }

    /**
     * `isInitialized` may load the catalog here; the result is a read-only view of the live list,
     * so later `addNewItem` or `removeItem` calls show through it.
     */
    @Override
    public List<LfyCatalogItem> getCatalogItems() {
        if (!isInitialized()) {
            return null;
        }
        return Collections.unmodifiableList(mVisibleItems);
    }

    @Override
    public List<Category> getCategories() {
        if (!isInitialized()) {
            return null;
        }
        return Collections.unmodifiableList(mCategoryItems);
    }

    /**
     * Does not trigger loading; returns -1 when nothing is loaded or the guide is not visible, and
     * matches by `equals`.
     */
    @Override
    public int indexOfGuide(LfyCatalogItem guide) {
        if (mCatalogItems == null) {
            return -1;
        }
        for (int i = 0; i < mVisibleItems.size(); i++) {
            if (mVisibleItems.get(i).equals(guide)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes return null rather than throwing.
     */
    @Override
    public LfyCatalogItem getGuideAt(int index) {
        if (mCatalogItems == null) {
            return null;
        }
        if (index < 0 || index >= mVisibleItems.size()) {
            return null;
        }
        return mVisibleItems.get(index);
    }

    /**
     * Searches all guides, hidden ones too, ignoring case; `StringUtils.equalsIgnoreCase` treats
     * two nulls as equal, so a null id matches the first guide whose id is null.
     */
    @Override
    public LfyCatalogItem findGuideById(String guideId) {
        if (mCatalogItems == null) {
            return null;
        }

        for (LfyCatalogItem guide: mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(guide.getId(), guideId)) {
                return guide;
            }
        }
        return null;
    }

    /**
     * Same case-insensitive, null-tolerant scan as `findGuideById`, but over store product ids.
     */
    @Override
    public LfyCatalogItem findGuideByStoreId(String storeProductId) {
        if (mCatalogItems == null) {
            return null;
        }

        for (LfyCatalogItem guide: mCatalogItems) {
            if (StringUtils.equalsIgnoreCase(guide.getStoreProductId(), storeProductId)) {
                return guide;
            }
        }
        return null;
    }

    /**
     * Does not trigger loading, so before the catalog is loaded only -1 and -2 resolve; any
     * unknown id gives null from the sparse array.
     */
    @Override
    public Category getCategory(int categoryId) {
        if (categoryId == -1) {
            return mTourCategory;
        } else if (categoryId == -2) {
            return mGameCategory;
        } else {
            return mCategories.get(categoryId);
        }
    }

    @Override
    public List<Pair<String, String>> getAppLanguages() {
        if (!isInitialized()) {
            return null;
        }
        return Collections.unmodifiableList(mLanguages);
    }

    public Map<String, Map<String, String>> getLanguageNames() {
        if (!isInitialized()) {
            return null;
        }
        return Collections.unmodifiableMap(mLanguageNames);
    }

    /**
     * Returns null both when nothing is loaded and when the catalog had no menus.
     */
    @Override
    public List<MenuItem> getMenus() {
        if (!isInitialized()) {
            return null;
        }
        if (mMenus != null) {
            return Collections.unmodifiableList(mMenus);
        }
        return null;
    }

    @Override
    public boolean isInitialized() {
        initGuides();
        return mCatalogItems != null;
    }

    /**
     * Flow: fetch the server revision, download when it is newer than the stored one, rebuild on
     * the main thread, then always emit on `mUpdateRelay`. For example, stored 12 and server 15
     * downloads and reloads; server 12 emits without reloading.
     */
    @Override
    public void checkUpdate() {
        initGuides();

        if (mCheckingUpdate) {
            return;
        }
        mCheckingUpdate = true;

        Single<Integer> catalogRevision;
        // When nothing can be loaded locally, `Integer.MAX_VALUE` exceeds any stored revision (the
        // default is -1), so the catalog download is forced without asking the server.
        if (isInitialized()) {
            catalogRevision = getCatalogRevisionFromServer();
        } else {
            catalogRevision = Single.just(Integer.MAX_VALUE);
        }

        catalogRevision
                .flatMap(new Function<Integer, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(Integer revision) throws Exception {
                        // Reads the stored revision on the io thread; after a reload, `initGuides`
                        // saves the new catalog's revision, so the next check compares against it.
                        if (revision > getCatalogRevision()) {
                            return downloadCatalog().toSingleDefault(true);
                        } else {
                            return Single.just(false);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((error) -> {
                    LfyErrorHandler eh = LfyMaster.getInstance().getErrorHandler();
                    if (eh != null) {
                        eh.onError("update catalog failed", error);
                    }
                })
                .onErrorReturnItem(false)
                .subscribe(new Consumer<Boolean>() {
                               @Override
                               public void accept(Boolean updated) throws Exception {
                                   if (updated) {
                                       reloadGuides();
                                   }
                                   // Cleared before emitting, so an observer that reacts by
                                   // calling `checkUpdate` again is not blocked.
                                   mCheckingUpdate = false;
                                   mUpdateRelay.accept(CatalogManager.this);
                               }
                           });
    }

    /**
     * A publish relay replays nothing, so subscribers see only checks and changes that happen
     * after they subscribe.
     */
    @Override
    public Observable<LfyCatalogManager> observeUpdates() {
        return mUpdateRelay;
    }

    @Override
    public Observable<Pair<Long, Long>> observerUpdateProgress() {
        return mUpdateProgressRelay;
    }

    /**
     * Acts only on a change; because the field starts false, calling with false first does
     * nothing.
     */
    @Override
    public void setAutoDownload(boolean flag) {
        if (mAutoDownload != flag) {
            mAutoDownload = flag;
            if (flag) {
                setupUpdateAlarm();
            } else {
                clearUpdateAlarm();
            }
        }
    }

    @Override
    public Single<? extends RedeemResult> redeemCode(String voucherCode) {
        return RedeemManager.redeemCode(voucherCode);
    }

    /**
     * `gmId` is concatenated into the query as given. Each entry of "data" becomes a guide
     * carrying its voucher_code. A non-empty result is merged into the voucher tours file and the
     * guides are reloaded before the list is emitted, on the main thread; an empty "data" array
     * emits an empty list and writes nothing.
     */
    @Override
    public Single<List<LfyCatalogItem>> getUserTours(String gmId) {
        SimpleHttpGetCall httpCall = new SimpleHttpGetCall("/store/get_user_tours?user_id=" + gmId);
        return Single.fromCallable(httpCall)
                .compose(new SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
                .flatMap(new Function<JSONObject, SingleSource<List<LfyCatalogItem>>>() {
                    @Override
                    public SingleSource<List<LfyCatalogItem>> apply(JSONObject jsonObject) throws Exception {
                        JSONArray dataArr = jsonObject.getJSONArray("data");
                        int len = dataArr.length();
                        if (len == 0) {
                            return Single.just(new ArrayList<LfyCatalogItem>());
                        }
                        List<LfyCatalogItem> tours = new ArrayList<>(len);
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = dataArr.getJSONObject(i);
                            tours.add(new LfyCatalogItem(obj,
                                    obj.optString("voucher_code", null), CatalogManager.this));
                        }

                        return addRedeemTours(tours).toSingleDefault(tours);
                    }
                });
    }

    /**
     * -1 when no revision has been stored yet.
     */
    private int getCatalogRevision() {
        return PreferenceManager.getDefaultSharedPreferences(mApp).getInt("CatalogRevision", -1);
    }

    /**
     * Also called from `initGuides` with the loaded catalog's "revision" value, or -1 if it has
     * none.
     */
    public void updateCatalogRevision(int revision) {
        PreferenceManager.getDefaultSharedPreferences(mApp)
                .edit()
                .putInt("CatalogRevision", revision)
                .apply();
    }

    /**
     * Game getters read keys built from a prefix plus the guide id or code. Defaults when absent:
     * null code, needs-receipt true, test false, id -1, revision `Integer.MAX_VALUE`, team id 0,
     * null player id.
     */
    public String getCodeForGame(LfyCatalogItem guide) {
        return mGameInfoCache.getString("code_" + guide.getId(), null);
    }

    public boolean getNeedsReceiptForGame(LfyCatalogItem guide) {
        return mGameInfoCache.getBoolean("needs_receipt_" + guide.getId(), true);
    }

    public boolean getIsTestForGame(LfyCatalogItem guide) {
        return mGameInfoCache.getBoolean("game_is_test_" + guide.getId(), false);
    }

    public int getIdForCode(String code) {
        return mGameInfoCache.getInt("game_id_" + code, -1);
    }

    public int getRevisionForCode(String code) {
        return mGameInfoCache.getInt("game_revision_" + code, Integer.MAX_VALUE);
    }

    public int getTeamIdForCode(String code) {
        return mGameInfoCache.getInt("game_code_" + code, 0);
    }

    public String getPlayerIdForCode(String code) {
        return mGameInfoCache.getString("game_player_id_" + code, null);
    }

    /**
     * Each setter writes one key with `apply()`, so the write to disk happens asynchronously,
     * while getters on this preferences object see the value immediately.
     */
    public void setCodeForGame(LfyCatalogItem guide, String code) {
        mGameInfoCache.edit().putString("code_" + guide.getId(), code).apply();
    }

    public void setNeedsReceiptForGame(LfyCatalogItem guide, boolean needsReceipt) {
        mGameInfoCache.edit().putBoolean("needs_receipt_" + guide.getId(), needsReceipt).apply();
    }

    public void setIsTestForGame(LfyCatalogItem guide, boolean isTest) {
        mGameInfoCache.edit().putBoolean("game_is_test_" + guide.getId(), isTest).apply();
    }

    public void setIdForCode(String code, int id) {
        mGameInfoCache.edit().putInt("game_id_" + code, id).apply();
    }

    public void setRevisionForCode(String code, int revision) {
        mGameInfoCache.edit().putInt("game_revision_" + code, revision).apply();
    }

    public void setTeamIdForCode(String code, int teamId) {
        mGameInfoCache.edit().putInt("game_code_" + code, teamId).apply();
    }

    public void setPlayerIdForCode(String code, String playerId) {
        mGameInfoCache.edit().putString("game_player_id_" + code, playerId).apply();
    }

    /**
     * Drops the lists and rebuilds them. A failure is swallowed and leaves the lists null, so the
     * next `isInitialized` call retries the load.
     */
    private void reloadGuides() {
        synchronized (this) {
            mOriginalItems = null;
            mCatalogItems = null;
            mVisibleItems = null;
            try {
                initGuides();
            } catch (Exception ex) {
                mOriginalItems = null;
                mCatalogItems = null;
                mVisibleItems = null;
            }
        }
    }

    /**
     * An item present in the load-time snapshot is swapped back to the snapshot's instance instead
     * of being removed; only items added after loading (through `addNewItem`) are really removed.
     * No update is emitted.
     */
    public void removeItem(LfyCatalogItem item) {
        if (mCatalogItems == null) {
            return;
        }
        int index = mCatalogItems.indexOf(item);
        int visibleIndex = mVisibleItems.indexOf(item);
        int originalIndex = mOriginalItems.indexOf(item);
        if (originalIndex != -1) {
            if (index != -1) {
                mCatalogItems.set(index, mOriginalItems.get(originalIndex));
            }

            if (visibleIndex != -1) {
                mVisibleItems.set(visibleIndex, mOriginalItems.get(originalIndex));
            }

        } else {
            if (index != -1) {
                mCatalogItems.remove(index);
            }

            if (visibleIndex != -1) {
                mVisibleItems.remove(visibleIndex);
            }
        }
    }

    /**
     * Replaces an `equals`-equal entry in place or appends to the end without re-sorting. Appends
     * to the visible list whatever `isShowInCatalog` says. No-op before loading.
     */
    void addNewItem(LfyCatalogItem item) {
        if (mCatalogItems == null) {
            return;
        }
        int index = mCatalogItems.indexOf(item);
        if (index != -1) {
            mCatalogItems.set(index, item);
        } else {
            mCatalogItems.add(item);
        }

        index = mVisibleItems.indexOf(item);
        if (index != -1) {
            mVisibleItems.set(index, item);
        } else {
            mVisibleItems.add(item);
        }

        mUpdateRelay.accept(this);
    }

    /**
     * Returns null for a missing or unreadable file, a non-ArrayList object, or an empty list, so
     * an empty file counts as absent; only the first element's type is checked.
     */
    ArrayList<LfyCatalogItem> loadToursFromFile(File file) {
        Object obj = FileUtils.readObjectFromFile(file);
        if (obj instanceof ArrayList) {
            ArrayList list = (ArrayList) obj;
            if (list.size() > 0 && list.get(0) instanceof LfyCatalogItem) {
                return list;
            }
        }
        return null;
    }

    /**
     * Merges on the io thread. Removing the new guides first, then appending them, makes each new
     * instance replace an `equals`-equal stored one and moves it to the end. Reload and emit
     * happen on the main thread only when `reloadGuides` is true.
     */
    Completable addToursToFile(List<LfyCatalogItem> guides, final File tourFile, final boolean reloadGuides) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> toAdd = loadToursFromFile(tourFile);
                if (toAdd == null) {
                    toAdd = new ArrayList<>(guides.size());
                } else {
                    toAdd.removeAll(guides);
                }
                toAdd.addAll(guides);
                new FileUtils.SaveObjectToFileTask(toAdd).save(tourFile.getAbsolutePath());
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                if (reloadGuides) {
                    reloadGuides();
                    mUpdateRelay.accept(CatalogManager.this);
                }
            }
        });
    }

    /**
     * A missing or empty file is left untouched, but completion still reloads and emits.
     */
    Completable removeToursFromFile(List<LfyCatalogItem> guides, final File tourFile) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                ArrayList<LfyCatalogItem> guideList = loadToursFromFile(tourFile);
                if (guideList == null) {
                    return;
                }
                guideList.removeAll(guides);
                new FileUtils.SaveObjectToFileTask(guideList).save(tourFile.getAbsolutePath());
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        reloadGuides();
                        mUpdateRelay.accept(CatalogManager.this);
                    }
                });
    }

    ArrayList<LfyCatalogItem> loadRedeemTours() {
        return loadToursFromFile(LfyResource.getVoucherToursFile());
    }

    Completable addRedeemTours(List<LfyCatalogItem> guides) {
        return addToursToFile(guides, LfyResource.getVoucherToursFile(), true);
    }

    @SneakyThrows
    private void initGuides() {
        synchronized (this) {
            // Already loaded; callers pay for the JSON parse only once per reload.
            if (mCatalogItems != null) {
                return;
            }
            try {
            // Fills lists in this order: downloaded tours, catalog guides, voucher tours. Each
            // later source replaces `equals`-equal entries from earlier ones.
            mCatalogItems = new ArrayList<>(20);
            mLanguages = new ArrayList<>(20);
            mLanguageNames = new HashMap<>(20);
            mMenus = null;

            JSONObject catalog = LfyResource.getCatalogDictionary();
            if (catalog != null) {
                JSONArray langArr = catalog.optJSONArray("languages");
                // Revision, languages, categories, guides and menus are all read only when a
                // "languages" array exists; a catalog without one yields an empty but non-null
                // list.
                if (langArr != null) {
                    updateCatalogRevision(catalog.optInt("revision", -1));

                    for (int i = 0; i < langArr.length(); i++) {
                        JSONObject obj = langArr.optJSONObject(i);
                        mLanguages.add(new Pair<>(obj.optString("language_code"), obj.optString("alias")));
                    }
                    Collections.sort(mLanguages, new Comparator<Pair<String, String>>() {
                        @Override
                        public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                            return lhs.second.compareTo(rhs.second);
                        }
                    });
                    langArr = catalog.optJSONArray("languageNames");
                    if (langArr != null) {
                        for (int i = 0; i < langArr.length(); i++) {
                            JSONObject obj = langArr.optJSONObject(i);
                            Map<String, String> langNames = new HashMap<>();
                            // Each "languageNames" entry is expected to carry a "name" object.
                            JSONObject names = obj.optJSONObject("name");
                            Iterator<String> it = names.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                langNames.put(key, names.optString(key));
                            }
                            mLanguageNames.put(obj.optString("language_code"), Collections.unmodifiableMap(langNames));
                        }
                    }

                    JSONArray catArr = catalog.optJSONArray("categories");
                    mCategories.clear();
                    mCategoryItems.clear();
                    if (catArr != null) {
                        for (int i = 0; i < catArr.length(); i++) {
                            Category cat = new Category(catArr.optJSONObject(i));
                            mCategories.put(cat.getId(), cat);
                            mCategoryItems.add(cat);
                        }
                    }

                    // Loaded before the catalog data so that a catalog guide equal to a downloaded
                    // tour takes its place.
                    ArrayList<LfyCatalogItem> tours = loadToursFromFile(LfyResource.getDownloadedToursFile());
                    if (tours != null) {
                        mCatalogItems.addAll(tours);
                    }

                    JSONArray guideArr = catalog.optJSONArray("data");
                    Date now = Calendar.getInstance().getTime();
                    for (int i = 0; i < guideArr.length(); i++) {
                        LfyCatalogItem guide = new LfyCatalogItem(guideArr.optJSONObject(i), null, this);
                        // Guides with no locales or with a past expiration time are skipped, so an
                        // equal downloaded tour, if any, stays in the list instead.
                        if (guide.getLocales().size() == 0) {
                            Log.e(TAG, "get 0 locales for guide: " + guide.getId());
                        } else if (guide.getExpirationTime() != null && guide.getExpirationTime().before(now)) {
                            Log.i(TAG, guide.getId() + " has expired");
                        } else {
                            // Remove-then-add keeps the catalog's instance and drops the earlier
                            // equal one.
                            mCatalogItems.remove(guide);
                            mCatalogItems.add(guide);
                        }
                    }

                    JSONArray menuArr = catalog.optJSONObject("menus") != null ?
                            catalog.optJSONObject("menus").optJSONArray("menus") : null;
                    if (menuArr != null) {
                        mMenus = new ArrayList<>(20);
                        for (int i = 0; i < menuArr.length(); i++) {
                            MenuItem menu = new MenuItem(menuArr.optJSONObject(i));
                            // Menus of type `UNKNOWN` are dropped with a warning rather than
                            // shown.
                            if (menu.getMenuType() != MenuItemType.UNKNOWN) {
                                mMenus.add(menu);
                            } else {
                                Log.w(TAG, "unknown menu type: " + menuArr.optJSONObject(i).optString("menu_type"));
                            }
                        }
                    }
                }
            }

            // Voucher tours are read even when the catalog is missing, and they replace any equal
            // guide from either earlier source.
            ArrayList<LfyCatalogItem> voucherTours = loadRedeemTours();
            if (voucherTours != null) {
                for (LfyCatalogItem guide: voucherTours) {
                    mCatalogItems.remove(guide);
                }
                mCatalogItems.addAll(voucherTours);
            }

            // Only when both sources are absent does loading count as failed; a missing catalog
            // with voucher tours present gives a list of just those tours.
            if (catalog == null && voucherTours == null) {
                mCatalogItems = null;
            }

            if (mCatalogItems != null) {
                // Ascending, case-insensitive order by default-locale title; the lambda's first
                // parameter is named `rhs` but is compared first.
                Collections.sort(mCatalogItems, (rhs, lhs) ->
                        StringUtil.compareIgnoreCase(rhs.getDefaultLocale().getTitle(), lhs.getDefaultLocale().getTitle()));

                // Snapshot taken after sorting and before the visibility filter, for `removeItem`.
                mOriginalItems = new ArrayList<>(mCatalogItems);

                // For each locale of each guide with an upgrade available and not already
                // downloading, queues a download on every (re)load.
                if (mAutoDownload) {
                    LfyDownloadManager dm = LfyMaster.getInstance().getDownloadManager();
                    for (LfyCatalogItem guide: mCatalogItems) {
                        for (LocaleResource res: guide.getLocales().values()) {
                            if (!dm.isItemUpgradeAvailable(guide, res)) {
                                continue;
                            }
                            if (dm.isDownloadingItem(guide, res)) {
                                continue;
                            }
                            dm.downloadItem(guide, res, null, null);
                        }
                    }
                }

                mVisibleItems = new ArrayList<>(mCatalogItems.size());
                for (LfyCatalogItem guide: mCatalogItems) {
                    if (guide.isShowInCatalog()) {
                        mVisibleItems.add(guide);
                    }
                }
            }
            } catch (Exception ex) {
                mOriginalItems = null;
                mCatalogItems = null;
                mVisibleItems = null;
                throw ex;
            }
        }
    }

    /**
     * The body must be a bare integer; anything else raises `NumberFormatException`, which
     * `checkUpdate` reports and treats as no update.
     */
    private Single<Integer> getCatalogRevisionFromServer() {
        String url = "/downloader/get_catalog_revision/?app=" + LfyMaster.getInstance().getAppId();
        SimpleHttpGetCall httpCall = new SimpleHttpGetCall(url);
        return Single.fromCallable(httpCall)
                .map(new Function<Response, Integer>() {
                    @Override
                    public Integer apply(Response response) throws Exception {
                        return Integer.parseInt(response.body().string());
                    }
                });
    }

    /**
     * A second call made while a download is in progress gets an immediately failing Completable
     * instead of a duplicate download.
     */
    private Completable downloadCatalog() {
        if (mDownloadingCatalog) {
            return Completable.error(new Exception("Downloading catalog is readly in progress"));
        }
        mDownloadingCatalog = true;
        final LfyMaster master = LfyMaster.getInstance();
        // Asks for the low-resolution catalog as a zip for this app and user.
        String url = String.format("/store/get_catalog_for_app/?resolution=ld" +
                        "&app=%s&google_id=%s&fm=zip",
                master.getAppId(), master.getUserId());
        Log.i(TAG, "getting catalog: " + url);
        return Single.fromCallable(new SimpleHttpGetCall(url))
                .map(response -> {
                    // download the zip into a temp file, then unzip it
                    File tmpFile = File.createTempFile("tmp", "zip", LfyResource.getCacheRootPath());
                    org.apache.commons.io.FileUtils.forceMkdirParent(tmpFile);
                    ResponseBody body = response.body();
                    long totalBytes = body.contentLength();
                    InputStream in = body.byteStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    FileOutputStream fileOutputStream = null;
                    try {
                        long len = 0;
                        fileOutputStream = new FileOutputStream(tmpFile);
                        // Emits progress after each chunk of up to 1024 bytes and once more at the
                        // end, so even an empty body gives one final value. For example, 3000
                        // bytes read in full chunks emit 1024, 2048, 3000 and then 3000 again.
                        while ((read = in.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, read);
                            len += read;
                            mUpdateProgressRelay.accept(new Pair<>(len, totalBytes));
                        }
                        mUpdateProgressRelay.accept(new Pair<>(len, totalBytes));
                    } finally {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }

                    // Unzips into the files root under the app id; the temp zip is deleted whether
                    // unzipping succeeds or throws.
                    File unzipTo = new File(LfyResource.getFilesRootPath(), master.getAppId());
                    try {
                        FileUtils.unzipLocalFileThrow(tmpFile, unzipTo);
                    } finally {
                        org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
                    }
                    // The unzipped directory value is discarded by `toCompletable`; `reloadGuides`
                    // later reads the new files.
                    return unzipTo;
                })
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        mDownloadingCatalog = false;
                    }
                });
    }

    /**
     * Rebuilds the same request code, intent and flags as `setupUpdateAlarm` so the PendingIntent
     * matches and `cancel` removes that alarm.
     */
    private void clearUpdateAlarm() {
        int flags;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0,
                new Intent(mApp, CatalogUpdateReceiver.class), flags);
        am.cancel(pi);
    }

    private void setupUpdateAlarm() {
        Calendar calendar = Calendar.getInstance();
        // Takes `currentTimeMillis` modulo 60 to get a minute from 0 to 59, which varies between
        // calls.
        int min = (int) (System.currentTimeMillis() % 60);
        // Picks today's 01:mm only when the current hour is 2 and the chosen minute is not before
        // the current one; otherwise 02:mm. For example, at 02:10 with mm=35 it picks 01:35, and
        // at 14:00 with mm=5 it picks 02:05.
        if (min >= calendar.get(Calendar.MINUTE) &&
                calendar.get(Calendar.HOUR_OF_DAY) == 2) {
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 2);
        }
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        int flags;
        // `FLAG_IMMUTABLE` exists from API 23, so older versions use only `FLAG_UPDATE_CURRENT`.
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0,
                new Intent(mApp, CatalogUpdateReceiver.class),
                flags);
        // Cancelling first replaces any earlier schedule before setting a daily, device-waking,
        // inexact repeat.
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }
}
