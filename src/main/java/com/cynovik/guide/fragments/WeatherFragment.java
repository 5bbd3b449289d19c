/*
 * Shows current weather and per-day forecasts as swipeable pages: page 0 holds current conditions
 * and each later page holds one forecast day, all read from a WeatherManager created on attach.
 * Each resume first redraws from whatever the manager already holds, then subscribes to a refresh
 * whose result arrives on the main thread and triggers another redraw; pause disposes that
 * subscription. Because every page reports POSITION_NONE, each redraw rebuilds all pages from the
 * adapter's cached day groups. WrapViewPager sizes the pager to its tallest page, and
 * ForecastsView places a header child above columns of five stacked children.
 */
package com.cynovik.guide.fragments;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.managers.WeatherManager;
import com.cynovik.guide.model.WeatherStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WeatherFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "WeatherFragment";
    /**
     * Formats page dates as abbreviated weekday, then day.month.year; Locale.US fixes the weekday
     * names to English whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd.MM.yyyy", Locale.US);

    private WeatherManager mWeatherManager;
    private Disposable mDisposable;

    /**
     * Caches the last current-weather and forecast-list references seen from the manager, plus the
     * forecast grouped by day, so grouping is redone only when the manager hands out different
     * objects.
     */
    private PagerAdapter mAdapter = new PagerAdapter() {
        private WeatherStatus mCurrentWeather;
        private List<WeatherStatus> mForecastWeathers;
        // One inner list per calendar day with at least three kept entries, in forecast order;
        // page n (n ≥ 1) shows element n - 1.
        private List<List<WeatherStatus>> mForecastDayWeathers;

        @Override
        public int getCount() {
            // Before onAttach creates the manager there is nothing to page.
            if (mWeatherManager == null) {
                return 0;
            }

            WeatherStatus currentWeather = mWeatherManager.getCurrentWeather();
            List<WeatherStatus> forecastWeathers = mWeatherManager.getForecastWeathers();
            // Identity comparison, not equals: a refresh that replaces either object triggers
            // regrouping, while the same objects reuse the cached groups.
            if (currentWeather != mCurrentWeather || forecastWeathers != mForecastWeathers) {
                mCurrentWeather = currentWeather;
                mForecastWeathers = forecastWeathers;
                // Group the 3-hourly forecasts by day, dropping days with fewer than three entries
                mForecastDayWeathers = new ArrayList<>();
                // Holds the DAY_OF_YEAR of the last kept entry; -1 matches no real day, so the
                // first kept entry always opens a group.
                int day = -1;
                List<WeatherStatus> oneDew = null;
                for (WeatherStatus w : mForecastWeathers) {
                    Calendar time = w.getTime();
                    // Only entries at hours 0, 3, 6, ..., 21 are kept; an entry at 4 o'clock, for
                    // example, is skipped and does not affect grouping.
                    if (time.get(Calendar.HOUR_OF_DAY) % 3 != 0) {
                        continue;
                    }

                    // A group starts whenever the day differs from the previous kept entry, so if
                    // the list went back to an earlier day that day would get a second group.
                    if (time.get(Calendar.DAY_OF_YEAR) != day) {
                        oneDew = new ArrayList<>();
                        day = time.get(Calendar.DAY_OF_YEAR);
                        oneDew.add(w);
                        mForecastDayWeathers.add(oneDew);
                    } else {
                        oneDew.add(w);
                    }
                }

                // Drops partial days: a forecast starting at 18 keeps only 18 and 21 for its first
                // day, so that group of two is removed and paging starts with the next full day.
                Iterator<List<WeatherStatus>> it = mForecastDayWeathers.iterator();
                while (it.hasNext()) {
                    if (it.next().size() < 3) {
                        it.remove();
                    }
                }
            }

            // With no current weather nothing is paged, even if day groups exist; otherwise the
            // current-conditions page precedes the day pages.
            return mCurrentWeather != null ? mForecastDayWeathers.size() + 1 : 0;
        }

        private String getDateString(Calendar date) {
            return DATE_FORMAT.format(date.getTime());
        }

        // The wind view's rotation is set from the wind direction value, and the arrow sends its
        // clicks to the fragment, which jumps to the first forecast page.
        private void initCurrentWeather(View parent) {
            ((TextView) parent.findViewById(R.id.weather_date)).setText(getDateString(mCurrentWeather.getTime()));
            ((ImageView) parent.findViewById(R.id.weather_sky_condition_image)).setImageResource(mWeatherManager.getSkyImage(mCurrentWeather.getSkyCondition(), true));
            ((TextView) parent.findViewById(R.id.weather_degree)).setText(mCurrentWeather.getTemp() + "°");
            ((TextView) parent.findViewById(R.id.weather_sky_condition_text)).setText(mCurrentWeather.getSkyCondition());
            parent.findViewById(R.id.weather_wind_direction).setRotation(mCurrentWeather.getWindDirection());
            ((TextView) parent.findViewById(R.id.weather_wind_speed)).setText(mCurrentWeather.getWindSpeed());
            parent.findViewById(R.id.weather_arrow).setOnClickListener(WeatherFragment.this);
        }

        // Index arithmetic assumes the date view is child 0 and that each inflation appends
        // exactly five children, read as hour text at i, sky image at i+2, temperature at i+3 and
        // a group of wind view and speed text at i+4; item k thus occupies children 1+5k to 5+5k.
        private void initForecastWeathers(ViewGroup parent, List<WeatherStatus> forecastWeathers) {
            ((TextView) parent.findViewById(R.id.weather_date)).setText(getDateString(forecastWeathers.get(0).getTime()));
            int i = 1;
            for (WeatherStatus w : forecastWeathers) {
                // Attaching to parent appends the new children at the end, where i points.
                View.inflate(parent.getContext(), R.layout.view_forecast_weather_item, parent);
                ((TextView) parent.getChildAt(i)).setText(String.valueOf(w.getTime().get(Calendar.HOUR_OF_DAY)));
                ((ImageView) parent.getChildAt(i + 2)).setImageResource(mWeatherManager.getSkyImage(w.getSkyCondition(), true));
                ((TextView) parent.getChildAt(i + 3)).setText(w.getTemp() + "°");
                ((ViewGroup) parent.getChildAt(i + 4)).getChildAt(0).setRotation(w.getWindDirection());
                ((TextView) ((ViewGroup) parent.getChildAt(i + 4)).getChildAt(1)).setText(w.getWindSpeed());
                i += 5;
            }
        }

        // Position 0 is the current-weather page; any other position reads the day group cached by
        // the last getCount, at index position - 1.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            if (position == 0) {
                view = inflater.inflate(R.layout.view_current_weather, container, false);
                initCurrentWeather(view);
            } else {
                view = inflater.inflate(R.layout.view_forecast_weathers, container, false);
                initForecastWeathers((ViewGroup) view, mForecastDayWeathers.get(position - 1));
            }

            // The page view must be added to the container here; the returned view is the key
            // isViewFromObject matches against.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged destroy and recreate every page, so no stale view
            // survives a regrouping.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created once and kept across reattachment; it gets the application context, so it does
        // not hold the activity.
        if (mWeatherManager == null) {
            mWeatherManager = new WeatherManager(activity.getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager itself is the fragment's root view, which onClick relies on when casting
        // getView().
        ViewPager view = new WrapViewPager(getActivity());
        view.setAdapter(mAdapter);

        TypedValue typedValue = new TypedValue();
        // A nonzero resourceId means the attribute refers to a color resource; otherwise data
        // holds the color value directly.
        getActivity().getTheme().resolveAttribute(R.attr.weather_view_bg_color, typedValue, true);
        view.setBackgroundColor(typedValue.resourceId != 0 ? getResources().getColor(typedValue.resourceId) : typedValue.data);
        view.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds pages from data the manager already has, before the refresh completes.
        mAdapter.notifyDataSetChanged();
        // Observed on the main thread because notifying the adapter rebuilds views; the emitted
        // manager is ignored since the fragment already holds it.
        mDisposable = mWeatherManager.refresh()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WeatherManager>() {
                    @Override
                    public void accept(WeatherManager weatherManager) throws Exception {
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged; the pages keep what they showed before.
                        Log.w(TAG, "get weather failed", throwable);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disposing on pause stops a late refresh from touching the adapter while not resumed;
        // nulling it makes a second pause a no-op.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Smooth-scrolls to page 1, the first forecast day; wired to the arrow on the current-weather
     * page.
     */
    @Override
    public void onClick(View v) {
        ((ViewPager) getView()).setCurrentItem(1, true);
    }

    /**
     * A pager whose height wraps its tallest attached page instead of following the parent's
     * height.
     */
    static class WrapViewPager extends ViewPager {

        public WrapViewPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // Each child is measured at the pager's width with unbounded height to get its
                // natural height.
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int height = view.getMeasuredHeight();
                if (height > maxHeight) {
                    maxHeight = height;
                }
            }

            // The pager is then measured at exactly the tallest height; with no children attached
            // this is 0.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Lays out child 0 as a full-width header and the remaining children in consecutive groups of
     * COLUMNS, each group forming one vertical column; columns share the width evenly.
     */
    public static class ForecastsView extends ViewGroup {
        /**
         * Number of children stacked in each column, and so the number of rows below the header.
         */
        private final static int COLUMNS = 5;

        public ForecastsView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        }

        @Override
        protected LayoutParams generateLayoutParams(LayoutParams p) {
            return new MarginLayoutParams(p);
        }

        @Override
        protected boolean checkLayoutParams(LayoutParams p) {
            // Rejecting other params makes addView convert them through generateLayoutParams(p),
            // so the MarginLayoutParams casts in measure and layout hold.
            return p instanceof ViewGroup.MarginLayoutParams && super.checkLayoutParams(p);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new ViewGroup.MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header is measured without constraints; its height plus vertical padding starts
            // the total.
            int autoMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            View view = getChildAt(0);
            view.measure(autoMeasureSpec, autoMeasureSpec);
            int height = view.getMeasuredHeight();
            height += getPaddingTop() + getPaddingBottom();

            // Row i holds child i of every group (indices i, i+5, i+10, ...); the total adds each
            // row's tallest child plus margins. Example: header 40 and row maxima 30, 60, 50, 30,
            // 20 give 230 plus padding.
            for (int i = 1; i <= COLUMNS; i += 1) {
                int maxHeight = 0;
                for (int j = 0, count = getChildCount(); i + COLUMNS * j < count; j += 1) {
                    view = getChildAt(i + COLUMNS * j);
                    MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                    int childWidthMeasureSpec;
                    // Fixed sizes from the layout params are used exactly; wrap or match sizes are
                    // measured unconstrained.
                    if (lp.width >= 0) {
                        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                    } else {
                        childWidthMeasureSpec = autoMeasureSpec;
                    }
                    int childHeightMeasureSpec;
                    if (lp.height >= 0) {
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                    } else {
                        childHeightMeasureSpec = autoMeasureSpec;
                    }
                    view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                    maxHeight = Math.max(maxHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
                height += maxHeight;
            }

            // Width follows the parent's spec; height is the summed total unless the parent's spec
            // forces a size.
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = 0;

            View view = getChildAt(0);
            int width = r - l;
            top += view.getMeasuredHeight();
            layoutChildrenCentered(getChildAt(0), 0, 0, width, top);
            // Returning here also avoids the division by zero below when no grouped children
            // exist.
            if (getChildCount() == 1) {
                return;
            }

            // Per-column width is total width over the number of groups: 1080 wide with 40 grouped
            // children (8 groups) gives 1080*5/40 = 135.
            width = width * COLUMNS / (getChildCount() - 1);
            for (int i = 1; i <= COLUMNS; i += 1) {
                // First pass finds the row height with the same height-plus-margins rule as
                // onMeasure, so every child in a row shares one top.
                int maxHeight = 0;
                for (int j = 0, count = getChildCount(); i + COLUMNS * j < count; j += 1) {
                    view = getChildAt(i + COLUMNS * j);
                    int topMargin = ((MarginLayoutParams) view.getLayoutParams()).topMargin;
                    int bottomMargin = ((MarginLayoutParams) view.getLayoutParams()).bottomMargin;
                    maxHeight = Math.max(maxHeight, view.getMeasuredHeight() + topMargin + bottomMargin);
                }

                for (int j = 0, count = getChildCount(); i + COLUMNS * j < count; j += 1) {
                    view = getChildAt(i + COLUMNS * j);
                    int topMargin = ((MarginLayoutParams) view.getLayoutParams()).topMargin;
                    // Group j goes in column j; each child starts below its top margin and keeps
                    // its measured height.
                    layoutChildrenCentered(view, j * width, top + topMargin, (j + 1) * width, top + topMargin + view.getMeasuredHeight());
                }
                top += maxHeight;
            }
        }

        /**
         * Positions child horizontally in [l, r]: a cell narrower than the child, or a
         * MATCH_PARENT width, fills the cell; otherwise the child is centred. Example: cell 0 to
         * 135 and child 100 give offset 17, so l=17 and r=118.
         */
        private void layoutChildrenCentered(View child, int l, int t, int r, int b) {
            int viewWidth = r - l;
            if (viewWidth < child.getMeasuredWidth()) {
                child.layout(l, t, r, b);
            } else if (child.getLayoutParams().width == MarginLayoutParams.MATCH_PARENT) {
                child.layout(l, t, r, b);
            } else {
                l += (viewWidth - child.getMeasuredWidth()) / 2;
                r -= (viewWidth - child.getMeasuredWidth()) / 2;
                child.layout(l, t, r, b);
            }
        }
    }
}
