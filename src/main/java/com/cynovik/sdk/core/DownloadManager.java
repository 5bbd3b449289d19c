/*
 * Tracks catalog guide downloads per item and locale, and records which ones are finished.
 * downloadItem builds request parameters, starts the transfer through the shared task manager, and
 * keeps a BehaviorRelay per task so callers can observe progress or read the latest event. When a
 * guide download finishes, the plist is renamed and the item's revision and checksum are stored in
 * default shared preferences. Those records are what the downloaded, upgrade, size and removal
 * methods read, and every change to them is announced on mCacheStatusRelay. Audio downloads go
 * straight through the task manager, with no relay and no preference record. initManager must run
 * before any preference-based method.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class DownloadManager implements LfyMaster.LfyDownloadManager {
    private Context mContext;
    private static final String TAG = "DownloadManager";

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final DownloadManager ourInstance = new DownloadManager();
    private SharedPreferences mSharedPreferences;

    /**
     * Emits this manager each time a download record is added or removed. Being a PublishRelay, it
     * gives late subscribers no earlier emission, and toSerialized lets accept be called from
     * different threads.
     */
    private Relay<LfyMaster.LfyDownloadManager> mCacheStatusRelay = PublishRelay.<LfyMaster.LfyDownloadManager>create().toSerialized();

    /**
     * Keyed by the guide uid from getItemUid. A BehaviorRelay replays its last event to new
     * subscribers, which is what lets getDownloadStatus work. An entry is only replaced when a new
     * download of the same uid starts.
     */
    private Map<String, BehaviorRelay<LfyMaster.DownloadEvent>> mRelays = new HashMap<>();

    static DownloadManager getInstance() {
        return ourInstance;
    }

    private DownloadManager() {}

    /**
     * Stores the application context and opens the default preferences; until this runs,
     * mSharedPreferences is null and every record lookup fails.
     */
    void initManager(Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * start downloading a guide file, return an Observable to observe the progress
     */
    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadItem(final LfyCatalogItem item,
                                                                      final LfyCatalogItem.LocaleResource localeResource,
                                                                      String storeName,
                                                                      String receipt) {
        //step 1 check status
        if (isDownloadingItem(item, localeResource)) {
            // If a transfer for this uid is already running, no second request is made; the caller
            // gets whatever relay is stored for that uid, which is null if none is.
            return observeItemDownload(item, localeResource);
        }
        Observable<? extends LfyMaster.DownloadEvent> networkObservable;
        //step 2 try to download
        LfyMaster master = LfyMaster.getInstance();
        // The same uid keys the task, the relay map and both preference records.
        String taskId = getItemUid(item, localeResource);
        StringBuilder params = new StringBuilder();
        // Games need either game info or the offline flag. A nonzero instance id sends
        // game_instance_id and need_receipt; otherwise, for example with instance id 0, only
        // "&game_id=<item id>" is added after the language code.
        if (item.isOutdoorGame()) {

            if (item.getGameInfo() != null || item.isOffline()) {
                params.append("language_code=")
                        .append(localeResource.getLocaleCode());
                if (item.getGameInfo() != null && item.getGameInfo().gameInstanceId != 0) {
                    params.append("&game_instance_id=")
                            .append(item.getGameInfo().gameInstanceId)
                            .append("&need_receipt=")
                            .append(item.getGameInfo().needsReceipt ? "true" : "false");
                } else {
                    params.append("&game_id=")
                            .append(item.getId());
                }
            } else {
                // Returned before any relay is created, so observeItemDownload and
                // getDownloadStatus still see the previous state for this uid.
                return Observable.error(new Exception("Trying to download a game without download info"));
            }

        } else {
            // Tour requests carry the catalog name, the catalog revision of the item, the locale
            // and the tour id. Test and voucher codes are added only when present.
            params.append("catalog_name=")
                    .append(master.getAppId());
            params.append("&catalog_revision=")
                    .append(item.getRevision());
            params.append("&locale=")
                    .append(localeResource.getLocaleCode());
            params.append("&tour_id=")
                    .append(item.getId());
            if (item.getTestCode() != null) {
                params.append("&test_code=")
                        .append(item.getTestCode());
            }
            if (item.getVoucherCode() != null) {
                params.append("&voucher_code=")
                        .append(item.getVoucherCode());
                // The voucher code takes the place of the receipt, so the store_name and receipt
                // check below treats the voucher as a receipt.
                receipt = item.getVoucherCode();
            }
        }
        // user_id and user_email are both filled from getUserId().
        params.append("&user_id=")
                .append(master.getUserId());
        params.append("&user_email=")
                .append(master.getUserId());

        // The store and receipt are sent only when both are non-blank; otherwise "free_store" is
        // sent with no receipt.
        if (StringUtils.isNotBlank(storeName) && StringUtils.isNotBlank(receipt)) {
            params.append("&store_name=")
                    .append(storeName)
                    .append("&receipt=")
                    .append(receipt);
        } else {
            params.append("&store_name=")
                    .append("free_store");
        }

        // The cast requires the payment manager to be a PaymentManager; a coupon parameter is
        // added only when it reports one.
        PaymentManager paymentManager = (PaymentManager) master.getPaymentManager();
        String couponId = paymentManager.freeCouponId();
        if (couponId != null) {
            params.append("&coupon=")
                    .append(couponId);
        }

        // Games are fetched with all parameters in the URL query; tours post them to get_product.
        // Both save the file into the cache root as "<item id>_<locale>.zip".
        if (item.isOutdoorGame()) {
            networkObservable = getTaskManager().sendRequestWithURL(taskId,
                    master.getServerPath() + "/game/phone/download_game/?" + RequestUtil.appendBaseParam(params.toString()),
                    LfyResource.getCacheRootPath().getAbsolutePath(),
                    item.getId() + "_" + localeResource.getLocaleCode() + ".zip");
        } else {
            networkObservable = getTaskManager().postRequestWithURL(taskId,
                    master.getServerPath() + "/downloader/get_product/",
                    RequestUtil.appendBaseParam(params.toString()),
                    LfyResource.getCacheRootPath().getAbsolutePath(),
                    item.getId() + "_" + localeResource.getLocaleCode() + ".zip");
        }

        // The old relay is dropped before the new one is stored, so an earlier attempt's final
        // event is no longer reported for this uid.
        mRelays.remove(taskId);
        // If the task manager returns no observable, nothing is stored and the method returns
        // null.
        if (networkObservable != null) {
            BehaviorRelay<LfyMaster.DownloadEvent> netRelay = BehaviorRelay.create();
            mRelays.put(taskId, netRelay);
            // On the io scheduler, a finished download renames the plist from the original product
            // id to the item id, so later lookups by item id find it. A failed move is only
            // printed, and the download is still recorded below.
            networkObservable.observeOn(Schedulers.io()).doOnNext(downloadEvent -> {
                if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                    //process the downloaded files
                    LfyMaster.DownloadEventFinish finish = (LfyMaster.DownloadEventFinish) downloadEvent;

                    //the file name: /root/productId_locale.plist -> /root/tourId_locale.plist
                    String rootDir = finish.filePath;
                    try {
                        FileUtils.moveFile(new File(rootDir,
                                        item.getOriginalProductId() + "_" + localeResource.getLocaleCode() + ".plist"),
                                new File(rootDir,
                                        item.getId() + "_" + localeResource.getLocaleCode() + ".plist")
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(downloadEvent -> {
                if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                    setItemDownloaded(item, localeResource);

                }
                netRelay.accept(downloadEvent);
            });
        }
        // This is the relay stored just above, or null when no observable was returned.
        return  mRelays.get(taskId);
    }

    @Override
    public boolean isDownloadingItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().isReceiving(getItemUid(item, localeResource));
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // For test-code items, "downloaded" means "no upgrade available". Without stored and
        // catalog checksums, that comes down to whether a revision was recorded.
        if (item.getTestCode() != null) {
            return !isItemUpgradeAvailable(item, localeResource);
        }

        String itemUid = getItemUid(item, localeResource);
        // Integer.MIN_VALUE and a null checksum mean no record. Either record alone is enough to
        // count the locale as downloaded.
        int revision = mSharedPreferences.getInt(itemUid, Integer.MIN_VALUE);
        String checksum = mSharedPreferences.getString("checksum_" + itemUid, null);
        return !(checksum == null && revision == Integer.MIN_VALUE);
    }

    @Override
    public boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // When both a stored and a catalog checksum exist, they decide alone, ignoring case: a
        // stored "ab12" against "AB12" means no upgrade. Otherwise, test items need an upgrade
        // only if no revision was ever stored, and other items whenever the stored revision
        // differs from the item's, which includes never downloaded.
        String itemUid = getItemUid(item, localeResource);
        int revision = mSharedPreferences.getInt(itemUid, Integer.MIN_VALUE);
        String checksum = mSharedPreferences.getString("checksum_" + itemUid, null);
        if (checksum != null && localeResource.getChecksum() != null) {
            return !StringUtils.equalsIgnoreCase(checksum, localeResource.getChecksum());
        }
        if (item.getTestCode() != null) {
            return revision == Integer.MIN_VALUE;
        }
        return revision != item.getRevision();
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem item) {
        // True as soon as any locale is downloaded; an item with no locales gives false.
        Collection<LfyCatalogItem.LocaleResource> localeResources = item.getLocales().values();
        for (LfyCatalogItem.LocaleResource localeResource: localeResources) {
            if (isDownloadedItem(item, localeResource)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void removeCacheForGuide(LfyCatalogItem item) {
        // The records are cleared first, so listeners notified on the next line already see the
        // guide as not downloaded.
        removeCacheForGuideInternal(item);
        mCacheStatusRelay.accept(this);

        // Items with a test code, or games marked isTest, were never added to the downloaded tours
        // file (setItemDownloaded uses the same condition), so they are skipped here. The returned
        // observable is subscribed only to trigger the work.
        if (StringUtils.isBlank(item.getTestCode()) && (item.getGameInfo() == null || !item.getGameInfo().isTest) ) {
            List<LfyCatalogItem> items = new ArrayList<>();
            items.add(item);
            //also remove the download record from the downloaded tours file
            CatalogManager.getInstance().removeToursFromFile(items, LfyResource.getDownloadedToursFile()).subscribe();
        }
    }

    /**
     * Deletes, for each locale, the entry "<id>_<locale>" under the files root; deleteQuietly
     * returns false instead of throwing when the entry is missing.
     */
    private void removeCacheForGuideInternal(LfyCatalogItem item) {

        for (LfyCatalogItem.LocaleResource localeResource: item.getLocales().values()) {

            //step 1 remove cache
            File cacheFile = new File(LfyResource.getFilesRootPath(), item.getId() + "_" + localeResource.getLocaleCode());
            boolean deleteResult = FileUtils.deleteQuietly(cacheFile);
            Log.i(TAG, "removing cache for guide " + item.getId() + " locale: " + localeResource.getLocaleCode() + " result: " + deleteResult);
        }

        //step 2 remove record in prefs
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (LfyCatalogItem.LocaleResource localeResource: item.getLocales().values()) {
            String uid = getItemUid(item, localeResource);
            editor.remove(uid).remove("checksum_" + uid);
        }
        editor.apply();
    }

    @Override
    public boolean hasCachedAnyGuide() {
        // A null catalog counts as nothing cached.
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (items == null) {
            return false;
        }

        for (LfyCatalogItem item: items) {
            if (isDownloadedItem(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getAllCachedGuideSize() {
        // Sums getCachedGuideSize over every catalog item; a null catalog gives 0.
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (items == null) {
            return 0;
        }

        long totalSize = 0;

        for (LfyCatalogItem item: items) {
            totalSize += getCachedGuideSize(item);
        }

        return totalSize;
    }

    @Override
    public long getCachedGuideSize(LfyCatalogItem item) {

        // Skips items with no downloaded locale before any size is read.
        if (!isDownloadedItem(item)) {
            return 0;
        }

        long totalSize = 0;
        for (LfyCatalogItem.LocaleResource localeResource: item.getLocales().values()) {
            if (!isDownloadedItem(item, localeResource)) {
                continue;
            }
            // A locale recorded as downloaded but with no positive size on disk is logged and adds
            // nothing to the total.
            long size =  LfyResource.getSizeOfGuide(item.getId(), localeResource.getLocaleCode());
            if (size > 0) {
                totalSize += size;
            } else {
                Log.e(TAG, "a guide: " + item.getId() + " with locale: " + localeResource.getLocaleCode() + " exists in settings but not file");
            }
        }
        return totalSize;
    }

    @Override
    public void removeAllCachedGuides() {
        // Clears every item's files and records, then sends one cache-status event and one file
        // update for the whole list instead of one per item.
        List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (items == null) {
            return;
        }

        for (LfyCatalogItem item: items) {
           removeCacheForGuideInternal(item);
        }
        mCacheStatusRelay.accept(this);
        //also remove the download records from the downloaded tours file
        CatalogManager.getInstance().removeToursFromFile(items, LfyResource.getDownloadedToursFile()).subscribe();
    }

    @Override
    public Observable<LfyMaster.LfyDownloadManager> observeCacheStatus() {
        // The relay is returned directly, so callers only get changes made after they subscribe.
        return mCacheStatusRelay;
    }




    /**
     * Stores the item's revision under the uid and the checksum under "checksum_" plus the uid. An
     * empty checksum is written as null, which removes that key, leaving the revision as the only
     * record.
     */
    private void setItemDownloaded(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        String itemUid = getItemUid(item, localeResource);
        SharedPreferences.Editor editor = mSharedPreferences.edit().putInt(itemUid, item.getRevision());
        editor.putString("checksum_" + itemUid, StringUtils.isNotEmpty(localeResource.getChecksum()) ? localeResource.getChecksum() : null);
        editor.apply();
        mCacheStatusRelay.accept(this);

        // Uses the same test-item condition as removeCacheForGuide, so adding and removing entries
        // in the downloaded tours file stay paired.
        if (StringUtils.isBlank(item.getTestCode()) && (item.getGameInfo() == null || !item.getGameInfo().isTest)) {
            List<LfyCatalogItem> items = new ArrayList<>();
            items.add(item);
            //also add the download record to the downloaded tours file
            CatalogManager.getInstance().addToursToFile(items, LfyResource.getDownloadedToursFile(), false).subscribe();
        }
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // Null when no guide download for this uid has been started by this manager.
        return mRelays.get(getItemUid(item, localeResource));
    }

    @Override
    public boolean stopItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().stopDownload(getItemUid(item, localeResource), true);
    }

    @Override
    public int getItemDownloadProgress(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // Progress is read from the task manager, not from the relay.
        return getTaskManager().getDownloadProgress(getItemUid(item, localeResource));
    }

    @Override
    public LfyMaster.DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {

        // The last event emitted for this uid, or null when no relay exists or it has emitted
        // nothing yet.
        BehaviorRelay<LfyMaster.DownloadEvent> relay = mRelays.get(getItemUid(item, localeResource));
        return relay == null ? null : relay.getValue();
    }


    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        if (isDownloadingAudio(item, localeResource)) {
            return observeAudioDownload(item, localeResource);
        }

        LfyMaster media = LfyMaster.getInstance();
        File targetFile = LfyResource.getGuideAudio(item, localeResource);
        // The "audio_" uid keeps audio tasks apart from guide tasks of the same item and locale,
        // and the file goes to the path LfyResource gives for that guide's audio.
        return getTaskManager().sendRequestWithURL(getItemAudioUid(item, localeResource),
                media.getServerPath() + "/downloader/download_audio/?" + RequestUtil.appendBaseParam("id=" + item.getId() + "&language_code=" + localeResource.getLocaleCode()),
                targetFile.getParent(),
                targetFile.getName());
    }

    @Override
    public boolean isDownloadingAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().isReceiving(getItemAudioUid(item, localeResource));
    }

    @Override
    public boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        File targetFile = LfyResource.getGuideAudio(item, localeResource);
        // Null-safe: a missing path or a directory in its place counts as not downloaded.
        return targetFile != null && targetFile.exists() && targetFile.isFile();
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        // Returns the task manager's own stream, not a relay, so nothing here is kept between
        // calls.
        return getTaskManager().observeTask(getItemAudioUid(item, localeResource));
    }

    @Override
    public boolean stopAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return getTaskManager().stopDownload(getItemAudioUid(item, localeResource), true);
    }


    /**
     * Item 42 in locale "en" gives "guide_42_en"; the checksum record for it is
     * "checksum_guide_42_en".
     */
    private String getItemUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return "guide_" + item.getId() + "_" + localeResource.getLocaleCode();
    }

    /**
     * Item 42 in locale "en" gives "audio_42_en".
     */
    private String getItemAudioUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource localeResource) {
        return "audio_" + item.getId()+"_"+localeResource.getLocaleCode();
    }

    /**
     * Looked up on each call, not cached in a field.
     */
    private DownloadTaskManager getTaskManager() {
        return LfyMaster.getInstance().getDownloadTaskManager();
    }

}
