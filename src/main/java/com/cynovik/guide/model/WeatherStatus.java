/*
 * Holds one weather observation or forecast entry, parsed from a JSON object with single-letter
 * keys: sky condition, time, temperature, wind speed and wind direction. It is Serializable so
 * WeatherManager can cache it in preferences, and it orders by time so that lists sort
 * chronologically.
 */
package com.cynovik.guide.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherStatus implements Serializable, Comparable<WeatherStatus> {
    private static final long serialVersionUID = -4140934131478448018L;
    private static final String TAG = WeatherStatus.class.getSimpleName();
    private static final String KEY_SKY_CONDITION = "W";
    private static final String KEY_FORECAST_TIME = "ftime";
    private static final String KEY_NOW_TIME = "time";
    private static final String KEY_TEMPERATURE = "T";
    private static final String KEY_WIND_SPEED = "F";
    private static final String KEY_WIND_DIRECTION = "D";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Maps compass codes to degrees clockwise from north. "Calm" gives 0, the same as "N".
     */
    private static final Map<String, Float> sWindDirections = new HashMap<>();

    static {
        sWindDirections.put("Calm", 0f);
        sWindDirections.put("N", 0f);
        sWindDirections.put("NNE", 22.5f);
        sWindDirections.put("NE", 45f);
        sWindDirections.put("ENE", 67.5f);
        sWindDirections.put("E", 90f);
        sWindDirections.put("ESE", 110.5f);
        sWindDirections.put("SE", 135f);
        sWindDirections.put("SSE", 157.5f);
        sWindDirections.put("S", 180f);
        sWindDirections.put("SSW", 202.5f);
        sWindDirections.put("SW", 225f);
        sWindDirections.put("WSW", 247.5f);
        sWindDirections.put("W", 270f);
        sWindDirections.put("WNW", 292.5f);
        sWindDirections.put("NW", 315f);
        sWindDirections.put("NV", 315f);
        sWindDirections.put("NNW", 337.5f);
    }

    private String mSkyCondition;
    private Calendar mTime;
    private String mTemp;
    private String mWindSpeed;
    private float mWindDirection;

    /**
     * getString throws JSONException if any of the keys W, T, F or D is absent. The time comes
     * from "ftime" when present, as in forecast entries, and otherwise from "time"; a malformed
     * date throws ParseException. Temperature and wind speed are kept as the text received.
     */
    public WeatherStatus(JSONObject json) throws JSONException, ParseException {
        mSkyCondition = json.getString(KEY_SKY_CONDITION);
        mTime = Calendar.getInstance(Locale.US);
        mTime.setTime(DATE_FORMAT.parse(json.getString(json.has(KEY_FORECAST_TIME) ? KEY_FORECAST_TIME : KEY_NOW_TIME)));
        mTemp = json.getString(KEY_TEMPERATURE);
        mWindSpeed = json.getString(KEY_WIND_SPEED);
        String wind = json.getString(KEY_WIND_DIRECTION);
        // An unlisted code gives 0, the same value as north or calm, so callers cannot tell these
        // cases apart.
        if (sWindDirections.containsKey(wind)) {
            mWindDirection = sWindDirections.get(wind);
        } else {
            mWindDirection = 0;
        }
    }

	public String getSkyCondition() {
		return mSkyCondition;
	}

    public void setSkyCondition(String skyCondition) {
        mSkyCondition = skyCondition;
    }

    public Calendar getTime() {
		return mTime;
	}

	public String getTemp() {
		return mTemp;
	}

	public String getWindSpeed() {
		return mWindSpeed;
	}

	public float getWindDirection() {
		return mWindDirection;
	}

    /**
     * Only the time is compared, so two entries at the same instant are equal; Collections.sort in
     * weathersAfterToday relies on this ordering.
     */
    @Override
    public int compareTo(WeatherStatus another) {
        return mTime.compareTo(another.mTime);
    }

}
