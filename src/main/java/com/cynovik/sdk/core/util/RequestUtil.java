/*
 * Static helpers that run HTTP GET requests through LfyMaster's shared OkHttp client as RxJava
 * Singles and turn the body into a string, plist, plist dictionary or JSON object. makeCall wraps
 * a SimpleHttpGetCall in Single.fromCallable and subscribes on the given scheduler (the io
 * scheduler by default), so the blocking execute runs there; each getX method chains a map onto
 * it. Relative paths are resolved against the server path and get the device and app query
 * parameters, while absolute URLs are sent unchanged. Retry and repeat helpers wrap any Single,
 * and the two transformer classes map a Response with one of the body functions.
 */
package com.cynovik.sdk.core.util;

import android.os.Build;
import android.util.Log;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

public class RequestUtil {
    /**
     * Sent as the version parameter by both appendBaseParam overloads.
     */
    public static final int API_VERSION = 8;

    private static final String TAG = RequestUtil.class.getSimpleName();
    private static final Scheduler sDefaultScheduler = Schedulers.io();

    /**
     * Body mappers for the transformer classes; each reads the body once, and sIntegerTransformer
     * throws NumberFormatException when the text is not a plain integer.
     */
    public static final Function<ResponseBody, String> sStringTransformer = body -> body.string();
    public static final Function<ResponseBody, Integer> sIntegerTransformer = body -> Integer.valueOf(body.string());
    public static final Function<ResponseBody, PList> sPListTransformer = body -> PListUtils.getPListFromInputStream(body.byteStream());
    public static final Function<ResponseBody, PListObject> sPListObjectTransformer = body -> PListUtils.getPListFromInputStream(body.byteStream()).getRootElement();
    public static final Function<ResponseBody, JSONObject> sJSONObjectTransformer = body -> new JSONObject(body.string());

    public static Single<Response> makeCall(final String baseUrl) {
        return makeCall(baseUrl, sDefaultScheduler);
    }

    public static Single<Response> makeCall(final String baseUrl, Scheduler scheduler) {
        // Nothing is sent until subscription, and each subscriber runs its own request; non-2xx or
        // bodyless responses surface as InvalidResponseCodeException from OkHttpCall.call.
        return Single.fromCallable(new SimpleHttpGetCall(baseUrl)).subscribeOn(scheduler);
    }

    public static Single<PList> getPList(final String baseUrl) {
        return getPList(baseUrl, sDefaultScheduler);
    }

    public static Single<PList> getPList(final String baseUrl, Scheduler scheduler) {
        return makeCall(baseUrl, scheduler).map(response -> {
            // A null parse result is turned into an error carrying the URL, so downstream gets
            // onError instead of a null, which a Single cannot emit.
            PList plist = PListUtils.getPListFromInputStream(response.body().byteStream());
            if (plist != null) {
                return plist;
            }
            throw new Exception("parse plist failed for: " + baseUrl);
        });
    }

    public static Single<PListDict> getPListDict(final String baseUrl) {
        return getPListDict(baseUrl, sDefaultScheduler);
    }

    public static Single<PListDict> getPListDict(final String baseUrl, Scheduler scheduler) {
        // The cast throws ClassCastException, failing the Single, when the plist root is not a
        // dictionary.
        return getPList(baseUrl, scheduler).map(plist -> (PListDict) plist.getRootElement());
    }

    public static Single<String> getString(final String baseUrl) {
        return getString(baseUrl, sDefaultScheduler);
    }

    public static Single<String> getString(final String baseUrl, Scheduler scheduler) {
        // The body is non-null here because OkHttpCall.call already rejected responses without
        // one.
        return makeCall(baseUrl, scheduler).map(response -> response.body().string());
    }

    public static Single<JSONObject> getJSONObject(final String baseUrl) {
        return getJSONObject(baseUrl, sDefaultScheduler);
    }

    public static Single<JSONObject> getJSONObject(final String baseUrl, Scheduler scheduler) {
        return makeCall(baseUrl, scheduler).map(response -> new JSONObject(response.body().string()));
    }

    public static <T> Single<T> retrySingle(Single<T> single, final int delaySeconds) {
        // Every error resubscribes after delaySeconds with no limit, so the Single ends only on
        // success or disposal.
        return single.retryWhen(throwable -> throwable.delay(delaySeconds, TimeUnit.SECONDS));
    }

    public static <T> Single<T> backOffRetrySingle(Single<T> single, final int initialSeconds, final int retryTimes) {
        // The retry counter is a field of this Function object, so it keeps counting across every
        // resubscription. With initialSeconds 2 and retryTimes 3 the waits are 2, 4 and 8 seconds,
        // and the fourth error is passed on as the Single's error.
        return single.retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            private int retry = 0;

            @Override
            public Publisher<?> apply(Flowable<Throwable> flowable) throws Exception {
                return flowable.flatMap(new Function<Throwable, Publisher<?>>() {

                    @Override
                    public Publisher<?> apply(Throwable e) throws Exception {
                        Log.w(TAG, "retry single, count: " + retry, e);
                        if (retry < retryTimes) {
                            // retry++ inside the shift uses the old value, so the first wait is
                            // initialSeconds and each later wait doubles.
                            return Flowable.just(e).delay(initialSeconds * (1 << retry++), TimeUnit.SECONDS);
                        } else {
                            return Flowable.error(e);
                        }
                    }
                });
            }
        });
    }

    public static <T> Observable<T> repeatSingle(Single<T> single, final int repeatIntervalSeconds) {
        // Each error is printed and swallowed, turning that run into an empty completion, and
        // every completion resubscribes after repeatIntervalSeconds, so one value is emitted per
        // successful run indefinitely.
        return single.toObservable()
                .doOnError(Throwable::printStackTrace)
                .onErrorResumeNext(Observable.empty())
                .repeatWhen(observable -> observable.delay(repeatIntervalSeconds, TimeUnit.SECONDS));
    }

    /**
     * Builds the device and app query string from LfyMaster and attaches it: "list?id=3" becomes
     * "list?id=3&device_type=...", "list?" or "a&" get the parameters directly, and null or an
     * empty string return only the parameter string, with no leading "?".
     */
    public static String appendBaseParam(String url) {
        LfyMaster master = LfyMaster.getInstance();
        String appendBaseParams = String.format("device_type=%s&device_serial=%s&device_os=Android%s&app_bundle=%s&app_revision=%s&app_name=%s&version=%s", master.getDeviceType(), master.getDeviceId(),
                Build.VERSION.SDK_INT, master.getPackageName(), master.getVersionName(), master.getAppId(), API_VERSION);

        if (url != null && url.length() != 0) {
            if (!url.endsWith("&") && !url.endsWith("?")) {
                url = url + "&" + appendBaseParams;
            } else {
                url += appendBaseParams;
            }

            return url;
        } else {
            return appendBaseParams;
        }
    }

    /**
     * Adds the same seven fields as the URL overload as multipart form parts and returns the same
     * builder for chaining.
     */
    public static MultipartBody.Builder appendBaseParam(MultipartBody.Builder builder) {
        LfyMaster master = LfyMaster.getInstance();
        builder.addFormDataPart("device_type", master.getDeviceType());
        builder.addFormDataPart("device_serial", master.getDeviceId());
        builder.addFormDataPart("device_os", "Android" + Build.VERSION.SDK_INT);
        builder.addFormDataPart("app_bundle", master.getPackageName());
        builder.addFormDataPart("app_revision", master.getVersionName());
        builder.addFormDataPart("app_name", master.getAppId());
        builder.addFormDataPart("version", String.valueOf(API_VERSION));

        return builder;
    }

    /**
     * Same check as SingleResponseTransformer for Observable streams; it does not implement
     * ObservableTransformer, so apply is called directly or passed as a method reference.
     */
    public static class ObservableResponseTransformer<T> {
        private final Function<ResponseBody, T> mapper;

        public ObservableResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        public final ObservableSource<T> apply(Observable<Response> upstream) {
            return upstream.map(response -> {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        return mapper.apply(body);
                    }
                }
                throw new InvalidResponseCodeException(response.code());
            });
        }
    }

    /**
     * Used with compose on a Single<Response>: a successful response with a body goes through the
     * mapper, anything else becomes InvalidResponseCodeException with the HTTP code.
     */
    public static class SingleResponseTransformer<T> implements SingleTransformer<Response, T> {
        private final Function<ResponseBody, T> mapper;

        public SingleResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        @Override
        public final SingleSource<T> apply(Single<Response> upstream) {
            return upstream.map(response -> {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        return mapper.apply(body);
                    }
                }
                throw new InvalidResponseCodeException(response.code());
            });
        }
    }

    public static class SimpleHttpGetCall extends OkHttpCall {
        private final String baseUrl;

        public SimpleHttpGetCall(String url) {
            baseUrl = url;
        }

        @Override
        protected Request getRequest(LfyMaster master) {
            String url;
            // Absolute http or https URLs are used as given, without base parameters; anything
            // else is appended to the server path, so "items?id=3" becomes server path +
            // "items?id=3&device_type=...".
            if (StringUtils.startsWith(baseUrl, "http://") || StringUtils.startsWith(baseUrl, "https://")) {
                url = baseUrl;
            } else {
                url = RequestUtil.appendBaseParam(master.getServerPath() + baseUrl);
            }

            return new Request.Builder().url(url).build();
        }
    }

    public abstract static class OkHttpCall implements Callable<Response> {
        @Override
        public Response call() throws Exception {
            final LfyMaster master = LfyMaster.getInstance();
            // execute is synchronous and blocks the calling thread; makeCall runs it on the
            // scheduler passed to subscribeOn.
            final Response response = master.getOkHttpClient().newCall(getRequest(master)).execute();

            // Unsuccessful responses are rejected here, before any mapper sees them, with the
            // status code in the exception.
            if (response.isSuccessful() && response.body() != null) {
                return response;
            }

            throw new InvalidResponseCodeException(response.code());
        }

        /**
         * Subclasses build the request; the LfyMaster passed in is the same instance whose client
         * executes it.
         */
        protected abstract Request getRequest(LfyMaster master);
    }
}
