/*
 * Wraps the game server's HTTP API for one app: creating, joining, rejoining, starting and
 * finishing game instances, reporting positions, treasures, challenges and tour completion,
 * logging users in or deleting them, and streaming human guide positions. Most calls build a query
 * URL and hand it to RequestUtil; a few post JSON or multipart bodies directly through the shared
 * OkHttpClient. In-game progress reports run on one single-threaded scheduler, and several of them
 * treat a 4xx reply as success so the returned Single still completes. Join responses that carry a
 * server timestamp replace a GameClock, which getCurrentServerTimeMillis then uses. initManager
 * must run before observeHumanGuidePosition is subscribed, because the websocket builder reads the
 * stored context.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.exception.JoinGameException;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.HumanGuidePosition;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.LoginResult;
import com.cynovik.sdk.core.model.RejoinGameResult;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.RequestUtil;
import com.rabtman.wsmanager.WsManager;
import com.rabtman.wsmanager.listener.WsStatusListener;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton implementation of the game manager interface; the private constructor and the eagerly
 * built instance mean every caller shares one scheduler and one game clock.
 */
class GameManager implements LfyMaster.LfyGameManager {
    private static final String TAG = "GameManager";
    /**
     * Built when the class loads, so the progress scheduler is created and started exactly once
     * per process and is never shut down by this class.
     */
    private final static GameManager ourInstance = new GameManager();
    /**
     * Null until initManager is called; only observeHumanGuidePosition reads it, passing it to the
     * websocket manager builder.
     */
    private Context context;

    /**
     * One worker thread shared by the in-game reporting calls; the fromCallable-based senders
     * subscribe on it, and the URL-based ones pass it to RequestUtil, so their blocking requests
     * use this thread instead of a pool.
     */
    private SingleScheduler mGameProgressScheduler;

    static GameManager getInstance() {
        return ourInstance;
    }

    private GameManager() {
        mGameProgressScheduler = new SingleScheduler();
        mGameProgressScheduler.start();
    }

    /**
     * Stores the context for later websocket creation; calling it again replaces the previous
     * value.
     */
    void initManager(Context context) {
        this.context = context;
    }

    @Override
    public long getCurrentServerTimeMillis() {
        // Reads the field once into a local, so the null check and the call use the same clock
        // even if joinGame swaps in a new one between them. Before any join response with a server
        // time, the device wall clock is returned instead.
        GameClock gameClock = mGameClock;
        return gameClock != null ? gameClock.getCurrentServerTimeMillis() : System.currentTimeMillis();
    }

    @Override
    public Single<String> getApp(String appId) {
        // Plain GET of the app record; the response body is returned unparsed as a string.
        return RequestUtil.getString("/game/apis/apps/" + appId + "?");
    }


    @Override
    public Single<String> createGameInstance(LfyCatalogItem game, String receipt, String storeName) {
        // Three steps in order: start_game returns an invitation code, accept_invitation turns
        // that code into a GameInstance, and the catalog item records the started game. The Single
        // emits the invitation code from the returned object. A failure at any step ends the chain
        // with that error.
        return createGameInstanceInternal(game, receipt, storeName)
                .flatMap(this::getGameInfoWithCode)
                .map(gameInstance -> {
                    // The catalog manager is cast to its concrete class because gameStarted takes
                    // that type.
                    CatalogManager catalogManager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
                    return game.gameStarted(gameInstance, catalogManager, false).invitationCode;
                });
    }

    @Override
    public Single<? extends JoinGameResult> joinGame(int gameInstanceId, String nickName, String email, String userId, String metadata,
                                                     boolean playingSolo, int team_id, String playerId) {
        final StringBuilder parameters = new StringBuilder();
        try {
            // Optional parameters become empty strings when absent. Example: id 42, nick "Ann B",
            // solo false, blank user id and metadata, email "x@" and team 0 give
            // "/game/phone/join_game2/?game_instance_id=42&nick_name=Ann+B&playing_solo=0". An
            // email that fails the platform email pattern is dropped silently, and team 0 means no
            // team parameter. The nick name, metadata and email are URL-encoded; the user id is
            // inserted as given.
            parameters.append(
                    String.format("/game/phone/join_game2/?game_instance_id=%s&nick_name=%s&playing_solo=%s%s%s%s%s",
                            gameInstanceId,
                            URLEncoder.encode(nickName, "UTF-8"),
                            playingSolo ? 1 : 0,
                            StringUtils.isBlank(userId) ? "" : "&user_id=" + userId,
                            StringUtils.isBlank(metadata) ? "" : "&metadata=" + URLEncoder.encode(metadata, "UTF-8"),
                            StringUtils.isBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches() ? "" : "&email=" + URLEncoder.encode(email, "UTF-8"),
                            team_id == 0 ? "" : "&team_id=" + team_id));

            return RequestUtil.getPListDict(parameters.toString())
                    .flatMap(new Function<PListDict, Single<? extends JoinGameResult>>() {
                        @Override
                        public Single<? extends JoinGameResult> apply(PListDict dict) throws Exception {
                            // Every branch below depends on this status string; it is read before
                            // the server time so the status decides the result, while the clock
                            // update happens for any status.
                            final String statusCode = dict.getConfiguration("status_code").getValue();

                            // Any join response that carries _current_server_time resets the game
                            // clock, including responses that end in an error below.
                            final String serverTime = PListUtils.getStringOrNull(dict, "_current_server_time");
                            if (serverTime != null) {
                                try {
                                    long value = Long.parseLong(serverTime);
                                    mGameClock = new GameClock(value);
                                } catch (NumberFormatException e) {
                                    // A timestamp that is not a valid long is only logged; the
                                    // previous clock, or none, stays in place.
                                    Log.e(GameManager.class.getName(), "parse server time error", e);
                                }
                            }

                            // A REJOIN_GAME reply, or FINISHED when the caller already has a
                            // non-blank player id, hands off to rejoin_game, and that request's
                            // result replaces this one.
                            if ("REJOIN_GAME".equals(statusCode)
                                    || ("FINISHED".equals(statusCode)
                                    && StringUtils.isNotBlank(playerId))) {
                                return rejoinGame(gameInstanceId);
                            }

                            if ("WAIT_GAME".equals(statusCode)) {
                                // For a waiting game, each field falls back to what the caller
                                // passed in when the reply lacks it; the team id fallback is the
                                // int team_id as a string, so 0 becomes "0".
                                return Single.just(new JoinGameResult(
                                        PListUtils.getConfigurationWithDefault(dict, "team_id", String.valueOf(team_id)),
                                        PListUtils.getConfigurationWithDefault(dict, "player_id", playerId),
                                        PListUtils.getConfigurationWithDefault(dict, "team_name", nickName),
                                        statusCode));
                            }

                            // Any other status, including FINISHED without a player id, fails with
                            // the whole reply dictionary attached.
                            return Single.error(new JoinGameException(dict, statusCode));
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            // Only URLEncoder can throw this, and UTF-8 is a charset every Java platform must
            // support, so in practice this branch is not reached.
            return Single.error(e);
        }

    }

    @Override
    public Single<String> loginOrRegister(String nickName, String email) {
        // Runs a blocking JSON POST on the io scheduler. A non-zero user_id is returned as a
        // string; every other outcome throws InvalidResponseCodeException.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                LfyMaster master = LfyMaster.getInstance();
                OkHttpClient client = master.getOkHttpClient();
                JSONObject jsonObject = new JSONObject();
                // A blank email is sent as an empty string instead of being left out of the JSON.
                jsonObject.put("email", StringUtils.isBlank(email) ? "" : email);
                jsonObject.put("name", nickName);
                jsonObject.put("device_id", master.getDeviceId());
                jsonObject.put("app", master.getAppId());
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
                Call call = client.newCall(new Request.Builder().url(master.getServerPath() + "/game/apis/login_or_register")
                        .post(body)
                        .addHeader("Accept", "application/json").build());
                Response response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject result = new JSONObject(response.body().string());
                    // optInt yields 0 when user_id is missing or not numeric, so 0 counts as
                    // failure; the error then carries the JSON status field, or 0 if that is also
                    // absent.
                    final int userId = result.optInt("user_id");
                    if (userId != 0) {
                        return String.valueOf(userId);
                    } else {
                        throw new InvalidResponseCodeException(result.optInt("status"));
                    }
                } else {
                    // HTTP failures and empty bodies report the HTTP status code.
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<PListDict> getJoinedTeams(int gameInstanceId) {
        // Returns the raw dictionary of teams; callers interpret its keys.
        return RequestUtil.getPListDict(String.format("/game/phone/get_joined_teams/?game_instance_id=%s", gameInstanceId));
    }

    @Override
    public String getGameLoginUrl(String playerId, String playerName, String languageCode) {
        LfyMaster instance = LfyMaster.getInstance();
        // Builds a hash-routed login page URL; player id, name and language code are inserted as
        // given, without URL encoding.
        return String.format("%s/index.html#/game/login?player_id=%s&player_name=%s&app=%s&language_code=%s",
                instance.getServerPath(), playerId, playerName, instance.getAppId(), languageCode);
    }

    @Override
    public String getChatPageUrl(String gameInstanceId, String teamId, String playerId) {
        LfyMaster instance = LfyMaster.getInstance();
        // Chat page route under the observer path, ordered as instance, team, then player.
        return String.format("%s/index.html#/observer/%s/%s/chat/%s",
                instance.getServerPath(), gameInstanceId, teamId, playerId);
    }

    @Override
    public String getScoreboardUrl(String gameInstanceId, String teamId, String playerId) {
        LfyMaster instance = LfyMaster.getInstance();
        return String.format(Locale.US, "%s/index.html#/observer/%s/%s/player/%s?app_name=%s",
                instance.getServerPath(), gameInstanceId, teamId, playerId, instance.getAppId());
    }

    @Override
    public String getScoreboardShareUrl(String gameInstanceId, String teamId, String playerId) {
        LfyMaster instance = LfyMaster.getInstance();
        // The share URL carries the ids twice. Example: instance 5, team 7, player 9 gives
        // "<server>/observer/5/7/player/9?app_name=<app>#/observer/5/7/sharedplayer".
        return String.format(Locale.US, "%s/observer/%s/%s/player/%s?app_name=%s#/observer/%s/%s/sharedplayer",
                instance.getServerPath(), gameInstanceId, teamId, playerId, instance.getAppId(), gameInstanceId, teamId);

    }

    @Override
    public LoginResult parseGameLoginResultUrl(String url) {
        // Any URL without this exact prefix yields null, so callers must handle a null result.
        if (url.startsWith("cynovik:game_login?")) {
            // Values are taken as they appear in the URL and are not URL-decoded.
            String split[] = url.substring("cynovik:game_login?".length()).split("&");
            String userId = null;
            boolean rememberMe = false;
            String email = null;
            boolean humanGuide = false;
            for (String s : split) {
                // indexOf(...) == 0 is a prefix test, and each substring offset equals its prefix
                // length: 8, 12, 6 and 12. Example: query "user_id=17&remember_me=TRUE" gives user
                // id "17", rememberMe true, email null and humanGuide false. Unknown keys are
                // ignored, and a repeated key keeps its last value.
                if (s.indexOf("user_id=") == 0) {
                    userId = s.substring(8);
                } else if (s.indexOf("remember_me=") == 0) {
                    rememberMe = "true".equalsIgnoreCase(s.substring(12));
                } else if (s.indexOf("email=") == 0) {
                    email = s.substring(6);
                } else if (s.indexOf("human_guide=") == 0) {
                    humanGuide = "true".equalsIgnoreCase(s.substring(12));
                }
            }
            return new LoginResult(userId, email, humanGuide, rememberMe);
        }
        return null;
    }

    @Override
    public Single<Boolean> startGameInstance(int gameInstanceId) {
        // Success requires the body to be exactly "SUCCESS"; any other body, including an empty
        // one, becomes an error carrying that body.
        return RequestUtil.makeCall(
                String.format("/game/phone/start_game_instance/?game_instance_id=%s", gameInstanceId))
                .map(new Function<Response, Boolean>() {
                    @Override
                    public Boolean apply(Response response) throws Exception {
                        // string() reads and closes the body, so it can only be called once per
                        // response.
                        String body = response.body().string();
                        if (body != null && "SUCCESS".equals(body)) {
                            return true;
                        } else {
                            throw new Exception("start game instance failed: " + body);
                        }
                    }
                });
    }

    @Override
    public Maybe<PListDict> getTeamsInfo(int gameInstanceId, String teamId) {
        // Runs on the progress scheduler; toMaybe keeps errors, and a successful dictionary
        // becomes the single item.
        return RequestUtil.getPListDict(
                String.format("/game/phone/get_teams_info/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId),
                mGameProgressScheduler
        ).toMaybe();
    }

    @Override
    public Maybe<PListDict> sendPositionUpdate(int gameInstanceId, String teamId, String playerId, int score, final Coordinate coordinate, final long lastMessage) {
        // Without a coordinate no request is made, and the Maybe completes empty.
        if (coordinate == null) {
            return Maybe.empty();
        }

        // A lastMessage of 0 leaves out the last_message parameter.
        return RequestUtil.getPListDict(
                String.format("/game/phone/update_position/?team_id=%s&player_id=%s&game_instance_id=%s&score=%s&latitude=%s&longitude=%s%s",
                        teamId,
                        playerId,
                        gameInstanceId,
                        score,
                        coordinate.latitude,
                        coordinate.longitude,
                        lastMessage == 0 ? "" : "&last_message=" + lastMessage),
                mGameProgressScheduler).toMaybe();
    }

    @Override
    public Single<Boolean> sendTreasureFound(long time, boolean isStation, int gameInstanceId, String teamId, String playerId, int score,
                                             Coordinate coordinate, String treasureId, int partialScore, String description) {
        // Optional pieces are empty strings when unused. Example: a station with id "s3", time 0,
        // coordinate null and description "a b" gives the suffix
        // "&station_id=s3&description=a%20b" after score_earned.
        String coordinatePart = coordinate == null ? "" : String.format("&latitude=%s&longitude=%s",
                coordinate.latitude, coordinate.longitude);

        // The same id value goes under station_id or treasure_id depending on isStation.
        final String treasureOrStation = String.format(isStation ? "&station_id=%s" : "&treasure_id=%s", treasureId);
        String descriptionPart = description != null ? String.format("&description=%s", Uri.encode(description)) : "";
        // A non-positive time omits _time.
        final String timePart = time > 0 ? String.format("&_time=%s", time) : "";

        final String url = String.format("/game/phone/treasure_found/?team_id=%s&player_id=%s&game_instance_id=%s&score=%s&score_earned=%s%s%s%s%s",
                teamId,
                playerId,
                gameInstanceId,
                score,
                partialScore,
                timePart,
                coordinatePart,
                treasureOrStation,
                descriptionPart);

        // The reply's content is ignored; any successful parse maps to TRUE.
        return RequestUtil.getPListDict(url, mGameProgressScheduler)
                .map(__ -> Boolean.TRUE)
                .onErrorReturn(new Function<Throwable, Boolean>() {
                    @Override
                    public Boolean apply(Throwable throwable) throws Exception {
                        // A 4xx status is logged and turned into TRUE, so the Single succeeds and
                        // callers treat that report as delivered; other status codes still fail.
                        if (throwable instanceof InvalidResponseCodeException) {
                            final int code = ((InvalidResponseCodeException) throwable).code();
                            if (code >= 400 && code < 500) {
                                Log.i(TAG, "bad request for treasure found, url: " + url);
                                return Boolean.TRUE;
                            }
                        }

                        // Other errors are rethrown unchanged when they are Exceptions; anything
                        // else is wrapped because apply may only throw Exception.
                        if (throwable instanceof Exception) {
                            throw (Exception) throwable;
                        }

                        throw new RuntimeException(throwable);
                    }
                });
    }

    @Override
    public Single<Boolean> sendChallengeResult(final int gameInstanceId,
                                               final String teamId,
                                               final String playerId,
                                               final int score,
                                               final Coordinate coordinate,
                                               final String challengeId,
                                               final boolean challengeCompleted,
                                               final File image,
                                               final File video,
                                               final int partialScore,
                                               final String description,
                                               final int timePenalty,
                                               final int scorePenalty) {
        // A blocking multipart POST runs on the progress scheduler; the body is built inside the
        // callable, so image scaling and compression also happen on that thread.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                LfyMaster lfyMaster = LfyMaster.getInstance();
                OkHttpClient client = lfyMaster.getOkHttpClient();
                final Call call = client.newCall(new Request.Builder()
                        .url(lfyMaster.getServerPath() + "/game/phone/challenge_completed/")
                        .post(getChallengeResultBody(gameInstanceId,
                                teamId,
                                playerId,
                                score,
                                coordinate,
                                challengeId,
                                challengeCompleted ? "True" : "False",
                                image,
                                video,
                                partialScore,
                                description,
                                timePenalty,
                                scorePenalty)).build());
                Response response = call.execute();
                if (response.isSuccessful() && response.body() != null) {
                    // On success the result is whether the body parsed as a plist; an unparseable
                    // body gives FALSE, not an error.
                    PList pList = PListUtils.getPListFromInputStream(response.body().byteStream());
                    return pList != null;
                } else if (response.code() >= 400 && response.code() < 500) {
                    Log.i(TAG, "bad request for challenge, game instance: " + gameInstanceId + ", teamId: " + teamId + ", challengId: " + challengeId);
                    return Boolean.TRUE;
                } else {
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> sendTourFinished(final String tourId, final String userId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                LfyMaster master = LfyMaster.getInstance();
                OkHttpClient client = master.getOkHttpClient();
                // Form fields for user, app and tour; RequestUtil.appendBaseParam adds its common
                // fields before the body is built.
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", userId)
                        .addFormDataPart("app", LfyMaster.getInstance().getAppId())
                        .addFormDataPart("tour_id", tourId);

                Call call = client.newCall(new Request.Builder().url(master.getServerPath() + "/store/log_tour_finished/")
                        .post(RequestUtil.appendBaseParam(builder).build())
                        .addHeader("Accept", "application/json").build());

                Response response = call.execute();
                // Any successful response with a body counts, whatever the body holds.
                if (response.isSuccessful() && response.body() != null) {
                    return Boolean.TRUE;
                } else if (response.code() >= 400 && response.code() < 500) {
                    Log.i(TAG, "bad request for tour finished: " + tourId + ", userId: " + userId);
                    return Boolean.TRUE;
                } else {
                    throw new InvalidResponseCodeException(response.code());
                }
            }
        }).subscribeOn(mGameProgressScheduler);
    }

    @Override
    public Single<Boolean> deleteGameUser(final String userId) {
        // Runs on the io scheduler rather than the progress scheduler, so it is not ordered behind
        // game reports.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                LfyMaster master = LfyMaster.getInstance();
                OkHttpClient client = master.getOkHttpClient();
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("user_id", userId)
                        .addFormDataPart("app", LfyMaster.getInstance().getAppId());
                Request request = new Request.Builder().url(master.getServerPath() + "/game/apis/delete_game_user")
                        .post(RequestUtil.appendBaseParam(builder).build())
                        .addHeader("Accept", "application/json")
                        .build();

                Call call = client.newCall(request);
                Response response = call.execute();

                // Success needs both HTTP success and a JSON status equal to SUCCESS, compared
                // ignoring case.
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject result = new JSONObject(response.body().string());
                    String status = result.optString("status");
                    if (StringUtils.equalsIgnoreCase(status, "SUCCESS")) {
                        return Boolean.TRUE;
                    }
                }

                // A 200 reply whose status is not SUCCESS also ends here, so the exception carries
                // 200; a body that is not JSON throws JSONException instead.
                throw new InvalidResponseCodeException(response.code());
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> useElixirInvisible(String teamId, int gameInstanceId) {
        // The plist root element's string form must be exactly "OK"; anything else is reported
        // with that text.
        return RequestUtil.getPList(String.format("/game/phone/hide_team/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId), mGameProgressScheduler)
                .map(new Function<PList, Boolean>() {
                    @Override
                    public Boolean apply(PList response) throws Exception {
                        String body = response.getRootElement().toString();
                        if ("OK".equals(body)) {
                            return true;
                        }

                        throw new Exception("hide team failed: " + body);
                    }
                });
    }

    @Override
    public Single<Boolean> stopGameInstance(String teamId, int gameInstanceId) {
        // Finishing is confirmed only when the plain text reply is exactly "OK".
        return RequestUtil.getString(
                String.format("/game/phone/finish_game/?team_id=%s&game_instance_id=%s", teamId, gameInstanceId),
                mGameProgressScheduler)
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String response) throws Exception {
                        if ("OK".equals(response)) {
                            return true;
                        }
                        throw new Exception("stop game instance failed: " + response);
                    }
                });
    }

    @Override
    public Single<Boolean> sendHumanGuidePosition(int categoryId, String userId, Location location, String userName, String userSubtitle) {
        LfyMaster lfyMaster = LfyMaster.getInstance();

        String url;
        // A null location means stop sharing, so the URL carries no coordinates.
        if (location == null) {
            url = String.format(Locale.US,
                    "/apis/human_guide_position/%s/%s/%s/stop_update_position?",
                    lfyMaster.getAppId(), categoryId, userId);
        } else {
            // Locale.US keeps a dot as decimal separator, and %.6f rounds to six places; for
            // example latitude 48.1234567 is sent as 48.123457.
            url = String.format(Locale.US,
                    "/apis/human_guide_position/%s/%s/%s/update_position?latitude=%.6f&longitude=%.6f",
                    lfyMaster.getAppId(), categoryId, userId, location.getLatitude(), location.getLongitude());

            try {
                // Name and subtitle are added only when not blank and are URL-encoded.
                if (StringUtils.isNotBlank(userName)) {
                    url += "&user_name=" + URLEncoder.encode(userName, "UTF-8");
                }

                if (StringUtils.isNotBlank(userSubtitle)) {
                    url += "&user_subtitle=" + URLEncoder.encode(userSubtitle, "UTF-8");
                }

            } catch (UnsupportedEncodingException e) {
                // On an encoding failure the trace is printed and the request still goes out with
                // whatever parameters were already appended.
                e.printStackTrace();
            }
        }

        // The JSON reply is not inspected; any successful response gives TRUE.
        return RequestUtil.getJSONObject(url).map(__ -> Boolean.TRUE);
    }

    @Override
    public Observable<HumanGuidePosition[]> observeHumanGuidePosition(int categoryId) {
        // Cold stream: each subscription opens its own websocket and REST request, emits arrays
        // from both, and never completes or errors on its own; it ends only when disposed.
        return Observable.create(new ObservableOnSubscribe<HumanGuidePosition[]>() {

            // Returns null for a missing or empty array so callers skip emitting. getInt,
            // getString and getDouble throw on a missing required field, which drops the whole
            // batch, while user_subtitle and is_sharing have defaults.
            private HumanGuidePosition[] parsePosition(JSONArray array) throws JSONException {
                if (array != null && array.length() > 0) {
                    HumanGuidePosition[] result = new HumanGuidePosition[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject positionJson = array.getJSONObject(i);
                        result[i] = new HumanGuidePosition(
                                positionJson.getInt("user_id"),
                                positionJson.getString("user_name"),
                                positionJson.optString("user_subtitle"),
                                positionJson.getInt("category_id"),
                                positionJson.getDouble("latitude"),
                                positionJson.getDouble("longitude"),
                                positionJson.optBoolean("is_sharing", false));
                    }
                    return result;
                }
                return null;
            }

            @Override
            public void subscribe(ObservableEmitter<HumanGuidePosition[]> e) throws Exception {
                // A separate client per subscription, with a 59 second ping and connection retry,
                // keeps the long-lived socket open without changing the shared client.
                OkHttpClient okHttpClient = LfyMaster.getInstance().createOkHttpClientBuilder()
                        .pingInterval(59, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true).build();

                // Needs the context stored by initManager; needReconnect makes the manager reopen
                // the socket after it drops.
                WsManager wsManager = new WsManager.Builder(context)
                        .wsUrl("wss://cms.guideservice.example/ws/human_guide/" + LfyMaster.getInstance().getAppId() + "/" + categoryId)
                        .needReconnect(true)
                        .client(okHttpClient)
                        .build();

                // Fetches the current positions once over REST so subscribers get data before the
                // first socket event. Request errors are only printed and never reach the emitter,
                // so the stream stays open.
                Disposable apiSubscribe = RequestUtil.getString(String.format(Locale.US,
                        "/apis/human_guide_position/%s/%s?",
                        LfyMaster.getInstance().getAppId(),
                        categoryId
                )).subscribe(response -> {
                    try {
                        JSONArray array = new JSONArray(response);
                        HumanGuidePosition[] result = parsePosition(array);
                        if (result != null) {
                            e.onNext(result);
                        }
                    } catch (JSONException prs) {
                        prs.printStackTrace();
                    }
                }, Throwable::printStackTrace);

                // Only messages whose event equals update_position, ignoring case, are parsed;
                // other events and malformed JSON are dropped.
                wsManager.setWsStatusListener(new WsStatusListener() {
                    @Override
                    public void onMessage(String text) {
                        try {
                            JSONObject body = new JSONObject(text);
                            String event = body.optString("event");
                            if (StringUtils.equalsIgnoreCase(event, "update_position")) {
                                JSONArray array = body.optJSONArray("data");
                                HumanGuidePosition[] result = parsePosition(array);
                                if (result != null) {
                                    e.onNext(result);
                                }
                            }
                        } catch (JSONException prs) {
                            prs.printStackTrace();
                        }
                    }
                });

                // Disposing the subscription closes the socket and cancels the pending REST
                // request.
                e.setCancellable(() -> {
                    wsManager.stopConnect();
                    apiSubscribe.dispose();
                });

                // The connection starts last, after the listener and the cleanup are registered,
                // so no message can arrive before they are in place.
                wsManager.startConnect();
            }
        });
    }

    @Override
    public Single<Boolean> sendTeamFinished(long time, String teamId, int gameInstanceId) {
        // A non-positive time omits _time; json=true asks for a JSON reply, whose content is then
        // ignored.
        final String timePart = time > 0 ? String.format("&_time=%s", time) : "";
        final String url = String.format("/game/phone/team_finished/?team_id=%s&game_instance_id=%s&json=true%s",
                teamId, gameInstanceId, timePart);
        return RequestUtil.getJSONObject(url, mGameProgressScheduler)
                .map(__ -> Boolean.TRUE)
                .onErrorReturn(new Function<Throwable, Boolean>() {
                    @Override
                    public Boolean apply(Throwable throwable) throws Exception {
                        // As with treasure reports, a 4xx reply is logged and counted as
                        // delivered, while other failures are rethrown.
                        if (throwable instanceof InvalidResponseCodeException) {
                            final int code = ((InvalidResponseCodeException) throwable).code();
                            if (code >= 400 && code < 500) {
                                Log.i(TAG, "bad request for team finished, url: " + url);
                                return Boolean.TRUE;
                            }
                        }

                        if (throwable instanceof Exception) {
                            throw (Exception) throwable;
                        }

                        throw new RuntimeException(throwable);
                    }
                });
    }

    /**
     * Starts a game for this device and user. Store receipt and store name are added, URI-encoded,
     * only when a receipt is given; the reply body is taken as the invitation code.
     */
    private Single<String> createGameInstanceInternal(LfyCatalogItem game, String receipt, String storeName) {
        LfyMaster master = LfyMaster.getInstance();
        String url = String.format("/game/phone/start_game/?game_id=%s&welcome_message=&device_id=%s&user_id=%s", game.getId(), master.getDeviceId(), master.getUserId());
        if (StringUtils.isNotBlank(receipt)) {
            url += "&store_receipt=" + Uri.encode(receipt) + "&store_name=" + Uri.encode(storeName);
        }
        return RequestUtil.makeCall(url)
                .map(new Function<Response, String>() {
                    @Override
                    public String apply(Response response) throws Exception {
                        // Only a missing body fails here; an empty body is passed on as an empty
                        // invitation code.
                        String response2 = response.body() == null ? null : response.body().string();
                        if (response2 != null) {
                            return response2;
                        } else {
                            throw new Exception("get wrong invitation code: " + response2);
                        }
                    }
                });
    }

    private Single<GameInstance> getGameInfoWithCode(String invitationCode) {
        // A null code fails before any request, so the chain in createGameInstance stops with this
        // error.
        if (invitationCode == null) {
            return Single.error(new InvalidInvitationCodeException(invitationCode));
        } else {
            // The code is appended as given, and the JSON reply is converted with that code into a
            // GameInstance.
            final String url = "/game/phone/accept_invitation/?json=true&invitation_code=" + invitationCode;
            return RequestUtil.getJSONObject(url).map(jsonObject -> GameInstance.fromJson(invitationCode, jsonObject));
        }
    }

    /**
     * Asks the server to rejoin an instance and maps the reply to a waiting result or a full
     * rejoin result; other statuses fail.
     */
    private Single<? extends JoinGameResult> rejoinGame(int gameInstanceId) {
        return RequestUtil.getPListDict(String.format("/game/phone/rejoin_game/?game_instance_id=%s", gameInstanceId))
                .map(new Function<PListDict, JoinGameResult>() {
                    @Override
                    public JoinGameResult apply(PListDict dict) throws Exception {
                        String statusCode = dict.getConfiguration("status_code").getValue();

                        // A waiting reply must contain id, player_id and name; these keys differ
                        // from the team_id and team_name read in joinGame.
                        if (statusCode.equals("WAIT_GAME")) {
                            return new JoinGameResult(
                                    dict.getConfiguration("id").getValue(),
                                    dict.getConfiguration("player_id").getValue(),
                                    dict.getConfiguration("name").getValue(),
                                    statusCode);
                        } else if (statusCode.equals("REJOIN_GAME")) {

                            // Missing game_status counts as ONGOING; a missing or non-numeric
                            // start time stays 0.
                            String gameStatus = PListUtils.getConfigurationWithDefault(dict, "game_status", "ONGOING");
                            long gameStartTime = 0;
                            long instanceStartTime = 0;

                            if (dict.containsKey("start_time")) {
                                String gameStartTimeString = dict.getConfiguration("start_time").getValue();
                                try {
                                    gameStartTime = Long.parseLong(gameStartTimeString);
                                } catch (NumberFormatException e) {
                                    //suppress exception
                                }
                            }

                            if (dict.containsKey("instance_start_time")) {
                                String instanceStartTimeString = dict.getConfiguration("instance_start_time").getValue();
                                try {
                                    instanceStartTime = Long.parseLong(instanceStartTimeString);
                                } catch (NumberFormatException e) {
                                    //suppress exception
                                }
                            }

                            // team_score must parse as an int or the mapping fails with
                            // NumberFormatException; is_organizer is true only for the exact
                            // string "True". Durations default to 0 when absent.
                            return new RejoinGameResult(
                                    dict.getConfiguration("id").getValue(),
                                    dict.getConfiguration("player_id").getValue(),
                                    dict.getConfiguration("name").getValue(),
                                    statusCode,
                                    dict.getConfigurationArray("joined_teams"),
                                    Integer.parseInt(dict.getConfiguration("team_score").getValue()),
                                    dict.getConfiguration("is_organizer").getValue().equals("True"),
                                    gameStatus,
                                    gameStartTime,
                                    PListUtils.getIntWithDefault(dict, "game_duration", 0),
                                    instanceStartTime,
                                    PListUtils.getIntWithDefault(dict, "instance_duration", 0)
                            );
                        }
                        // Statuses other than WAIT_GAME and REJOIN_GAME fail with the reply
                        // dictionary attached.
                        throw new JoinGameException(dict, statusCode);
                    }
                });
    }

    /**
     * Builds the multipart form for a challenge result; the required fields are always present,
     * while optional ones are added only when set.
     */
    private RequestBody getChallengeResultBody(int gameInstanceId,
                                               String teamId,
                                               String playerId,
                                               int score,
                                               Coordinate coordinate,
                                               String challengeId,
                                               String challengeCompleted,
                                               File image,
                                               File video,
                                               int partialScore,
                                               String description,
                                               int timePenalty,
                                               int scorePenalty) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("game_instance_id", String.valueOf(gameInstanceId));
        multipartBuilder.addFormDataPart("team_id", teamId);
        multipartBuilder.addFormDataPart("player_id", playerId);
        multipartBuilder.addFormDataPart("score", String.valueOf(score));
        // A missing coordinate is sent as 0.0 for both latitude and longitude instead of being
        // left out.
        multipartBuilder.addFormDataPart("latitude", String.valueOf(coordinate != null ? coordinate.latitude : 0.0));
        multipartBuilder.addFormDataPart("longitude", String.valueOf(coordinate != null ? coordinate.longitude : 0.0));
        multipartBuilder.addFormDataPart("challenge_id", challengeId);
        multipartBuilder.addFormDataPart("challenge_completed", challengeCompleted);
        multipartBuilder.addFormDataPart("score_earned", String.valueOf(partialScore));
        if (description != null) {
            multipartBuilder.addFormDataPart("description", description);
        }
        // Zero penalties are left out, so the server cannot tell a zero penalty from no penalty.
        if (timePenalty != 0) {
            multipartBuilder.addFormDataPart("time_penalty", String.valueOf(timePenalty));
        }
        if (scorePenalty != 0) {
            multipartBuilder.addFormDataPart("score_penalty", String.valueOf(scorePenalty));
        }
        if (image != null) {
            // The image is scaled with ImageUtil using 1024 by 1024 bounds and re-encoded in
            // memory as JPEG at quality 80; the original file name is kept as the part's filename.
            Bitmap bitmap = ImageUtil.getScaledBitmap(image, 1024, 1024);
            ByteArrayOutputStream bitmapBytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapBytes);
            multipartBuilder.addFormDataPart("image", image.getName(), RequestBody.create(MediaType.parse("image/jpeg"), bitmapBytes.toByteArray()));
        }
        if (video != null) {
            // The video file is streamed unchanged, labelled video/mp4.
            multipartBuilder.addFormDataPart("video", video.getName(), RequestBody.create(MediaType.parse("video/mp4"), video));
        }
        // RequestUtil.appendBaseParam adds its common fields last, then the body is built.
        return RequestUtil.appendBaseParam(multipartBuilder).build();
    }

    /**
     * Null until a join response carries a server timestamp; joinGame replaces it, and
     * getCurrentServerTimeMillis reads it.
     */
    private GameClock mGameClock;

    // Derives the current server time from the last known server timestamp plus the monotonic time elapsed since.
    static final class GameClock {
        /**
         * Server time in milliseconds at the moment the clock was created.
         */
        private final long serverTimeStamp;
        /**
         * Monotonic elapsedRealtime at creation, so later readings do not move when the user
         * changes the device clock.
         */
        private final long elapsedTime;

        GameClock(long serverTimeStamp) {
            this.serverTimeStamp = serverTimeStamp;
            this.elapsedTime = SystemClock.elapsedRealtime();
        }

        long getCurrentServerTimeMillis() {
            // Adds the monotonic time that has passed since creation. Example: timestamp
            // 1,000,000, created at elapsed 5,000, read at elapsed 8,000 gives 1,003,000.
            return serverTimeStamp + SystemClock.elapsedRealtime() - elapsedTime;
        }


    }
}
