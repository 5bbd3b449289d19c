/*
 * Keeps per-blog announcement HTML on external storage current by comparing server revisions with
 * revisions saved in default shared preferences. checkUpdate collects blog ids, fetches each
 * server revision, and downloads and unzips an archive only when the server number is higher. When
 * that stream completes, it emits this manager to observeUpdates subscribers. Blog id 0 uses the
 * "blog" folder, the "blog_revision" key and app-id URLs, while other ids use "blogs_<id>" names.
 * initManager must run first, since every path and preference lookup needs the context.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

class AnnouncementManager implements LfyMaster.LfyAnnouncementManager {
	private static AnnouncementManager sInstance = new AnnouncementManager();

	private Context mContext;
	/**
	 * Stays true until the check chain finishes, so a checkUpdate call made during a running check
	 * returns at once.
	 */
	private boolean mCheckingUpdate = false;
	/**
	 * In-progress flag per blog id; a second download for the same id fails fast instead of
	 * writing the same temp file twice.
	 */
	private SparseArrayCompat<Boolean> mDownloadStatus = new SparseArrayCompat<>();
	/**
	 * Serialized so accept calls from different threads are delivered one at a time.
	 */
	private Relay<LfyMaster.LfyAnnouncementManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyAnnouncementManager>create().toSerialized();

	static AnnouncementManager getInstance() {
		return sInstance;
	}

	private AnnouncementManager() {
		// empty
	}

	void initManager(Application context) {
		// Only the first context is kept; later calls are ignored.
		if (mContext == null) {
			mContext = context;
		}
	}

	@Override
	public File getAnnouncementFile(int blogId) {
		final File blogRoot;
		if (blogId == 0) {
			blogRoot = new File(mContext.getExternalFilesDir(null), "blog");
		} else {
			blogRoot = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
		}
		// With locale "de" this tries blog/de.html and falls back to blog/index.html, which is
		// returned even if it does not exist.
		String localeStr = LfyMaster.getInstance().getDefaultLocale();
		File file = new File(blogRoot, localeStr + ".html");
		if (!file.isFile()) {
			file = new File(blogRoot, "index.html");
		}
		return file;
	}

	@Override
	public boolean isInitialized(int blogId) {
		final File blogRoot;
		if (blogId == 0) {
			blogRoot = new File(mContext.getExternalFilesDir(null), "blog");
		} else {
			blogRoot = new File(mContext.getExternalFilesDir(null), "blogs_" + blogId);
		}
		return blogRoot.exists() && blogRoot.isDirectory();
	}

	private int getRevision(int blogId) {
		String key;
		if (blogId == 0) {
			key = "blog_revision";
		} else {
			key = "blog_revision_" + blogId;
		}
		// -1 means never downloaded, so any server revision of 0 or more triggers a download.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, -1);
	}

	@Override
	public void checkUpdate() {
		if (mCheckingUpdate) {
			return;
		}
		mCheckingUpdate = true;
		List<MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
		Set<Integer> ids = new HashSet<>();
		// The default blog is also checked when there are no menus at all.
		if (LfyMaster.getInstance().useDefaultAnnouncement() || menuItems == null) {
			ids.add(0);
		}
		if (menuItems != null) {
			for (MenuItem menuItem : menuItems) {
				if (menuItem.getMenuType() == MenuItemType.BLOG) {
					ids.add(menuItem.getBlogId());
				}
			}
		}
		//noinspection Convert2MethodRef
		Observable.fromIterable(ids)
			.flatMapSingle(id -> getRevisionFromServer(id))
			.flatMapCompletable(pair -> {
				int localRev = getRevision(pair.first);
				int serverRev = pair.second;
				// A failed revision fetch yields -1, which never exceeds a stored -1 or higher, so
				// nothing downloads; local 3 and server 5 would download.
				if (serverRev > localRev) {
					return downloadAnnouncement(pair.first, serverRev)
						.doOnError(Throwable::printStackTrace).onErrorComplete();
				}
				return Completable.complete();
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally(() -> mCheckingUpdate = false)
			.doOnComplete(() -> mUpdateRelay.accept(this))
			.doOnError(Throwable::printStackTrace)
			.onErrorComplete()
			.subscribe();
	}

	@Override
	public Observable<LfyMaster.LfyAnnouncementManager> observeUpdates() {
		return mUpdateRelay;
	}

	private Single<Pair<Integer, Integer>> getRevisionFromServer(int blogId) {
		String url;
		if (blogId == 0) {
			url = "/blogs/blog_revision/" + LfyMaster.getInstance().getAppId() + "/?";
		} else {
			url = "/blogs/get_blog_revision_new/" + blogId + "?";
		}
		return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
			.map(r -> Pair.create(blogId, Integer.parseInt(r.body().string())))
			.onErrorReturnItem(Pair.create(blogId, -1));
	}

	private Completable downloadAnnouncement(int blogId, final int revision) {
		if (mDownloadStatus.get(blogId, false)) {
			return Completable.error(new Exception("Downloading announcement is already in progress"));
		}
		mDownloadStatus.put(blogId, true);
		LfyMaster lfyMaster = LfyMaster.getInstance();

		String url;
		if (blogId == 0) {
			url = String.format("/blogs/get_blog_archive/%s/?", lfyMaster.getAppId());
		} else {
			url = String.format("/blogs/get_blog_archive_new/%s?", blogId);
		}
		String fileName;
		if (blogId == 0) {
			fileName = "blog.zip";
		} else {
			fileName = "blogs_" + blogId + ".zip";
		}
		final File tmp = new File(mContext.getExternalCacheDir(), fileName);

		return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
			.observeOn(Schedulers.io())
			.doOnSuccess(response -> {
				FileUtils.copyInputStreamToFile(response.body().byteStream(), tmp);
				boolean res = com.cynovik.sdk.core.util.FileUtils
					.unzipArchive(tmp, mContext.getExternalFilesDir(null)) != null;
				// The revision is saved only when extraction returns non-null, so a failed unzip
				// is retried on the next check.
				if (res) {
					String key;
					if (blogId == 0) {
						key = "blog_revision";
					} else {
						key = "blog_revision_" + blogId;
					}
					PreferenceManager.getDefaultSharedPreferences(mContext).edit()
						.putInt(key, revision).apply();
				}
			})
			.toCompletable()
			.doFinally(() -> {
				// Runs on success, error or disposal, so the temp zip is always removed and the id
				// can download again.
				FileUtils.deleteQuietly(tmp);
				mDownloadStatus.put(blogId, false);
			});
	}
}
