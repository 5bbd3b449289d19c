/*
 * Sets up process-wide state when the app starts. It installs a global RxJava error handler,
 * starts crash reporting and the SDK singleton, and builds one OkHttp client that the SDK and the
 * Fresco image pipeline share. It also starts the content managers and creates a notification
 * channel. Static fields hold device and display values that are read once in onCreate, so other
 * code can use them without a Context. The app id lives in default shared preferences, and
 * switchApp changes it and clears per-app progress. attachBaseContext wraps the base context with
 * the locale manager before onCreate runs, so the static localeManager already exists when
 * activities use it in their own attachBaseContext.
 */
package com.cynovik.guide;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.facebook.common.logging.FLogDefaultLoggingDelegate;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.AccountUtil;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.LocaleManager;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.manager.PersistedRequestsManager;
import com.cynovik.guide.payment.PaymentInitializer;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.DeviceUtil;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import io.branch.referral.Branch;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

public class GuideApp extends MultiDexApplication {

    public static final String COMMON_CHANNEL_ID = "COMMON";
    /**
     * The shared client built in onCreate. It stays null until then, and getOkHttpClient hands it
     * out.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Set to this application at the start of onCreate. getAppId, setAppId and switchApp read
     * preferences through it, so they must not run before onCreate.
     */
    public static Application sContext;
    public static int sThumbImageWidth;
    public static boolean sIsTablet;
    public static int sNotificationIcon;
    public static boolean sIsDarkNavBar;

    public static String sDeviceId;
    public static String sDeviceType;
    public static String sDeviceOS;
    public static String sVersionName;
    public static String sBranchOpenGuideId;
    public static String sBranchInvitation;

    /**
     * Falls back to "thingvellir" when no "app_id" has been stored yet.
     */
    public static String getAppId(){
        return PreferenceManager.getDefaultSharedPreferences(sContext).getString("app_id", "thingvellir");
    }

    public static void setAppId(String appId) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a getAppId call right after this returns the new id.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        editor.putString("app_id", appId);
        editor.apply();
    }

    public static void switchApp(String appId) {
        // StringUtils.equals is null-safe. Switching to the id already stored does nothing, so the
        // current progress and game settings are kept.
        if (StringUtils.equals(appId, getAppId())) {
            return;
        }

        // The new id is stored first. Then SDK state, floor-plan progress and all game settings
        // are cleared.
        setAppId(appId);
        LfyMaster.getInstance().reset();
        FloorPlanFrag.clearProgress(sContext);
        Settings.getInstance().clearAllGameSettings(sContext);
    }

    /**
     * Gives the device a new identity. DeviceUtil is reset, the new id is read back into sDeviceId
     * and the SDK refreshes its copy. Progress and game settings are cleared as in switchApp, but
     * the app id is kept.
     */
    public static void reset(Context context) {
        DeviceUtil.getInstance().reset(context);
        sDeviceId = DeviceUtil.getInstance().id(context);
        LfyMaster.getInstance().refreshDeviceId(context);
        FloorPlanFrag.clearProgress(context);
        Settings.getInstance().clearAllGameSettings(context);
    }

    public static boolean isLauschtour() {
        return StringUtils.contains("thingvellir", "lauschtour") || StringUtils.equalsIgnoreCase("thingvellir", "quiztouren")
                || StringUtils.equalsIgnoreCase("thingvellir", "amr");
    }

    public static boolean isBotox(){
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else, so static helpers that read sContext, such as getAppId
        // used in SDK init below, work for the rest of onCreate.
        sContext = this;

        // Receives errors that RxJava could not deliver to any subscriber. An
        // UndeliverableException caused by an IOException or an InterruptedException is dropped.
        // Everything else is thrown again from the handler, so it is not silently lost.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if ((throwable instanceof UndeliverableException) && (throwable.getCause() instanceof IOException)) {
                    // ignore undelivered network errors
                    return;
                }
                if ((throwable instanceof UndeliverableException) && (throwable.getCause() instanceof InterruptedException)) {
                    // ignore interrupted blocking code
                    return;
                }
                // Exceptions are rethrown as they are. Errors and other Throwables are wrapped,
                // because accept only declares Exception.
                if (throwable instanceof Exception) {
                    throw (Exception) throwable;
                }

                throw new Exception(throwable);
            }
        });

        FLogDefaultLoggingDelegate.getInstance().setApplicationTag("CynovikGuide");

        FirebaseApp.initializeApp(this);
        // The same Crashlytics instance records the device-id fallback below and the exceptions
        // reported by the SDK error handler.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        BaseBeaconManager.init(this);
        Branch.getAutoInstance(this);

        // versionName
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName,
                    16384);
            // The version name is URL-encoded. For example, "2.1 beta" becomes "2.1+beta". If the
            // package info can't be found, "1.0" is used instead.
            sVersionName = URLEncoder.encode(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sVersionName = "1.0";
        }

        // deviceId
        if (sDeviceId == null) {
            // Only a RuntimeException whose cause is a FileNotFoundException is handled. Any other
            // RuntimeException is rethrown and stops app start.
            try {
                sDeviceId = DeviceUtil.getInstance().id(this);
            } catch (RuntimeException e) {
                if (e.getCause() instanceof FileNotFoundException) {
                    // the stored id can't be read or written; fall back to a random id
                    FirebaseCrashlytics.getInstance().recordException(e);

                    sDeviceId = UUID.randomUUID().toString();
                    DeviceUtil.getInstance().setId(sDeviceId);
                } else {
                    throw e;
                }
            }
        }

        // deviceType
        sDeviceType = DeviceUtil.getInstance().type();

        // URL-encoded the same way as the version name.
        sDeviceOS = URLEncoder.encode(Build.VERSION.RELEASE);

        sThumbImageWidth = getResources().getDimensionPixelSize(R.dimen.thumb_image_width);

        sIsTablet = getResources().getBoolean(R.bool.is_tablet);

        // Looks up the drawable by name in the named package at run time. getIdentifier returns 0
        // when no such resource exists.
        sNotificationIcon = getResources().getIdentifier("ic_notification_stat", "drawable",
                "com.cynovik.guide.thingvellir");

        sIsDarkNavBar = getResources().getBoolean(R.bool.dark_nav_bar);

        // parse custom config from config file.
        ConfigActivity.loadData(this);

        Settings.getInstance().initManager(this);

        // The SDK starts with whatever app id is stored in preferences at this moment.
        LfyMaster.getInstance().initWithAppKey(this, getAppId());

        LfyMaster.getInstance().getPaymentManager().setDebugMode(false);

        // the content server: the system property "guide.server_path" points the app at another one
        LfyMaster.getInstance().setServerPath(System.getProperty("guide.server_path", BuildConfig.SERVER_PATH));
        LfyMaster.getInstance().setUserId(AccountUtil.getAccountId(this));

        // These SDK behaviours come from build-time flags, so they are fixed for each build.
        LfyMaster.getInstance().setAutoPopupIndoorDetail(BuildConfig.AUTO_SHOW_DETAIL);
        LfyMaster.getInstance().setDefaultAutoPopupWaypoint(BuildConfig.AUTO_POPUP_WAYPOINT_GALLERY);
        LfyMaster.getInstance().setUseDefaultAnnouncement(BuildConfig.USE_DEFAULT_ANNOUNCEMENT);
        LfyMaster.getInstance().setUseBeaconProximity(BuildConfig.USE_BEACON_PROXIMITY);

        // the app default locale
        LfyMaster.getInstance().setDefaultLocale(LocaleManager.getLanguage(this));

        // Every SDK error is logged. Only errors that carry a throwable are also sent to
        // Crashlytics; message-only errors are just logged.
        LfyMaster.getInstance().setErrorHandler(new LfyMaster.LfyErrorHandler() {
            @Override
            public void onError(String msg, Throwable throwable) {
                if (throwable != null) {
                    Log.e("LfyMaster", "error handle: " + msg, throwable);
                } else {
                    Log.e("LfyMaster", "error handle: " + msg);
                }
                if (throwable != null) {
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                }
            }
        });

        // One client serves both the SDK and Fresco, with 60-second read and connect timeouts. The
        // User-Agent interceptor is added as a network interceptor, so it runs on each request
        // that actually goes over the wire, redirects included.
        final OkHttpClient client =
                LfyMaster.getInstance().createOkHttpClientBuilder()
                        .addInterceptor(
                                new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                        .addNetworkInterceptor(new UserAgentInterceptor
                                ("locatifyguide/fresco"))
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build();
        // Kept so getOkHttpClient can return the same client that was given to the SDK.
        mOkHttpClient = client;
        LfyMaster.getInstance().setHttpClient(client);

        ImagePipelineConfig imagePipelineConfig = OkHttpImagePipelineConfigFactory.
                newBuilder(this, client).build();
        // Fresco has to be initialized before any Drawee view is inflated. Doing it in
        // Application.onCreate puts it ahead of every activity.
        Fresco.initialize(this, imagePipelineConfig);

        // Called only so the singleton is created at start; the returned instance isn't kept.
        PersistedRequestsManager.getInstance();

        BlogManager.getInstance().initManager();
        CatalogManager.getInstance().initManager();
        MarkerManager.getInstance().initManager();

        PaymentInitializer.init();

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_location_service);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Calling this on every start is allowed. If the channel already exists, it keeps the
            // importance it has.
            NotificationChannel channel = new NotificationChannel(COMMON_CHANNEL_ID, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Created in attachBaseContext, which runs before onCreate, and stays null until then.
     */
    public static LocaleManager localeManager;

    public static GuideApp getApp(Context context) {
        // The cast throws ClassCastException if the application object isn't a GuideApp.
        return (GuideApp) context.getApplicationContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The manager is created first, and then the locale-wrapped context, not the raw one,
        // becomes the base of the application.
        localeManager = new LocaleManager(base);
        super.attachBaseContext(localeManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the stored locale again after a configuration change, so a system change doesn't
        // leave the application resources in a different locale.
        localeManager.setLocale(this);
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Forces a fixed User-Agent onto every request that passes through it.
     */
    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // The header is removed before it is added, so exactly one User-Agent is sent;
            // addHeader alone would add a second value.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }
}
