/*
 * Lets the user pick one item from a combined list of catalog guides, waypoints and map markers,
 * filtered by a title query and optionally sorted by distance. A caller builds the launch intent
 * with getSearchIntent, which packs a bit mask of sources into the extras, and later reads the
 * pick back with getResultType and getResultIndex. On creation initItems builds the full candidate
 * list once. Every text change, editor action or switch between the all and nearby tabs restarts
 * loader 0, whose background task filters that list, stores the query in preferences and hands the
 * matches to onLoadFinished, which refills the adapter's list. Tapping a row finishes the screen
 * with the item's type and its index within its own source list.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<SearchActivity.SearchItem>>, TextWatcher, View.OnClickListener, TextView.OnEditorActionListener
{
    private static final String EXTRA_LOCATION = "location";
    private static final String EXTRA_SEARCH_FIELDS = "search_fields";
    /**
     * Bit flags combined in EXTRA_SEARCH_FIELDS: markers alone give 1, guides plus waypoints give
     * 2 | 4 = 6, and all three sources give 7.
     */
    private static final int SEARCH_FIELD_MARKER = 1;
    private static final int SEARCH_FIELD_CATALOG = 1 << 1;
    private static final int SEARCH_FIELD_WAYPOINTS = 1 << 2;
    /**
     * Result extra keys; the index is the position within the chosen type's own source list, not
     * within the shown results.
     */
    private static final String RESULT_TYPE = "result_type";
    private static final String RESULT_INDEX = "result_index";
    /**
     * Waypoints are passed through this static field rather than the intent. It is set by
     * getSearchIntent and cleared when the screen finishes, so only one search screen can own it at
     * a time.
     */
    private static List<MappedLocation> sLocations;

    private EditText mSearch;
    private View mClearSearch;
    private Location mLocation;
    /**
     * Scratch copy of mLocation whose coordinates the adapter overwrites for each row to measure
     * distance; it stays null when no location was passed, which hides all distances.
     */
    private Location mTmp;
    private TextView mSearchAll;
    private TextView mSearchNearby;
    /**
     * mAllItems holds every candidate built once; mItems is the subset the adapter shows, refilled
     * in place by the loader callbacks.
     */
    private List<SearchItem> mAllItems;
    private List<SearchItem> mItems;
    private TextView mNoResult;
    private ListView mResult;
    private BaseAdapter mAdapter;
    private ProgressBar mProgress;
    /**
     * Used both as the preferences file name and as the key of the last query, which onCreate
     * restores into the search box.
     */
    private static final String PREF_SEARCH = "search";

    /**
     * Shared by both tab views. A click on the already selected tab does nothing; otherwise the
     * selection moves and the search reruns, because the loader reads the nearby selection to
     * decide whether to sort.
     */
    private View.OnClickListener mSearchTypeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!v.isSelected())
            {
                mSearchAll.setSelected(false);
                mSearchNearby.setSelected(false);
                v.setSelected(true);

                getSupportLoaderManager().restartLoader(0, null, SearchActivity.this);
            }
        }
    };

    /**
     * Returns null when no source is requested (both flags false and locations null), so callers
     * must check before starting the activity. An empty but non-null locations list still sets the
     * waypoint bit. Example: includeMarkers true, includeGuides false and a locations list give 1
     * | 4 = 5.
     */
    public static Intent getSearchIntent(Context context, Location currentLocation, boolean includeMarkers, boolean includeGuides, List<MappedLocation> locations)
    {
        Intent intent = new Intent(context, SearchActivity.class);
        if (currentLocation != null)
        {
            intent.putExtra(EXTRA_LOCATION, currentLocation);
        }
        int searchFields = includeMarkers ? SEARCH_FIELD_MARKER : 0;
        searchFields |= includeGuides ? SEARCH_FIELD_CATALOG : 0;
        if (locations != null)
        {
            searchFields |= SEARCH_FIELD_WAYPOINTS;
            sLocations = locations;
        }
        if (searchFields == 0)
        {
            return null;
        }
        intent.putExtra(EXTRA_SEARCH_FIELDS, searchFields);
        return intent;
    }

    public static SearchResultType getResultType(Intent data)
    {
        // Reads the enum stored by the row click; getSerializableExtra gives null when the extra
        // is absent.
        return (SearchResultType)data.getSerializableExtra(RESULT_TYPE);
    }

    public static int getResultIndex(Intent data)
    {
        // Yields -1 when the intent carries no index.
        return data.getIntExtra(RESULT_INDEX, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
        if (mLocation != null)
        {
            // A separate Location object, so the per-row distance checks never alter mLocation
            // itself.
            mTmp = new Location(mLocation);
        }
        setContentView(R.layout.search);
        mSearch = findViewById(R.id.search_box);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearch.setOnEditorActionListener(this);
        mSearch.addTextChangedListener(this);
        SharedPreferences pref = getSharedPreferences(PREF_SEARCH, MODE_PRIVATE);
        String query = pref.getString(PREF_SEARCH, "");
        // Restores the last saved query into the box; the loader saves it again on every search.
        mSearch.append(query);
        mClearSearch = findViewById(R.id.clear_serach);
        mClearSearch.setOnClickListener(this);
        mSearchAll = findViewById(R.id.search_all);
        mSearchAll.setSelected(true);
        mSearchAll.setOnClickListener(mSearchTypeListener);
        mSearchNearby = findViewById(R.id.search_nearby);
        mSearchNearby.setOnClickListener(mSearchTypeListener);
        mProgress = findViewById(R.id.search_progress);
        mNoResult = findViewById(R.id.search_no_result);
        mResult = findViewById(R.id.search_result);
        initItems();
        // Icon edge of 40 dp converted to pixels, e.g. 120 px at density 3.0, used to downsample
        // row images.
        int size = (int)(40 * getResources().getDisplayMetrics().density);
        mAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return mItems.size();
            }

            @Override
            public SearchItem getItem(int position)
            {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row already carries its holder, so findViewById runs only once per
                // inflated row.
                ViewHolder holder;
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.search_marker_item, parent, false);
                    holder = new ViewHolder();
                    holder.icon = convertView.findViewById(R.id.icon);
                    holder.title = convertView.findViewById(R.id.title);
                    holder.subtitle = convertView.findViewById(R.id.subtitle);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }
                SearchItem item = getItem(position);
                // The item is stored on the row under a separate tag key because the click
                // listener reads it from the view, not from the position.
                convertView.setTag(R.id.tag_key_search_item, item);
                // A row without an icon (a waypoint without a local image) gets no image request.
                Uri iconUri = item.getIconUri();
                ImageRequest request = iconUri == null ? null : ImageRequestBuilder.newBuilderWithSource(iconUri)
                        .setResizeOptions(new ResizeOptions(size, size))
                        .build();
                // Passing the old controller lets the builder reuse it when the row is recycled
                // for another item.
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(holder.icon.getController())
                        .setImageRequest(request)
                        .build();
                holder.icon.setController(controller);
                holder.title.setText(item.getTitle());
                String addition = "";
                // Distance text is added only when a location was passed. Above 10000 m it is
                // shown in kilometres: 12345 m gives " - 12.35 km" and 850 m gives " - 850.00 m"
                // in an English locale.
                if (mTmp != null)
                {
                    mTmp.setLatitude(item.getPosition().latitude);
                    mTmp.setLongitude(item.getPosition().longitude);
                    float distance = mLocation.distanceTo(mTmp);
                    if (distance > 10000)
                    {
                        addition = String.format(" - %.2f km", distance / 1000);
                    }
                    else
                    {
                        addition = String.format(" - %.2f m", distance);
                    }
                }
                holder.subtitle.setText(item.getSubtitle() + addition);
                return convertView;
            }
        };
        mResult.setAdapter(mAdapter);
        mResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent data = new Intent();
                // Takes the item from the row's tag rather than from mItems, so the result matches
                // what was drawn.
                SearchItem item = (SearchItem)view.getTag(R.id.tag_key_search_item);
                data.putExtra(RESULT_TYPE, item.getType());
                data.putExtra(RESULT_INDEX, item.getIndex());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * The combined list runs guides, then waypoints, then markers. Each item keeps its index
     * within its own source list, so indexes repeat across types and a result needs its type to be
     * decoded. Waypoints are read only while the static list is still set.
     */
    private void initItems()
    {
        mAllItems = new ArrayList<>();
        Intent intent = getIntent();
        int fields = intent.getIntExtra(EXTRA_SEARCH_FIELDS, 0);
        if ((fields & SEARCH_FIELD_CATALOG) != 0)
        {
            List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
            for (int i = 0; i < items.size(); i++)
            {
                mAllItems.add(new SearchItemGuide(i, items.get(i)));
            }
        }
        if ((fields & SEARCH_FIELD_WAYPOINTS) != 0 && sLocations != null)
        {
            for (int i = 0; i < sLocations.size(); i++)
            {
                mAllItems.add(new SearchItemWaypoint(i, sLocations.get(i)));
            }
        }
        if ((fields & SEARCH_FIELD_MARKER) != 0)
        {
            List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
            for (int i = 0; i < markers.size(); i++)
            {
                mAllItems.add(new SearchItemMarker(i, markers.get(i)));
            }
        }
        // mItems starts as a full copy, so the list can show every candidate before the first load
        // finishes.
        mItems = new ArrayList<>(mAllItems.size());
        mItems.addAll(mAllItems);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Every edit restarts the loader, so the results shown always come from the latest query.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Tears down loader 0, which resets it and drops its cached result.
        getSupportLoaderManager().destroyLoader(0);
        // Releases the static list once the screen is finished, so the waypoints are not kept alive
        // after it is gone; a screen that is recreated, as on rotation, still finds them.
        if (isFinishing())
        {
            sLocations = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clearing the text goes through afterTextChanged and reruns the search with an empty
        // query, which matches every item.
        if (v == mClearSearch)
        {
            mSearch.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning true consumes the action, so the keyboard's search key only reruns the search.
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    /**
     * apply writes asynchronously, so calling this from the loader's background task does not wait
     * on disk.
     */
    private void saveQuery(String query)
    {
        SharedPreferences pref = getSharedPreferences(PREF_SEARCH, MODE_PRIVATE);
        pref.edit().putString(PREF_SEARCH, query).apply();
    }

    /**
     * The loader caches its last result in mTmpItems, so a restart of the activity can redeliver
     * it without filtering again.
     */
    @Override
    public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args)
    {
        return new AsyncTaskLoader<List<SearchItem>>(this)
        {
            private List<SearchItem> mTmpItems;

            @Override
            public List<SearchItem> loadInBackground()
            {
                String query = mSearch.getText().toString();
                // The query is saved on every load, even when empty, so the box reopens with
                // whatever was last searched; only non-empty queries are logged.
                saveQuery(query);
                if (StringUtils.isNotEmpty(query))
                {
                    EventUtil.logSearch(getApplicationContext(), query);
                }
                List<SearchItem> items = new ArrayList<>();
                // Filtering keeps mAllItems' order; an empty query matches every item because any
                // string contains "".
                for (SearchItem item : mAllItems)
                {
                    if (item.match(query))
                    {
                        items.add(item);
                    }
                }
                // Sorting happens only on the nearby tab with a known location; otherwise results
                // keep source order.
                if (mSearchNearby.isSelected() && mLocation != null)
                {
                    Collections.sort(items, new Comparator<SearchItem>()
                    {
                        @Override
                        public int compare(SearchItem o1, SearchItem o2)
                        {
                            // distanceBetween writes the distance in metres into element 0 of the
                            // array; both distances are recomputed on every comparison.
                            float[] result1 = new float[3];
                            Location.distanceBetween(o1.getPosition().latitude, o1.getPosition().longitude, mLocation.getLatitude(), mLocation.getLongitude(), result1);
                            float[] result2 = new float[3];
                            Location.distanceBetween(o2.getPosition().latitude, o2.getPosition().longitude, mLocation.getLatitude(), mLocation.getLongitude(), result2);
                            return Float.compare(result1[0], result2[0]);
                        }
                    });
                }
                return items;
            }

            @Override
            public void deliverResult(List<SearchItem> items)
            {
                // A result arriving after reset is dropped; one arriving while stopped is cached
                // and delivered on the next start.
                if (isReset())
                {
                    return;
                }
                mTmpItems = items;
                if (isStarted())
                {
                    super.deliverResult(items);
                }
            }

            @Override
            protected void onStartLoading()
            {
                // Redelivers the cached result first, then loads again if the content changed or
                // nothing was cached.
                if (mTmpItems != null)
                {
                    deliverResult(mTmpItems);
                }
                if (takeContentChanged() || mTmpItems == null)
                {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading()
            {
                // Cancels a load in progress when the activity stops; the cached result is kept.
                cancelLoad();
            }

            @Override
            public void onCanceled(List<SearchItem> items)
            {
                // A cancelled load discards the cache, so the next start loads afresh.
                mTmpItems = null;
            }

            @Override
            protected void onReset()
            {
                super.onReset();
                onStopLoading();
                mTmpItems = null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> data)
    {
        // The shown list is cleared first either way; a null or empty result hides the list and
        // shows the no-result text.
        mProgress.setVisibility(View.GONE);
        mItems.clear();
        if (data == null || data.size() == 0)
        {
            mResult.setVisibility(View.GONE);
            mNoResult.setVisibility(View.VISIBLE);
        }
        else
        {
            mItems.addAll(data);
            mResult.setVisibility(View.VISIBLE);
            mNoResult.setVisibility(View.INVISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> loader)
    {
        // On reset the progress bar shows again and the list is emptied, so the adapter never
        // points at stale items.
        mProgress.setVisibility(View.VISIBLE);
        mResult.setVisibility(View.GONE);
        mNoResult.setVisibility(View.GONE);
        mItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    enum SearchResultType
    {
        MARKER, GUIDE, WAYPOINT
    }

    /**
     * Common view of one search candidate; subclasses adapt a guide, marker or waypoint. match
     * compares lower-cased title and phrase, so a title "Tower" matches "tow".
     */
    abstract static class SearchItem
    {
        private final int mIndex;

        SearchItem(int index)
        {
            mIndex = index;
        }

        public final int getIndex()
        {
            return mIndex;
        }

        boolean match(String phrase)
        {
            return getTitle().toLowerCase().contains(phrase.toLowerCase());
        }

        abstract SearchResultType getType();

        abstract Coordinate getPosition();

        abstract String getTitle();

        abstract String getSubtitle();

        abstract Uri getIconUri();
    }

    static class SearchItemGuide extends SearchItem
    {
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        /**
         * Title and subtitle come from the guide's default locale, captured once at construction.
         */
        SearchItemGuide(int index, LfyCatalogItem item)
        {
            super(index);
            mGuide = item;
            mLocale = item.getDefaultLocale();
        }

        @Override
        SearchResultType getType()
        {
            return SearchResultType.GUIDE;
        }

        @Override
        Coordinate getPosition()
        {
            return mGuide.getCoordinate();
        }

        @Override
        String getTitle()
        {
            return mLocale.getTitle();
        }

        @Override
        String getSubtitle()
        {
            return mLocale.getSubtitle();
        }

        @Override
        Uri getIconUri()
        {
            // Parses the catalog image URL string into a Uri for the row's image request.
            return Uri.parse(mGuide.getImageUrl(0, 0));
        }
    }

    static class SearchItemMarker extends SearchItem
    {
        private MapMarker mMarker;

        SearchItemMarker(int index, MapMarker marker)
        {
            super(index);
            mMarker = marker;
        }

        @Override
        SearchResultType getType()
        {
            return SearchResultType.MARKER;
        }

        @Override
        Coordinate getPosition()
        {
            return mMarker.getPosition();
        }

        @Override
        String getTitle()
        {
            return mMarker.getTitle();
        }

        @Override
        String getSubtitle()
        {
            return mMarker.getSubtitle();
        }

        @Override
        Uri getIconUri()
        {
            return mMarker.getThumbUri();
        }
    }

    static class SearchItemWaypoint extends SearchItem
    {
        private MappedLocation mLocation;

        SearchItemWaypoint(int index, MappedLocation location)
        {
            super(index);
            mLocation = location;
        }

        @Override
        SearchResultType getType()
        {
            return SearchResultType.WAYPOINT;
        }

        @Override
        Coordinate getPosition()
        {
            return mLocation.getPosition();
        }

        @Override
        String getTitle()
        {
            return mLocation.getTitle();
        }

        @Override
        String getSubtitle()
        {
            return mLocation.getSubtitle();
        }

        @Override
        Uri getIconUri()
        {
            // Returns null when the waypoint has no local image file, which leaves the row without
            // an image request.
            File iconFile = mLocation.getLocalImageUrl();
            return iconFile == null ? null : Uri.fromFile(iconFile);
        }
    }

    /**
     * Cached child views of one row, stored as the row's default tag.
     */
    static class ViewHolder
    {
        SimpleDraweeView icon;
        TextView title;
        TextView subtitle;
    }
}
