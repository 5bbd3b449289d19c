/*
 * Keeps an in-memory list of map markers and a map of marker categories, both parsed from local
 * resources, and refreshes them from the server. checkUpdate is the entry point. With a stored
 * timestamp it first reloads the local data, then asks the server how many markers changed since
 * that time. With no timestamp it goes straight to a download. A download fetches a zip, unpacks
 * it into the external files directory and stores a new timestamp; the local data is then reloaded
 * and subscribers of observeUpdates are notified. The flags mCheckingUpdate and
 * mDownloadingMarkers stop a second check or download from starting while one is running.
 */
package com.cynovik.sdk.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

@SuppressLint("SimpleDateFormat")
public class MarkerManager implements LfyMaster.LfyMarkerManager {
  /**
   * Created eagerly. initManager must run before any method that reads preferences or directories,
   * since mContext starts out null.
   */
  private static final MarkerManager ourInstance = new MarkerManager();
  static MarkerManager getInstance() {
    return ourInstance;
  }

  private static final String TAG = "MarkerManager";
  /**
   * Holds day, 24-hour time and zone offset with spaces between them, which is why
   * saveMarkerUpdateTime URL-encodes the text before storing it.
   */
  private static final SimpleDateFormat sUpdateStamp = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z",
      Locale.US);

  private Context mContext;

  /**
   * Both collections are null until the first reload finishes, and each reload replaces them
   * whole.
   */
  private List<MapMarker> mMarkers;
  private SparseArrayCompat<MarkerCategory> mMarkerCategories;
  private boolean mDownloadingMarkers;
  private boolean mCheckingUpdate;
  /**
   * A serialized publish relay, so accept may be called from any thread, and only subscribers
   * present at the time of emission receive the manager.
   */
  private Relay<LfyMaster.LfyMarkerManager> mUpdateRelay =
      PublishRelay.<LfyMaster.LfyMarkerManager>create().toSerialized();

  private MarkerManager() {
  }

  public void initManager(Application app) {
    // Only the first call stores a context; later calls are ignored.
    if (mContext == null) {
      mContext = app.getApplicationContext();
    }
  }

  @Override
  @SuppressWarnings("ResultOfMethodCallIgnored")
  @SuppressLint("CheckResult")
  public void checkUpdate() {
    // A call made while a check is running returns at once and emits nothing.
    if (mCheckingUpdate) return;

    mCheckingUpdate = true;

    final String updateTime = getMarkerUpdateTime();
    Single<Integer> chain;
    // A stored timestamp means a download has succeeded before, so the local files are loaded
    // first and only the change count is requested.
    if (updateTime != null) {
      chain = reloadMapMarkers()
          .andThen(getNewMapMarkersCount(updateTime));
    } else {
      // MAX_VALUE is positive, so the flatMap below always takes the download branch when nothing
      // has been downloaded yet.
      chain = Single.just(Integer.MAX_VALUE);
    }

    // A count of zero or less reloads only when no markers are loaded yet; a positive count
    // downloads, then always reloads.
    chain.flatMap(
        (newCount) -> newCount <= 0
            ? Single.just(mMarkers == null)
            : downloadMapMarker().andThen(Single.just(true)))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturnItem(mMarkers == null)
        .flatMapCompletable(reLoad -> {
          if (reLoad) {
            return reloadMapMarkers();
          }
          return Completable.complete();
        })
        .subscribe(() -> {
          // Clearing the flag here lets the next checkUpdate call run, and observers receive this
          // manager once per completed check.
          mCheckingUpdate = false;
          mUpdateRelay.accept(this);
        });
  }

  private String saveMarkerUpdateTime() throws UnsupportedEncodingException {
    String stamp = sUpdateStamp.format(new Date());
    stamp = URLEncoder.encode(stamp, "UTF-8"); // in case there is space and other symbols
    PreferenceManager.getDefaultSharedPreferences(mContext)
        .edit()
        .putString("map_marker_timestamp", stamp)
        .apply();
    return stamp;
  }

  /**
   * Returns null until a download has unpacked successfully; isInitialized depends on this.
   */
  private String getMarkerUpdateTime() {
    return PreferenceManager.getDefaultSharedPreferences(mContext).getString(
        "map_marker_timestamp", null);
  }

  private Completable reloadMapMarkers() {
    // The locale is read when the Completable is built, not when it runs.
    String locale = LfyMaster.getInstance().getDefaultLocale();
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        SparseArrayCompat<MarkerCategory> markerCategories;
        List<MapMarker> mapMarkers;

        try {
          JSONArray jsonMarkerCategories = LfyResource.getMarkerCategories();
          markerCategories = new SparseArrayCompat<>();
          for (int i = 0; i < jsonMarkerCategories.length(); i++) {
            MarkerCategory category = new MarkerCategory(locale, jsonMarkerCategories.getJSONObject(i));
            markerCategories.put(category.getId(), category);
          }
        } catch (Exception ignored) {
          markerCategories = new SparseArrayCompat<>();
        }

        try {
          PList plist = LfyResource.getMapMarkerDict();
          if (plist != null) {
            PListArray markers = (PListArray) plist.getRootElement();
            mapMarkers = new ArrayList<>(markers.size());
            for (int i = 0, size = markers.size(); i < size; i++) {
              mapMarkers.add(new MapMarker(locale, (PListDict) markers.get(i)));
            }
            // Sorted by MapMarker's own ordering.
            Collections.sort(mapMarkers);
          } else {
            mapMarkers = new ArrayList<>();
          }
        } catch (Exception ignored) {
          mapMarkers = new ArrayList<>();
        }

        // Assigned only after both parses finish, so after a reload neither field is null, at
        // worst empty.
        mMarkerCategories = markerCategories;
        mMarkers = mapMarkers;

        return null;
      }
    }).subscribeOn(Schedulers.single());
  }

  @Override
  public boolean isInitialized() {
    return getMarkerUpdateTime() != null;
  }

  @Override
  public boolean isDownloading() {
    // Reports the whole check, not only the download, because it reads mCheckingUpdate.
    return mCheckingUpdate;
  }

  @Override
  public Observable<LfyMaster.LfyMarkerManager> observeUpdates() {
    return mUpdateRelay;
  }

  @Override
  public List<MapMarker> getMapMarkers() {
    return mMarkers;
  }

  public MarkerCategory getCategory(int id) {
    // Returns null before the first reload and for ids with no category.
    return mMarkerCategories != null ? mMarkerCategories.get(id) : null;
  }

  private Single<Integer> getNewMapMarkersCount(String updateTime) {
    // The stored timestamp is already URL-encoded, so it goes into the query as is.
    String path = String.format("/store/map_markers_count/%s/?since_timestamp=%s",
        LfyMaster.getInstance().getAppId(), updateTime);

    return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(path))
        .map(new Function<Response, Integer>() {
          @Override
          public Integer apply(Response response) throws Exception {
            // The body is expected to be a plain integer; other text throws NumberFormatException,
            // which checkUpdate turns into a reload decision.
            return Integer.parseInt(response.body().string());
          }
        });
  }

  private Completable downloadMapMarker() {
    // A second download fails at once rather than waiting for the first.
    if (mDownloadingMarkers) {
      return Completable.error(new Exception("Downloading already in progress"));
    }
    mDownloadingMarkers = true;

    String path = String.format("/store/map_markers/%s/?", LfyMaster.getInstance().getAppId());
    final File zipFile = new File(mContext.getExternalCacheDir(), "map_markers.zip");

    return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(path))
        .observeOn(Schedulers.io())
        .doOnSuccess(new Consumer<Response>() {
          @Override
          public void accept(Response response) throws Exception {
            Log.i(TAG, "start downloading map marker zip to " + zipFile.getAbsolutePath());

            long startTime = System.currentTimeMillis();
            FileUtils.copyInputStreamToFile(response.body().byteStream(), zipFile);
            Log.i(TAG, "downloading map marker succeed in " + (System.currentTimeMillis() - startTime));

            File result = com.cynovik.sdk.core.util.FileUtils.unzipArchive(zipFile,
                mContext.getExternalFilesDir(null));
            Log.i(TAG, "unzip map markers result: " + result);

            // The timestamp is written only when unzipping returns a file, so after a failed unzip
            // the earlier timestamp, or none, stays in place.
            if (result != null) {
              saveMarkerUpdateTime();
            }
          }
        })
        .doOnError(new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Log.e(TAG, "download map markers failed", throwable);
          }
        })
        .toCompletable()
        .doFinally(new Action() {
          @Override
          public void run() throws Exception {
            FileUtils.deleteQuietly(zipFile);
            mDownloadingMarkers = false;
          }
        });
  }
}
