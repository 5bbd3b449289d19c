/*
 * Shows catalog guides and point-of-interest markers as one searchable list, split into sections,
 * in a fragment. reloadGuides builds an IconListItem for each guide and each POI marker and gives
 * each one a HeaderItem for its section. It sorts them by header order, then by kind, then by
 * distance, and passes them to a FlexibleAdapter with sticky headers. It runs on resume, on
 * catalog or download-cache events, and when a location fix arrives. Typing in the search view
 * filters the same adapter by title or location name. Item clicks and pending values stored on
 * GuideApp go to the host activity through GuideListFragCallback.
 */
package com.cynovik.guide.normal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.StringUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * The adapter and search view exist only between onViewCreated and onDestroyView, so reloadGuides
 * and updateGuideList depend on the view being created.
 */
public class GuideListFrag extends Fragment implements FlexibleAdapter.OnItemClickListener {

    private static final String TAG = "GuideList";

    /**
     * These headers are shared by every instance of the fragment. With id -1 and fixed orders 0 to
     * 4, they sort ahead of any category header, in this order: downloaded tours, downloaded
     * games, nearby, tours, games.
     */
    private static HeaderItem sDownloadedTours = new HeaderItem(-1, R.string.section_title_downloaded_tours, 0);
    private static HeaderItem sDownloadedGames = new HeaderItem(-1, R.string.section_title_downloaded_games, 1);
    private static HeaderItem sNearby = new HeaderItem(-1, R.string.section_title_nearby, 2);
    private static HeaderItem sTours = new HeaderItem(-1, R.string.section_title_tours, 3);
    private static HeaderItem sGames = new HeaderItem(-1, R.string.section_title_games, 4);

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Stays null until the first location fix arrives. Until then every marker distance is -1, so
     * no marker lands in the nearby section.
     */
    private Location mLastLocation;

    /**
     * A new instance replaces this one in onPause. It holds the location request as well as the
     * update subscriptions.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Ignores the emitted value. Any catalog update or cache-status event simply rebuilds the
     * whole list.
     */
    private final Consumer mConsumer = o -> reloadGuides();
    protected SearchView mSearchView = null;
    protected FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    /**
     * Stored lowercased and null until the first query change. reloadGuides reapplies it after
     * each rebuild.
     */
    private String mSearchText;
    private final Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The location request starts as soon as the fragment is attached. The dispatcher either
        // calls getLastLocation, shows the rationale, or waits for the permission result forwarded
        // below.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        GuideListFragPermissionsDispatcher.getLastLocationWithPermissionCheck(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt right away, before the subscriptions are added, so it reflects
        // catalog changes made while the fragment was paused.
        reloadGuides();
        hideKeyboard();

        mDisposable.addAll(
                LfyMaster.getInstance().getCatalogManager().observeUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(mConsumer),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus().observeOn(AndroidSchedulers.mainThread()).subscribe(mConsumer)

        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant result so the dispatcher can run getLastLocation once the permission
        // is granted.
        GuideListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed before onResume subscribes again.
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getLastLocation() {
        // The subscription goes into mDisposable, so onPause also drops a location request that is
        // still pending.
        mDisposable.add(LocationUtil
                .currentLocation(mFusedLocationClient)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> {
                    mLastLocation = location;
                    // reloadGuides returns true only when it produced at least one item. Only then
                    // is the list scrolled back to the top to show the re-sorted nearby entries.
                    if (reloadGuides()) {
                        mAdapter.smoothScrollToPosition(0);
                    }
                }, e -> {
                    Log.e(TAG, "get last location error", e);
                }));
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(PermissionRequest request) {
        showRationaleDialog(R.string.permission_location_rationale, request);
    }

    private void showRationaleDialog(final int messageResId, final PermissionRequest request) {
        // Outside touches do not dismiss the dialog, so the permission request always ends with
        // either proceed or cancel.
        new MaterialAlertDialogBuilder(requireContext())
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> request.proceed())
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> request.cancel())
                .setCancelOnTouchOutside(false)
                .setMessage(messageResId).show();
    }

    protected void hideKeyboard() {
        // Moving focus from the search view to the focus_clean view closes the keyboard. The
        // search focus listener then shows the redeem bar again.
        getView().findViewById(R.id.search_view).clearFocus();
        getView().findViewById(R.id.focus_clean).requestFocus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no items. reloadGuides fills it later through updateDataSet.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity()).withOffset(1).withBottomEdge(true));
        // Headers are shown from the start and stick to the top while their section scrolls.
        mAdapter.setLongPressDragEnabled(false).setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

        mSearchView = view.findViewById(R.id.search_view);

        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // The redeem bar is hidden while the search field has focus and shown again when focus
            // leaves it.
            if (hasFocus) {
                ((GuideListFragCallback) requireActivity()).hideRedeemBar();
            } else {
                ((GuideListFragCallback) requireActivity()).showRedeemBar();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke lowercases the query and refilters at once. The item filter
                // matches ignoring case, so the lowercasing does not narrow the matches.
                mSearchText = newText.toLowerCase();
                updateGuideList();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the adapter and search view along with the view. Any later reloadGuides call
        // needs a new view.
        mAdapter.removeListener(this);
        mAdapter = null;
        mSearchView = null;
    }

    public boolean reloadGuides() {
        // Converts 100 dp to pixels and truncates the result. For example, a density of 2.625
        // gives 262 px, used both as the row height estimate and as the requested image size.
        final int pxHeight = (int) (getResources().getDisplayMetrics().density * 100);

        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();

        List<LfyCatalogItem> catalogItemList = catalogManager.getCatalogItems();
        // If the catalog is not loaded yet, the list is left unchanged and false tells the caller
        // not to scroll.
        if (catalogItemList == null) {
            return false;
        }

        List<IconListItem> items = new ArrayList<>();
        Map<Integer, HeaderItem> headerItems = new HashMap<>();
        Map<Integer, HeaderItem> markerHeaderItems = new HashMap<>();

        for (LfyCatalogItem guide : catalogManager.getCatalogItems()) {
            float distance = guide.getDistance(mLastLocation);
            // Downloaded guides always go to the downloaded sections, whatever their distance.
            // Next, guides with a distance above 0 and below 9000 go to nearby. All others fall
            // into their category.
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(guide)) {
                items.add(new IconListItem(new IconListGuide(guide), pxHeight, guide.isGame() ? sDownloadedGames : sDownloadedTours));
            } else if (distance > 0 && distance < 9000) {
                items.add(new IconListItem(new IconListGuide(guide), pxHeight, sNearby));
            } else {
                // One HeaderItem is kept per category id, so all items in a category share the
                // same header instance. Marker categories are numbered apart and keep their own map.
                if (!headerItems.containsKey(guide.getCategory())) {
                    LfyCatalogItem.Category category = catalogManager.getCategory(guide.getCategory());
                    // When the category id has no Category object, that id falls back to the
                    // static games or tours header, chosen from the first guide seen with that id.
                    // Later guides with the same id share that choice.
                    if (category == null) {
                        headerItems.put(guide.getCategory(), guide.isGame() ? sGames : sTours);
                    } else {
                        HeaderItem newHeaderItem = new HeaderItem(category.getId(), category.getTitle(), HeaderItem.UNDEFINED_ORDER);
                        headerItems.put(guide.getCategory(), newHeaderItem);
                    }
                }

                items.add(new IconListItem(new IconListGuide(guide), pxHeight, headerItems.get(guide.getCategory())));
            }
        }

        List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
        if (markers != null) {
            for (MapMarker marker : markers) {
                // Only markers whose category is a POI appear in the list. A marker counts as
                // nearby below 1000 m, a tighter limit than the one for guides.
                if (marker.getCategory().getIsPOI()) {
                    IconListMarker newItem = new IconListMarker(marker, mLastLocation);
                    float distance = newItem.getDistance();
                    if (distance > 0 && distance < 1000) {
                        items.add(new IconListItem(newItem, pxHeight, sNearby));
                    } else {
                        MarkerCategory category = marker.getCategory();
                        int categoryId = category.getId();
                        if (!markerHeaderItems.containsKey(categoryId)) {
                            HeaderItem newHeaderItem = new HeaderItem(categoryId, category.getTitle(), HeaderItem.UNDEFINED_ORDER);
                            markerHeaderItems.put(categoryId, newHeaderItem);
                        }

                        items.add(new IconListItem(newItem, pxHeight, markerHeaderItems.get(category.getId())));
                    }
                }
            }
        }

        try {
            // If the comparator throws during the sort, the failure is logged and reported to
            // Crashlytics together with the current location. The reload then goes on with the
            // items as they are.
            Collections.sort(items, IconListItem::compareTo);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "sort guides failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), e);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("sort failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), e));
        }

        // without a filter the adapter takes the new items whole, so updateGuideList below filters all of them
        mAdapter.setFilter(null);
        // The raw cast lets the list of IconListItem fit the adapter's AbstractFlexibleItem
        // element type.
        mAdapter.updateDataSet((List) items);

        View view = getView();
        if (mSearchView != null) {
            mSearchView.setVisibility(View.VISIBLE);
            // First resets to visible, then hides the search field when all rows fit on screen.
            // For example, 262 px × 5 items = 1310, which is below a view height of 1600, so the
            // search field is hidden.
            mSearchView.setVisibility(pxHeight * items.size() < view.getMeasuredHeight() ? View.GONE : View.VISIBLE);
        }

        if (StringUtils.isNotBlank(mSearchText)) {
            // Clear the adapter's remembered filter so the current query is applied to the new data
            try {
                // getDeclaredField looks only at the adapter's own class, which is FlexibleAdapter
                // here. If the field is not found, the trace is printed and the filter is still
                // reapplied.
                Field mOldFilterUsed = mAdapter.getClass().getDeclaredField("mOldFilterEntity");
                mOldFilterUsed.setAccessible(true);
                mOldFilterUsed.set(mAdapter, null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
            updateGuideList();
        }

        // A pending guide id is used only when the catalog contains that guide. It is then opened
        // and cleared so it runs once. The pending invitation is redeemed only on a reload that
        // did not open a guide, and is left for the next reload otherwise.
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) && catalogManager.findGuideById(GuideApp.sBranchOpenGuideId) != null) {
            ((GuideListFragCallback) requireActivity()).openGuide(catalogManager.findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            ((GuideListFragCallback) requireActivity()).redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }

        // Tells the location callback whether there is anything to scroll to.
        return !items.isEmpty();
    }

    private void updateGuideList() {
        // Only non-empty queries are logged. A null or empty query still goes to setFilter so the
        // filter is cleared.
        if (StringUtils.isNotEmpty(mSearchText)) {
            EventUtil.logSearch(getContext(), mSearchText);
        }
        mAdapter.setFilter(mSearchText);
        mAdapter.filterItems();
    }

    /**
     * A section header. It has either a string resource or a literal title, and its order decides
     * where the section appears.
     */
    static class HeaderItem extends AbstractHeaderItem<HeaderItem.ViewHolder> implements IFilterable<Serializable>, Comparable<HeaderItem> {

        /**
         * Marks headers built from categories, which sort after all fixed-order headers.
         */
        static final int UNDEFINED_ORDER = -1;

        final int mId;
        final int mTitleRes;
        final String mTitle;
        final int mOrder;

        public HeaderItem(int id, int title, int order) {
            // Header rows are disabled in the adapter. onItemClick also ignores anything that is
            // not an IconListItem.
            setEnabled(false);
            mId = id;
            mTitleRes = title;
            mTitle = null;
            mOrder = order;
        }

        public HeaderItem(int id, String title, int order) {
            setEnabled(false);
            mId = id;
            mTitle = title;
            mTitleRes = 0;
            mOrder = order;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_header;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HeaderItem) {
                HeaderItem inItem = (HeaderItem) o;
                // The order does not take part in equality. Two headers are equal when id, title
                // resource and title all match.
                return mId == inItem.mId && mTitleRes == inItem.mTitleRes && StringUtils.equals(mTitle, inItem.mTitle);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mId, mTitleRes, mTitle);
        }

        @Override
        public int compareTo(@NonNull HeaderItem o) {
            // Two fixed orders compare by difference, for example nearby 2 against tours 3 gives
            // -1. A fixed order always sorts before an undefined one.
            if (mOrder != UNDEFINED_ORDER && o.mOrder != UNDEFINED_ORDER) {
                return mOrder - o.mOrder;
            } else if (mOrder != UNDEFINED_ORDER) {
                return -1;
            } else if (o.mOrder != UNDEFINED_ORDER) {
                return 1;
            }

            // Between two category headers, the id decides when GuideApp.isLauschtour() is true.
            // Otherwise the title decides ignoring case, and a null title on either side makes
            // them equal.
            if (GuideApp.isLauschtour()) {
                return mId - o.mId;
            }

            if (mTitle != null && o.mTitle != null) {
                return mTitle.compareToIgnoreCase(o.mTitle);
            }
            return 0;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            // A non-zero resource id takes precedence. Category headers have 0 here and show their
            // literal title.
            if (mTitleRes != 0)
                holder.title.setText(mTitleRes);
            else
                holder.title.setText(mTitle);
        }

        @Override
        public boolean filter(Serializable constraint) {
            // Headers never match the search text themselves.
            return false;
        }

        static class ViewHolder extends FlexibleViewHolder {
            TextView title;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter, true);
                // The header layout's root view must be a TextView for this cast to succeed.
                title = (TextView) view;
            }
        }
    }

    /**
     * Wraps a catalog guide for a list row. Its distance comes from getDistance(null), not from
     * mLastLocation.
     */
    static class IconListGuide implements IconListItemData {

        final LfyCatalogItem mItem;

        public IconListGuide(LfyCatalogItem item) {
            this.mItem = item;
        }

        public float getDistance() {
            return mItem.getDistance(null);
        }

        public String getTitle() {
            return mItem.getDefaultLocale().getTitle();
        }

        public String getLocationName() {
            return mItem.getDefaultLocale().getLocationName();
        }

        public String getSubtitle() {
            return mItem.getDefaultLocale().getSubtitle();
        }

        public String getTag() {
            LfyMaster.LfyPaymentManager paymentManager = LfyMaster.getInstance().getPaymentManager();
            // A price is shown only for a guide that is not downloaded, not free and not bought.
            // Otherwise null hides the tag.
            if (!LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mItem) && !mItem.isFree() && !paymentManager.isGuideBought(mItem)) {
                return paymentManager.getPriceDisplay(mItem);
            }
            return null;
        }

        public int getPlaceholderRes() {
            // Only outdoor games get the game placeholder. Every other guide uses the tour
            // placeholder.
            return mItem.isOutdoorGame() ? R.drawable.placeholder_game : R.drawable.placeholder_tour;
        }

        public String getImageUrl(int width, int height) {
            return mItem.getImageUrl(width, height);
        }

        public boolean isDownloaded() {
            return LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mItem);
        }
    }

    /**
     * The row data that IconListItem needs for sorting, filtering and binding, whether the row
     * holds a guide or a marker.
     */
    interface IconListItemData {

        float getDistance();

        String getTitle();

        String getSubtitle();

        String getImageUrl(int width, int height);

        String getLocationName();

        int getPlaceholderRes();

        String getTag();

        boolean isDownloaded();
    }

    static class IconListMarker implements IconListItemData {

        final MapMarker mMarker;
        final float mDistance;

        /**
         * The distance is computed once, at construction, as meters from the marker to the last
         * fix. A later location change takes effect only through a new reloadGuides.
         */
        public IconListMarker(MapMarker marker, Location lastLocation) {
            this.mMarker = marker;

            if (lastLocation != null) {
                float[] result = new float[1];
                double lat = marker.getPosition().latitude;
                double lng = marker.getPosition().longitude;
                Location.distanceBetween(lat, lng, lastLocation.getLatitude(), lastLocation.getLongitude(), result);
                mDistance = result[0];
            } else {
                // -1 means unknown. Sorting puts such rows last, and binding leaves the distance
                // text empty.
                mDistance = -1;
            }
        }

        public float getDistance() {
            return mDistance;
        }

        public String getTitle() {
            return mMarker.getTitle();
        }

        public String getSubtitle() {
            return mMarker.getSubtitle();
        }

        public String getImageUrl(int width, int height) {
            return mMarker.getThumbUri(width, height);
        }

        @Override
        public String getLocationName() {
            // Always null, so marker rows show their subtitle, and the search matches only their
            // title.
            return null;
        }

        public int getPlaceholderRes() {
            return R.drawable.placeholder_place;
        }

        public String getTag() {
            return null;
        }

        @Override
        public boolean isDownloaded() {
            return false;
        }
    }

    static class IconListItem extends AbstractFlexibleItem<IconListItem.ViewHolder> implements
            ISectionable<IconListItem.ViewHolder, HeaderItem>, IFilterable, Serializable, Comparable<IconListItem> {

        private static final long serialVersionUID = -2034431947462326195L;

        /**
         * The section is fixed at construction. mItemHeight is used for both the width and the
         * height of the image request.
         */
        final IconListItemData mItem;
        final int mItemHeight;
        final HeaderItem mHeader;

        public IconListItem(IconListItemData item, int height, HeaderItem header) {
            this.mItem = item;
            this.mItemHeight = height;
            this.mHeader = header;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_item;
        }

        @Override
        public boolean equals(Object o) {
            // Neither data class overrides equals, so two rows are equal only when they wrap the
            // same data object. Rows from different reloads are never equal.
            return o instanceof IconListItem && mItem.equals(((IconListItem) o).mItem) ;
        }

        @Override
        public HeaderItem getHeader() {
            return mHeader;
        }

        /**
         * Intentionally empty. Rows keep the header given at construction and ignore any header
         * the adapter tries to assign.
         */
        @Override
        public void setHeader(HeaderItem header) {
        }

        @Override
        public int compareTo(@NonNull IconListItem o) {
            int compare;
            // Items are ordered by their headers first. Within one section a guide always sorts
            // before a marker.
            if ((compare = mHeader.compareTo(o.mHeader)) != 0)
                return compare;
            // Reached only when both headers compare as equal.
            if (mItem instanceof IconListGuide && o.mItem instanceof IconListMarker) {
                return -1;
            } else if (mItem instanceof IconListMarker && o.mItem instanceof IconListGuide) {
                return 1;
            }

            // Then items are ordered by ascending distance. Negative (unknown)
            // distances go last, and two unknown distances are ordered by title ignoring case.
            float d1 = this.mItem.getDistance();
            float d2 = o.mItem.getDistance();

            if (d1 < 0 && d2 < 0) {
                return StringUtil.compareIgnoreCase(this.mItem.getTitle(), o.mItem.getTitle());
            } else if (d1 < 0) {
                return 1;
            } else if (d2 < 0) {
                return -1;
            } else {
                return Float.compare(d1, d2);
            }
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public boolean filter(Serializable serializable) {
            // The constraint must be a String. A row matches when its title or location name
            // contains the text, ignoring case.
            String text = (String) serializable;
            return StringUtils.containsIgnoreCase(mItem.getTitle(), text) || StringUtils.containsIgnoreCase(mItem.getLocationName(), text);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            final int placeholderRes = mItem.getPlaceholderRes();
            // The same drawable covers both loading and failure, cropped to fill the square image.
            holder.image.getHierarchy().setPlaceholderImage(placeholderRes, ScalingUtils.ScaleType.CENTER_CROP);
            holder.image.getHierarchy().setFailureImage(placeholderRes, ScalingUtils.ScaleType.CENTER_CROP);
            holder.image.setImageURI(Uri.parse(mItem.getImageUrl(mItemHeight, mItemHeight)));

            holder.title.setText(mItem.getTitle());
            // The location name is preferred. The subtitle is shown only when the location name is
            // null or empty.
            if (StringUtils.isNotEmpty(mItem.getLocationName())) {
                holder.subtitle.setText(mItem.getLocationName());
            } else {
                holder.subtitle.setText(mItem.getSubtitle());
            }

            float distance = mItem.getDistance();
            // Distances are shown in meters below 1000, with one decimal place below 3000, and
            // rounded to whole kilometers above that. For example, 850 gives "850 m", 2400 gives
            // "2.4 Km" and 12600 gives "13 Km".
            if (distance < 0) {
                holder.distance.setText("");
            } else if (distance < 1000) {
                holder.distance.setText(String.format(Locale.US, "%.0f m", distance));
            } else if (distance < 3000) {
                holder.distance.setText(String.format(Locale.US, "%.1f Km", distance / 1000));
            } else {
                holder.distance.setText(String.format(Locale.US, "%.0f Km", distance / 1000));
            }

            String tag = mItem.getTag();
            if (StringUtils.isNotEmpty(tag)) {
                holder.tag.setVisibility(View.VISIBLE);
                // Opaque red in ARGB.
                holder.tag.setTextColor(0xffff0000);
                holder.tag.setText(tag);
            } else {
                holder.tag.setVisibility(View.GONE);
            }

            holder.downloaded.setVisibility(mItem.isDownloaded() ? View.VISIBLE : View.GONE);
        }

        static class ViewHolder extends FlexibleViewHolder {

            final SimpleDraweeView image;
            final TextView title;
            final TextView subtitle;
            final TextView distance;
            final TextView tag;
            final View downloaded;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                image = view.findViewById(R.id.guide_image);
                title = view.findViewById(R.id.guide_title);
                subtitle = view.findViewById(R.id.guide_subtitle);
                distance = view.findViewById(R.id.guide_distance);
                tag = view.findViewById(R.id.guide_tag);
                downloaded = view.findViewById(R.id.guide_downloaded);
            }
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Headers and other item types are ignored, but the click is still reported as handled.
        final AbstractFlexibleItem item = mAdapter.getItem(position);
        if (item instanceof IconListItem) {
            IconListItem iconListItem = (IconListItem) item;
            IconListItemData data = iconListItem.mItem;
            if (data instanceof IconListGuide) {
                ((GuideListFragCallback) requireActivity()).openGuide(((IconListGuide) data).mItem);
            } else if (data instanceof IconListMarker) {
                ((GuideListFragCallback) requireActivity()).openMarker(((IconListMarker) data).mMarker);
            }
        }
        return true;
    }

    /**
     * The host activity must implement this interface. Every call site casts requireActivity() to
     * it, and the cast fails otherwise.
     */
    public interface GuideListFragCallback {

        void openGuide(LfyCatalogItem guide);

        void redeemCode(String code);

        void hideRedeemBar();

        void showRedeemBar();

        void openMarker(MapMarker marker);
    }
}
