/*
 * Fetches the current weather observation and the forecast as JSON, turns each into WeatherStatus
 * entries, and merges them so that the current entry takes its sky condition from the nearest
 * forecast. Only forecasts for later days are kept. Both results are cached in the default
 * SharedPreferences as Base64 text of Java-serialized objects, and the constructor reads them
 * back. Sky-condition strings are mapped to day or night drawable ids through parallel resource
 * arrays.
 */
package com.cynovik.guide.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import androidx.core.util.Pair;
import android.util.Base64;
import android.util.Log;

import com.cynovik.guide.R;
import com.cynovik.guide.model.WeatherStatus;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager {
	/**
	 * The %s placeholder in both URLs takes the language code returned by getLocale.
	 */
	private static final String CURRENT_WEATHER_URL = "http://apis.is/weather/observations/%s/?stations=1596&anytime=1&time=3";
	private static final String FORECAST_WEATHER_URL = "http://apis.is/weather/forecasts/%s/?stations=1596&anytime=1&time=3";
    private static final long ONE_HOUR = 3600000;
	private static final String TAG = WeatherManager.class.getName();
    private final Context mContext;
    private final SharedPreferences mPreferences;
	/**
	 * The two string lists and the two image arrays are parallel: a match at index i in either
	 * list selects image i, so the resource arrays must keep the same order and length.
	 */
	private final List<String> mSkyStrings;
	private final List<String> mSkyStringsIs;
	private final int[] mDayImages;
	private final int[] mNightImages;

	/**
	 * Stays null until the cache is read or refresh succeeds; both places set this field and
	 * mForecastWeathers together.
	 */
	private WeatherStatus mCurrentWeather;
	private List<WeatherStatus> mForecastWeathers;

	public WeatherManager(Context context) {
		mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSkyStrings = Arrays.asList(mContext.getResources().getStringArray(R.array.sky_image_strings));
        mSkyStringsIs = Arrays.asList(mContext.getResources().getStringArray(R.array.sky_image_strings_is));
        mDayImages = getDrawableIds(R.array.day_images);
        mNightImages = getDrawableIds(R.array.night_images);
        // Runs last because it needs mPreferences, and it makes cached data available before any
        // refresh.
        readWeathers();
    }

	public WeatherStatus getCurrentWeather() {
		return mCurrentWeather;
	}

	public List<WeatherStatus> getForecastWeathers() {
		return mForecastWeathers;
	}

	/**
	 * The first list is searched before the second. A null or unmatched condition gives -1 from
	 * both searches and falls back to index 1.
	 */
	public int getSkyImage(String skyCondition, boolean day) {
        skyCondition = StringUtils.trim(skyCondition);
        int index = mSkyStrings.indexOf(skyCondition);
        if (index == -1) {
            index = mSkyStringsIs.indexOf(skyCondition);
        }
        // unknown condition: fall back to the second image
        if (index == -1) {
            Log.w(TAG, "wrong skycondition get: " + skyCondition);
            index = 1;
        }

		return day ? mDayImages[index] : mNightImages[index];
	}

    /**
     * Entries that are not resource references become 0. The TypedArray must be recycled after
     * use.
     */
    private int[] getDrawableIds(int id) {
        TypedArray ta = mContext.getResources().obtainTypedArray(id);
        int[] imageIds = new int[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            imageIds[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return imageIds;
    }

    /**
     * Any I/O or class-loading error is printed and null is returned, which readWeathers treats as
     * no cache.
     */
    private static Object getObject(byte[] bytes) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInputStream = null;
        Object ret = null;

        try {
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            ret = objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(byteArrayInputStream);
            IOUtils.closeQuietly(objectInputStream);
        }
        return ret;
    }

    /**
     * Returns null if serialization throws, for example when an element of the object graph is not
     * Serializable.
     */
    private static byte[] getDataArray(Object obj) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        byte[] ret = null;

        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            ret = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(byteArrayOutputStream);
            IOUtils.closeQuietly(objectOutputStream);
        }
        return ret;
    }

    /**
     * All or nothing: the fields are assigned only when both preference entries exist and decode
     * to non-null, so a partial cache leaves them unchanged.
     */
    private void readWeathers() {
        String currentEncoded = mPreferences.getString("current_weather", null);
        if (currentEncoded == null) {
            return;
        }
        WeatherStatus current = (WeatherStatus) getObject(Base64.decode(currentEncoded, Base64.DEFAULT));
        if (current == null) {
            return;
        }
        String forecastEncoded = mPreferences.getString("forecast_weathers", null);
        if (forecastEncoded == null) {
            return;
        }
        //noinspection unchecked
        List<WeatherStatus> forecast = (List<WeatherStatus>) getObject(Base64.decode(forecastEncoded, Base64.DEFAULT));
        if (forecast == null) {
            return;
        }

        mCurrentWeather = current;
        mForecastWeathers = forecast;
    }

    /**
     * Nothing is written unless both values exist; apply() stores the edit asynchronously.
     */
    private void saveWeathers() {
        if (mCurrentWeather == null || mForecastWeathers == null) {
            return;
        }

        mPreferences.edit()
                .putString("current_weather", Base64.encodeToString(getDataArray(mCurrentWeather), Base64.DEFAULT))
                .putString("forecast_weathers", Base64.encodeToString(getDataArray(mForecastWeathers), Base64.DEFAULT))
                .apply();
    }

    /**
     * The match ignores case, so "IS" gives "is" and any other locale, such as "de", gives "en".
     */
    private String getLocale() {
        String locale = LfyMaster.getInstance().getDefaultLocale();
        if ("is".equalsIgnoreCase(locale)) {
            return "is";
        }
        return "en";
    }

	/**
	 * Single.zip emits only after both requests succeed. If either one fails, the error
	 * propagates, and the fields and cache keep their old values. The manager itself is emitted so
	 * callers can read the getters.
	 */
	public Single<WeatherManager> refresh() {
        Single<List<WeatherStatus>> currentWeather = RequestUtil
				.getJSONObject(String.format(Locale.US, CURRENT_WEATHER_URL, getLocale()))
                .map(WeatherManager::getWeathers);
        Single<List<WeatherStatus>> forecastWeathers = RequestUtil
                .getJSONObject(String.format(Locale.US, FORECAST_WEATHER_URL, getLocale()))
                .map(WeatherManager::getWeathers);
        return Single.zip(currentWeather, forecastWeathers, (current, forecast) -> {
            // The first valid observation is used. An empty list throws here, which fails the
            // Single.
            WeatherStatus currentWeatherResult = current.get(0);
            // take the sky condition from the forecast closest in time to the observation
            long minTimeDifference = Long.MAX_VALUE;
            for (WeatherStatus forecastWeather: forecast) {
                // The strict comparison keeps the first of any tied forecasts. Example: for an
                // observation at 12:00 with forecasts at 09:00 and 15:00 in that order, the 09:00
                // sky is used.
                if (Math.abs(forecastWeather.getTime().getTimeInMillis() - currentWeatherResult.getTime().getTimeInMillis()) < minTimeDifference) {
                    currentWeatherResult.setSkyCondition(forecastWeather.getSkyCondition());
                    minTimeDifference = Math.abs(forecastWeather.getTime().getTimeInMillis() - currentWeatherResult.getTime().getTimeInMillis());
                }
            }
            return new Pair<>(currentWeatherResult, weathersAfterToday(currentWeatherResult, forecast));
        }).doOnSuccess(pair -> {
            mCurrentWeather = pair.first;
            mForecastWeathers = pair.second;
            saveWeathers();
        })
        .map(pair -> this);
	}

    /**
     * Handles both response shapes. When the first result holds a "forecast" array, that array's
     * entries are parsed; otherwise the results themselves are parsed as observations. An empty
     * "results" array makes getJSONObject(0) throw JSONException.
     */
    static List<WeatherStatus> getWeathers(JSONObject json) throws JSONException, ParseException {
        JSONArray jsonArr = json.getJSONArray("results");
        if (jsonArr.getJSONObject(0).has("forecast")) {
            jsonArr = jsonArr.getJSONObject(0).getJSONArray("forecast");
        }
        List<WeatherStatus> result = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject object = jsonArr.getJSONObject(i);
            // Entries flagged with valid "0" are skipped, so the list may be shorter than the
            // input, or empty.
            if (object.has("valid") && StringUtils.equals(object.getString("valid"), "0")) {
                Log.w(TAG, "get weather status failed: " + object);
                continue;
            }
            result.add(new WeatherStatus(object));
        }
        return result;
    }

    /**
     * Keeps entries later than today's time that also fall on a different day of the year, then
     * sorts them by time. Example: with today at day 100, 12:00, an entry at day 100, 18:00 is
     * dropped and one at day 101, 06:00 is kept.
     */
    @SuppressWarnings("WeakerAccess")
    static List<WeatherStatus> weathersAfterToday(WeatherStatus today, List<WeatherStatus> weatherStatuses) {
        List<WeatherStatus> ret = new ArrayList<>(weatherStatuses.size());
        int todayDay = today.getTime().get(Calendar.DAY_OF_YEAR);
        for (WeatherStatus weather: weatherStatuses) {
            if (weather.getTime().after(today.getTime()) && weather.getTime().get(Calendar.DAY_OF_YEAR) != todayDay) {
                ret.add(weather);
            }
        }
        Collections.sort(ret);
        return ret;
    }
}
