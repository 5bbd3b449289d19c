/*
 * Holds the SDK's process-wide configuration and is the single entry point through which the app
 * reaches every manager. initWithAppKey must be called first with a context. It records the app
 * id, captures package, version, device and storage details, and sets up the catalog,
 * announcement, marker, download, game and payment managers, which the guarded getters then hand
 * out. Until that call, most getters go through checkAppKey and throw
 * MasterNotInitializedException, while flags, locale, server path, HTTP client and error handler
 * can be set at any time. The nested interfaces and DownloadEvent classes define the contracts and
 * event types those managers expose through RxJava streams.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.core.util.Pair;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.DeviceUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public final class LfyMaster {
	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance always
	 * returns this one object.
	 */
	private static final LfyMaster ourInstance = new LfyMaster();
	private String                  mAppId;
	private String                  mPackageName;
	private String                  mVersionName;
	private String                  mDeviceId;
	private String                  mDeviceType;
	private String                  mDeviceOS;
	private File                    mExternalFilesDir;
	private String                  mUserId;
	private OkHttpClient            mHttpClient;
	private float                   mDensity;
	private LfyCatalogManager       mCatalogManager;
	private LfyDownloadManager      mDownloadManager;
	private DownloadTaskManager     mDownloadTaskManager;
	private LfyAnnouncementManager  mAnnouncementManager;
	private LfyMarkerManager        mMarkerManager;
	private LfyGameManager          mGameManager;
	private LfyErrorHandler         mErrorHandler;
	private LfyPaymentManager       mPaymentManager;
	/**
	 * Default base address returned by getServerPath; setServerPath replaces it with no
	 * validation.
	 */
	private String                  mServerPath = "https://cms.example";
	/**
	 * Read once when the class loads, e.g. "en", so a later change of device language is not
	 * picked up unless setDefaultLocale is called.
	 */
	private String                  mLocaleCode = Locale.getDefault().getLanguage().toLowerCase();
	private boolean                 mAutoPopupIndoorDetail = false;
	private boolean                 mDefaultAutoPopupWaypoint = true;
	private boolean                 mUseDefaultAnnouncement = true;
	private boolean                 mUseBeaconProximity = false;

	public static LfyMaster getInstance() {
		return ourInstance;
	}

	private LfyMaster() {
	}

	/**
	 * Synchronized, so two first calls cannot both initialise. A repeat call with the same id
	 * returns without touching any state, even if the context differs; a different id throws
	 * MasterAlreadyInitializedException.
	 */
	public synchronized void initWithAppKey(Context pContext, String pAppId) {
		if (mAppId != null && !StringUtils.equals(mAppId, pAppId)) {
			throw new MasterAlreadyInitializedException("App id already set for master");
		}

		if (mAppId != null) {
			return;
		}

		// The id is set before the rest of initialisation, so if a later step throws, a repeat
		// call with the same id returns at once and does not retry.
		mAppId = pAppId;

		mPackageName = pContext.getApplicationInfo().packageName;
		DisplayMetrics metrics = pContext.getResources().getDisplayMetrics();
		mDensity = metrics.density;
		try {
			// The version name is URL-encoded as UTF-8, so "2.1 beta" is stored as "2.1+beta". If
			// the package lookup or the encoding fails, "1.0" is used.
			mVersionName = URLEncoder.encode(pContext.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_CONFIGURATIONS).versionName, "UTF-8");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mVersionName = "1.0";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mVersionName = "1.0";
		}
		mDeviceId = DeviceUtil.getInstance().id(pContext);
		mDeviceType = DeviceUtil.getInstance().type();
		try {
			// The OS release is encoded the same way as the version name; "android-unknown" is
			// used only if UTF-8 encoding fails.
			mDeviceOS = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mDeviceOS = "android-unknown";
		}

		// getExternalFilesDir(null) gives a path like .../Android/data/<package>/files, and its
		// parent is the package directory. When external storage is unavailable the call returns
		// null, so the same package directory is built by hand instead.
		if (pContext.getExternalFilesDir(null) != null) {
			mExternalFilesDir = pContext.getExternalFilesDir(null).getParentFile();
		} else {
			mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
		}

		{
			CatalogManager cm = CatalogManager.getInstance();
			// The cast to Application holds only when the context's application context is an
			// Application instance; otherwise this line throws ClassCastException.
			cm.initManager((Application) pContext.getApplicationContext());
			mCatalogManager = cm;
		}

		{
			AnnouncementManager am = AnnouncementManager.getInstance();
			am.initManager((Application) pContext.getApplicationContext());
			mAnnouncementManager = am;
		}

		{
			MarkerManager mm = MarkerManager.getInstance();
			mm.initManager((Application) pContext.getApplicationContext());
			mMarkerManager = mm;
		}

		// This manager receives the caller's context as given, while the managers around it
		// receive the application context.
		mDownloadTaskManager = new DownloadTaskManager(pContext);
		{
			DownloadManager dm = DownloadManager.getInstance();
			dm.initManager((Context) pContext.getApplicationContext());
			mDownloadManager = dm;
		}

		{
			GameManager gm = GameManager.getInstance();
			gm.initManager((Context) pContext.getApplicationContext());
			mGameManager = gm;
		}

		mPaymentManager = new PaymentManager((Context) pContext.getApplicationContext());
	}

	public String getAppId() {
		return mAppId;
	}

	/**
	 * On API 22 and lower it tries to install a socket factory and hostname verifier that both
	 * defer to the platform defaults. On newer APIs, or if that setup throws, it returns a plain
	 * builder. Setup failures are passed to the error handler only if one was set beforehand.
	 */
	public OkHttpClient.Builder createOkHttpClientBuilder() {
		OkHttpClient.Builder builder = null;
		// On API 22 and lower, a custom SSL socket factory is configured
		if (Build.VERSION.SDK_INT <= 22) {
			// The single trust manager looks up the platform default through platformTrustManager
			// on every call and forwards the check to it. getAcceptedIssuers returns an empty
			// array if that lookup fails.
			final TrustManager[] trustManagers = new TrustManager[] {
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(
								X509Certificate[] chain,
								String authType
						) throws CertificateException {
							platformTrustManager().checkClientTrusted(chain, authType);
						}

						@Override
						public void checkServerTrusted(
								X509Certificate[] chain,
								String authType
						) throws CertificateException {
							platformTrustManager().checkServerTrusted(chain, authType);
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							try {
								return platformTrustManager().getAcceptedIssuers();
							} catch (CertificateException e) {
								return new X509Certificate[]{};
							}
						}
					}
			};

			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustManagers, new SecureRandom());
				SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
				// OkHttp takes the socket factory together with the trust manager it was built
				// from. The hostname check is handed to HttpsURLConnection's default verifier.
				builder = new OkHttpClient.Builder()
						.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
						.hostnameVerifier(
								new HostnameVerifier() {
									@Override
									public boolean verify(String hostname, SSLSession session) {
										return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
									}
								}
						);
			} catch (Throwable e) {
				e.printStackTrace();
				if (mErrorHandler != null) {
					mErrorHandler.onError("create ok http client failed", e);
				}
			}
		}
		if (builder == null) {
			builder = new OkHttpClient.Builder();
		}
		return builder;
	}

	/**
	 * Initialising the factory with a null KeyStore selects the system's default CA store, and the
	 * first manager is taken as the X509 one. Lookup failures are wrapped in CertificateException
	 * so they surface as a failed trust check.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * The client is built lazily on first use and then reused. setHttpClient replaces it, and
	 * passing null there causes a rebuild on the next call.
	 */
	public OkHttpClient getOkHttpClient() {
		if (mHttpClient == null) {
			mHttpClient =
					createOkHttpClientBuilder()
							.build();
		}
		return mHttpClient;
	}

	public float getDensity() {
		return mDensity;
	}

	/**
	 * Rounds the screen density up and caps it at 4: 2.625 gives 3, 3.5 gives 4, 4.0 gives 4.
	 * Before initialisation the density is 0, so this returns 0.
	 */
	public int getPinDensity() {
		return Math.min(4, (int) Math.ceil(getDensity()));
	}

	public String getServerPath() {
		checkAppKey();
		return mServerPath;
	}

	public String getPackageName() {
		checkAppKey();
		return mPackageName;
	}

	public String getVersionName() {
		checkAppKey();
		return mVersionName;
	}

	public String getDeviceId() {
		checkAppKey();
		return mDeviceId;
	}

	/**
	 * This is not guarded by checkAppKey. getUserId follows the new value whenever no user id has
	 * been set.
	 */
	public void refreshDeviceId(Context context) {
		mDeviceId = DeviceUtil.getInstance().id(context);
	}

	public String getDeviceType() {
		checkAppKey();
		return mDeviceType;
	}

	public String getDeviceOS() {
		checkAppKey();
		return mDeviceOS;
	}

	public File getExternalFilesDir() {
		checkAppKey();
		return mExternalFilesDir;
	}

	/**
	 * Usable before initialisation: it fills mPackageName and caches the directory using the same
	 * rule as initWithAppKey. The no-argument overload still throws until initWithAppKey has run.
	 */
	public File getExternalFilesDir(Context context) {
		if (mExternalFilesDir == null) {
			mPackageName = context.getApplicationInfo().packageName;
			if (context.getExternalFilesDir(null) != null) {
				mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
			} else {
				mExternalFilesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + mPackageName);
			}
		}

		return mExternalFilesDir;
	}

	/**
	 * Deletes the whole package-level external directory, including its files subdirectory, not
	 * just SDK data. It throws MasterNotInitializedException before initialisation, and I/O
	 * failures are only printed.
	 */
	public void reset() {
		try {
			FileUtils.deleteDirectory(getExternalFilesDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the device id when no user id has been set, and setUserId(null) returns to
	 * that fallback. Before initialisation both are null.
	 */
	public String getUserId() {
		return mUserId == null ? mDeviceId : mUserId;
	}

	public void setServerPath(String serverPath) {
		mServerPath = serverPath;
	}

	public void setHttpClient(OkHttpClient httpClient) {
		mHttpClient = httpClient;
	}

	/**
	 * Requires initialisation, unlike the other setters in this class.
	 */
	public void setUserId(String userId) {
		checkAppKey();
		mUserId = userId;
	}

	public void setDefaultLocale(String locale) {
		mLocaleCode = locale;
	}

	public String getDefaultLocale() {
		return mLocaleCode;
	}

	public void setAutoPopupIndoorDetail(boolean autoPopup) {
		mAutoPopupIndoorDetail = autoPopup;
	}

	public boolean autoPopupIndoorDetail() {
		return mAutoPopupIndoorDetail;
	}

	public void setDefaultAutoPopupWaypoint(boolean autoPopupWaypoint) {
		this.mDefaultAutoPopupWaypoint = autoPopupWaypoint;
	}

	public boolean defaultAutoPopupWaypoint() {
		return mDefaultAutoPopupWaypoint;
	}

	public void setUseDefaultAnnouncement(boolean defaultAnnouncement) {
		this.mUseDefaultAnnouncement = defaultAnnouncement;
	}

	public boolean useDefaultAnnouncement() {
		return mUseDefaultAnnouncement;
	}

	public boolean useBeaconProximity() {
		return mUseBeaconProximity;
	}

	public void setUseBeaconProximity(boolean useBeaconProximity) {
		mUseBeaconProximity = useBeaconProximity;
	}

	public LfyCatalogManager getCatalogManager() {
		checkAppKey();
		return mCatalogManager;
	}

	public LfyAnnouncementManager getAnnouncementManager() {
		checkAppKey();
		return mAnnouncementManager;
	}

	public LfyMarkerManager getMarkerManager() {
		checkAppKey();
		return mMarkerManager;
	}

	public LfyGameManager getGameManager() {
		checkAppKey();
		return mGameManager;
	}

	public LfyDownloadManager getDownloadManager() {
		checkAppKey();
		return mDownloadManager;
	}

	/**
	 * Package-private and unguarded, so it returns null before initialisation instead of throwing.
	 */
	DownloadTaskManager getDownloadTaskManager() {
		return mDownloadTaskManager;
	}

	public LfyPaymentManager getPaymentManager() {
		checkAppKey();
		return mPaymentManager;
	}

	/**
	 * isEmpty treats both a null and an empty app id as not initialised.
	 */
	private void checkAppKey() {
		if (StringUtils.isEmpty(mAppId)) {
			throw new MasterNotInitializedException("Please set app id first");
		}
	}

	/**
	 * Thrown by every guarded getter and by setUserId until initWithAppKey has set an id.
	 */
	public static class MasterNotInitializedException extends RuntimeException {
		private static final long serialVersionUID = 2801577918523349290L;
		public MasterNotInitializedException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown only by initWithAppKey when it is called again with an id different from the stored
	 * one.
	 */
	public static class MasterAlreadyInitializedException extends RuntimeException {
		private static final long serialVersionUID = -7016582111518933275L;
		public MasterAlreadyInitializedException(String message) {
			super(message);
		}
	}

	/**
	 * Receives failures that are reported instead of thrown, such as HTTP client setup errors.
	 */
	public interface LfyErrorHandler {
		void onError(String description, Throwable error);
	}

	public void setErrorHandler(LfyErrorHandler errorHandler) {
		mErrorHandler = errorHandler;
	}

	public LfyErrorHandler getErrorHandler() {
		return mErrorHandler;
	}

	/**
	 * Catalog contract. Changes arrive through observeUpdates, and download progress of the
	 * catalog update is published as a pair of longs.
	 */
	public interface LfyCatalogManager {
		List<LfyCatalogItem.Category> getCategories();
		LfyCatalogItem.Category getCategory(int index);
		List<LfyCatalogItem> getCatalogItems();
		void setAutoDownload(boolean autoDownload);
		void checkUpdate();
		int indexOfGuide(LfyCatalogItem item);
		LfyCatalogItem getGuideAt(int position);
		LfyCatalogItem findGuideByStoreId(String productId);
		LfyCatalogItem findGuideById(String itemId);
		boolean isInitialized();
		List<MenuItem> getMenus();
		List<Pair<String, String>> getAppLanguages();
		Observable<LfyCatalogManager> observeUpdates();
		Observable<Pair<Long, Long>> observerUpdateProgress();
		Single<? extends RedeemResult> redeemCode(String code);
		Single<List<LfyCatalogItem>> getUserTours(String storeToken);
	}

	/**
	 * Base of all download events; uid identifies which download an event belongs to, so
	 * subscribers can filter a shared stream by it.
	 */
	public abstract static class DownloadEvent {
		public final String uid;

		DownloadEvent(String uid) {
			this.uid = uid;
		}
	}

	/**
	 * Carries a size and a local path for a download identified by uid.
	 */
	public static class DownloadEventBaseInfo extends DownloadEvent {
		public final int fileSize;
		public final String filePath;

		DownloadEventBaseInfo(String pUid, int pFileSize, String pFilePath) {
			super(pUid);
			fileSize = pFileSize;
			filePath = pFilePath;
		}
	}
	/**
	 * Emitted with the file size when a download starts.
	 */
	public static class DownloadEventStart extends DownloadEvent {
		public final int fileSize;

		DownloadEventStart(String pUid, int fileSize) {
			super(pUid);
			this.fileSize = fileSize;
		}
	}
	public static class DownloadEventPause extends DownloadEvent {
		DownloadEventPause(String pUid) {
			super(pUid);
		}
	}
	public static class DownloadEventProgress extends DownloadEvent {
		public final float progress;

		/**
		 * Stores its second argument, named bytes, directly as progress without conversion.
		 */
		DownloadEventProgress(String pUid, float bytes) {
			super(pUid);
			progress = bytes;
		}
	}
	/**
	 * Carries the local path of the finished file.
	 */
	public static class DownloadEventFinish extends DownloadEvent {
		public final String filePath;

		DownloadEventFinish(String pUid, String pFilePath) {
			super(pUid);
			filePath = pFilePath;
		}
	}
	/**
	 * errorCode holds the negative constants below or another value chosen by the emitter. The
	 * two-argument constructor leaves error null, so handlers must allow for that.
	 */
	public static class DownloadEventError extends DownloadEvent {
		public static final int ERROR_CODE_UNKNOWN = -1;
		public static final int ERROR_CODE_UNZIP = -2;
		public final int errorCode;
		public final Throwable error;

		DownloadEventError(String pUid, int pErrorCode) {
			this(pUid, pErrorCode, null);
		}

		DownloadEventError(String pUid, int pErrorCode, Throwable pError) {
			super(pUid);
			errorCode = pErrorCode;
			error = pError;
		}
	}

	public static class DownloadEventRemoved extends DownloadEvent {
		DownloadEventRemoved(String pUid) {
			super(pUid);
		}
	}

	/**
	 * Emitted while a downloaded archive is being unpacked; an unpack failure uses
	 * ERROR_CODE_UNZIP.
	 */
	public static class DownloadEventUnzipping extends DownloadEvent {
		DownloadEventUnzipping(String uid) {
			super(uid);
		}
	}

	/**
	 * No field of this class holds a LocationManager; the interface only fixes the lifecycle calls
	 * and beacon and floor inputs that an implementation takes.
	 */
	public interface LocationManager {
		void destroy();
		void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons);
		void setFloor(BeaconCollection floor);
		void start();
		void stop();
	}

	/**
	 * Download contract keyed by catalog item and locale resource: the same item in two locales is
	 * tracked separately. Progress comes back as streams of DownloadEvent subclasses.
	 */
	public interface LfyDownloadManager {
		Observable<? extends DownloadEvent> observeItemDownload(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale);
		Observable<LfyDownloadManager> observeCacheStatus();
		Observable<? extends DownloadEvent> downloadItem(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale, String pIp, String pTarget);
		Observable<? extends DownloadEvent> downloadAudio(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource localeResource);
		Observable<? extends DownloadEvent> observeAudioDownload(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource localeResource);
		boolean isItemUpgradeAvailable(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale);
		boolean isDownloadingItem(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale);
		boolean isDownloadedItem(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale);
		boolean isDownloadedItem(LfyCatalogItem pItem);
		boolean isDownloadedAudio(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource locale);
		int getItemDownloadProgress(LfyCatalogItem pItem, LfyCatalogItem.LocaleResource pLocale);
		boolean hasCachedAnyGuide();
		long getAllCachedGuideSize();
		boolean stopItemDownload(LfyCatalogItem pCatItem, LfyCatalogItem.LocaleResource pLocale);
		boolean isDownloadingAudio(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource locale);
		boolean stopAudioDownload(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource locale);
		long getCachedGuideSize(LfyCatalogItem guide);
		void removeCacheForGuide(LfyCatalogItem guide);
		void removeAllCachedGuides();
		DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);
	}

	/**
	 * Marker contract; listeners subscribe to observeUpdates to see refreshed markers after
	 * checkUpdate.
	 */
	public interface LfyMarkerManager {
		List<MapMarker> getMapMarkers();
		void checkUpdate();
		Observable<LfyMarkerManager> observeUpdates();
		boolean isInitialized();
		boolean isDownloading();
	}

	/**
	 * Game contract: server calls return Single or Maybe, and the URL builders return strings
	 * synchronously.
	 */
	public interface LfyGameManager {
		Single<String> createGameInstance(LfyCatalogItem pCatalogItem, String pTeamName, String pLanguageCode);
		Single<Boolean> startGameInstance(int gameInstanceId);
		Single<String> loginOrRegister(String pEmail, String pPassword);
		Single<? extends JoinGameResult> joinGame(int pGameId, String pTeamId, String pEmail, String pCode,
		                                          String pTeamPassword, boolean pIsCaptain, int pRole, String languageCode);
		Observable<HumanGuidePosition[]> observeHumanGuidePosition(int pGameId);
		Single<Boolean> sendTreasureFound(long pGameId, boolean pLegal, int pRole, String pTeamId,
		                                  String pTeamName, int pTreasureId, Coordinate pCoordinate,
		                                  String pComment, int pPoints, String pLanguageCode);
		Single<Boolean> sendHumanGuidePosition(int pGameId, String pLocale, Location pLocation,
		                                       String pEmail, String pTeamPassword);
		Single<Boolean> sendTourFinished(String pGameId, String pTeamId);
		Single<Boolean> sendTeamFinished(long pGameId, String pTeamId, int pRole);
		Single<Boolean> sendChallengeResult(int pGameId, String pTeamId, String pGuideId,
		                                    int pTaskId, Coordinate pLocation, String pType,
		                                    boolean pCorrect, File file, File dataFile, int pPoints,
		                                    String pVersion, int roleId, int durationSeconds);
		Single<String> getApp(String pGameId);
		Maybe<PListDict> getTeamsInfo(int pInstanceId, String pTeamId);
		Single<PListDict> getJoinedTeams(int pGameId);
		LoginResult parseGameLoginResultUrl(String pUrl);
		Single<Boolean> stopGameInstance(String pGameInstanceId, int pRoleId);
		Single<Boolean> deleteGameUser(String pTeamId);
		Maybe<PListDict> sendPositionUpdate(int gameId, String teamId, String pLastSeenId, int pFloorId, Coordinate pCoordinate, long deviceTime);
		Single<Boolean> useElixirInvisible(String gameId, int roleId);
		String getGameLoginUrl(String gameId, String locale, String flavor);
		String getChatPageUrl(String gameId, String locale, String flavor);
		long getCurrentServerTimeMillis();
		String getScoreboardUrl(String gameId, String locale, String flavor);
		String getScoreboardShareUrl(String gameId, String locale, String flavor);
	}

	/**
	 * Announcement contract; whether an announcement is initialised is checked per announcement
	 * id.
	 */
	public interface LfyAnnouncementManager {
		void checkUpdate();
		Observable<LfyAnnouncementManager> observeUpdates();
		boolean isInitialized(int announcementId);
		File getAnnouncementFile(int mAnnouncementId);
	}

	/**
	 * Payment contract. A provider and store name are set first, and onActivityResult takes the
	 * result that comes back to the activity started by pay.
	 */
	public interface LfyPaymentManager {
		void setDebugMode(boolean debugMode);
		void setPaymentProvider(IPaymentProvider provider, String storeName);
		String getStoreName();
		String getPriceDisplay(LfyCatalogItem item);
		boolean isGuideBought(LfyCatalogItem item);
		void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate processPaymentResult);
		void onActivityResult(int requestCode, int resultCode, Intent data);
		String getReceiptForProduct(LfyCatalogItem item);
		void setCouponId(String couponId);
	}

}
