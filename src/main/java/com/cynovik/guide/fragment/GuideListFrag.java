/*
 * Shows the guide catalog as a searchable list split into sections. Each reload builds one
 * GuideItem per catalog item and puts it in a fixed section (downloaded tours, downloaded games,
 * nearby, tours, games) based on its download state and its distance from the last known location.
 * It then sorts the items by section and then by distance or title, and gives them to a
 * FlexibleAdapter that has sticky headers. The list reloads on resume, when a location arrives,
 * and when the catalog or download cache reports a change; typing in the search view filters it.
 * The host activity must implement GuideListFragCallback: it receives item taps, search focus
 * changes and any pending deep-link guide or invitation code.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class GuideListFrag extends Fragment implements FlexibleAdapter.OnItemClickListener {
    private static final String TAG = "GuideList";
    /**
     * The second argument is the sort order of the section, and HeaderItem equality goes by title
     * resource, so every item in a section shares one header instance.
     */
    private static HeaderItem sDownloadedTours = new HeaderItem(R.string.section_title_downloaded_tours, 0);
    private static HeaderItem sDownloadedGames = new HeaderItem(R.string.section_title_downloaded_games, 1);
    private static HeaderItem sNearby = new HeaderItem(R.string.section_title_nearby, 2);
    private static HeaderItem sTours = new HeaderItem(R.string.section_title_tours, 3);
    private static HeaderItem sGames = new HeaderItem(R.string.section_title_games, 4);
    private FlexibleAdapter<GuideItem> mAdapter;
    private Location mLastLocation;
    /**
     * Reused between reloads while the catalog size stays the same, and replaced when the size
     * changes.
     */
    private GuideItem[] mGuides;
    private String mSearchText;
    /**
     * onPause disposes this and puts in a new one, because a disposed CompositeDisposable
     * immediately disposes anything added to it afterwards.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private FusedLocationProviderClient mFusedLocationClient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The client must exist before the permission check, because a check that passes calls
        // getLastLocation right away.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        GuideListFragPermissionsDispatcher.getLastLocationWithPermissionCheck(this);
    }

    @SuppressLint("MissingPermission")
    void getLastLocation() {
        // A location stores the result and reloads, so distances and the nearby section take it
        // into account; errors are only logged.
        mDisposable.add(LocationUtil.lastLocation(mFusedLocationClient).subscribe(
                location -> {
                    mLastLocation = location;
                    reloadGuides();
                },
                throwable -> Log.e(TAG, "get last location error", throwable))
        );
    }

    /**
     * Shared by both update streams in onResume; any emitted value triggers a reload, and the
     * value itself is ignored.
     */
    private final Consumer mConsumer = o -> {
        reloadGuides();
    };

    @Override
    public void onResume() {
        super.onResume();
        reloadGuides();
        hideKeyboard();
        // These subscriptions are made on every resume and dropped in onPause, so catalog and
        // cache changes reload the list only while the fragment is resumed.
        mDisposable.addAll(
                LfyMaster.getInstance().getCatalogManager().observeUpdates().subscribe(mConsumer),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus().subscribe(mConsumer));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GuideListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This also cancels a location lookup from onAttach that has not finished yet.
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    private void hideKeyboard() {
        // Moves focus from the search field to the focus_clean view. It needs the fragment's view
        // to exist.
        getView().findViewById(R.id.search_view).clearFocus();
        getView().findViewById(R.id.focus_clean).requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_list, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts with no items, and reloadGuides fills it; it is created with the raw type, which
        // is why the unchecked warning is suppressed.
        mAdapter = new FlexibleAdapter(null);
        mAdapter.addListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity())
                .withOffset(1).withBottomEdge(true));

        mAdapter
                .setLongPressDragEnabled(true)
                .setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true);

        SearchView searchView = view.findViewById(R.id.search_view);
        searchView.setBackgroundColor(Color.WHITE);
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // The host hides its redeem bar while the search field has focus and shows it again
            // when focus leaves.
            if (hasFocus) {
                ((GuideListFragCallback) getActivity()).hideRedeemBar();
            } else {
                ((GuideListFragCallback) getActivity()).showRedeemBar();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The lowercased text is both logged and used as the adapter filter, and
                // GuideItem.filter ignores case.
                mSearchText = newText.toLowerCase();
                updateGuideList();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter.removeListener(this);
        mAdapter = null;
    }

    public interface GuideListFragCallback {
        void openGuide(LfyCatalogItem guideModel);
        void hideRedeemBar();
        void showRedeemBar();
        void redeemCode(String code);
    }

    public void reloadGuides() {
        // Item height in pixels for 100 dp; for example, a density of 2.0 gives 200. It sets the
        // image size and is also used to judge whether the list fits on screen.
        final int iconSize = (int) (100 * getResources().getDisplayMetrics().density);
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        // Until the catalog has loaded, the method returns and leaves the current list as it is.
        if (catalogManager.getCatalogItems() == null) {
            return;
        }
        int index = 0;
        int size = catalogManager.getCatalogItems().size();
        if (mGuides == null || mGuides.length != size) {
            mGuides = new GuideItem[size];
        }
        for (LfyCatalogItem guide : LfyMaster.getInstance().getCatalogManager().getCatalogItems()) {
            // A downloaded guide goes to the downloaded games or downloaded tours section.
            // Otherwise a distance above 0 and below 9000 puts it in nearby, and anything else,
            // including a negative distance, goes to games or tours. For example, 500 is nearby
            // and 12000 is not.
            final float distance = guide.getDistance(mLastLocation);
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(guide)) {
                mGuides[index++] = new GuideItem(guide, iconSize, guide.isGame() ? sDownloadedGames : sDownloadedTours);
            } else if (distance > 0 && distance < 9000) {
                mGuides[index++] = new GuideItem(guide, iconSize, sNearby);
            } else {
                mGuides[index++] = new GuideItem(guide, iconSize, guide.isGame() ? sGames : sTours);
            }
        }
        try {
            // Orders items by section and then by distance or title (see GuideItem.compareTo). If
            // the sort throws IllegalArgumentException, the error is logged and sent to
            // Crashlytics with the location, and the array is shown in whatever order it was left.
            Arrays.sort(mGuides);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "sort guides failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), e);
            Crashlytics.logException(new IllegalArgumentException("sort failed, location: " + (mLastLocation != null ?
                    mLastLocation.toString() : "null"), e));
        }

        mAdapter.updateDataSet(Arrays.asList(mGuides));
        View view = getView();
        if (view != null) {
            // Search is hidden when every item fits in the view. For example, 5 items at 200 px
            // need 1000 px, which is less than a 1200 px view, so search is hidden; 7 items would
            // show it.
            view.findViewById(R.id.search_view).setVisibility(iconSize * mGuides.length < view.getMeasuredHeight() ? View.GONE : View.VISIBLE);
        }
        // Applies the current search text again to the new data.
        updateGuideList();

        // A pending deep-link guide is opened if the catalog contains it; otherwise a pending
        // invitation code is redeemed. Each value is cleared after use so it acts only once, but a
        // guide id that is not found stays set and is tried again on the next reload.
        if (StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) && catalogManager.findGuideById(GuideApp.sBranchOpenGuideId)
                != null) {
            ((GuideListFragCallback) getActivity()).openGuide(catalogManager.findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        } else if (StringUtils.isNotBlank(GuideApp.sBranchInvitation)) {
            ((GuideListFragCallback) getActivity()).redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }
    }

    private void updateGuideList() {
        // Only non-empty searches are logged as events, but an empty or null text still resets the
        // filter.
        if (StringUtils.isNotEmpty(mSearchText)) {
            EventUtil.logSearch(getContext(), mSearchText);
        }
        mAdapter.setFilter(mSearchText);
        mAdapter.filterItems();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // If getItem returns null, nothing opens; the click counts as handled either way.
        GuideItem guideItem = mAdapter.getItem(position);
        if (guideItem != null) {
            ((GuideListFragCallback) getActivity()).openGuide(guideItem.mItem);
        }
        return true;
    }

    static class HeaderItem extends AbstractHeaderItem<HeaderItem.ViewHolder> implements
            IFilterable, Comparable<HeaderItem> {
        final int mTitleRes;
        final int mOrder;

        public HeaderItem(int titleRes, int order) {
            super();
            setEnabled(false);
            mTitleRes = titleRes;
            mOrder = order;
        }

        @Override
        public boolean equals(Object o) {
            // Two headers are equal when they share a title resource, whatever their order value.
            return (o instanceof HeaderItem && mTitleRes == ((HeaderItem) o).mTitleRes);
        }

        @Override
        public int compareTo(@NonNull HeaderItem o) {
            // Orders run from 0 to 4, so the subtraction cannot overflow, and the lower order
            // sorts first.
            return mOrder - o.mOrder;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object>
                payloads) {
            holder.title.setText(mTitleRes);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_header;
        }


        @Override
        public boolean filter(Serializable constraint) {
            // Headers never match the search text on their own.
            return false;
        }

        static class ViewHolder extends FlexibleViewHolder {
            TextView title;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                // Passes true for the sticky-header flag of the holder.
                super(view, adapter, true);
                title = (TextView) view;
            }
        }
    }

    static class GuideItem extends AbstractFlexibleItem<GuideItem.ViewHolder> implements IFilterable, ISectionable<GuideItem
            .ViewHolder, HeaderItem>, Serializable, Comparable<GuideItem> {
        private static final long serialVersionUID = -2034431947462326195L;
        final LfyCatalogItem mItem;
        final int mItemHeight;
        final HeaderItem mHeader;

        public GuideItem(LfyCatalogItem item, int itemHeight, HeaderItem header) {
            mItem = item;
            mItemHeight = itemHeight;
            mHeader = header;
        }

        /**
         * Does nothing: the header is fixed when reloadGuides builds the item.
         */
        @Override
        public void setHeader(HeaderItem header) {
        }

        @Override
        public HeaderItem getHeader() {
            return mHeader;
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the catalog item, so a GuideItem rebuilt for the same guide equals the
            // old one.
            return (o instanceof GuideItem && mItem.equals(((GuideItem) o).mItem));
        }

        @Override
        public int compareTo(@NonNull GuideItem o) {
            // Compares sections first, then the values from getDistance(null), where a negative
            // value means unknown. Two unknown distances sort by title ignoring case, an unknown
            // distance sorts after a known one, and otherwise the nearer item comes first; for
            // example, 300 sorts before 800, and 800 before -1.
            int i = mHeader.compareTo(o.mHeader);
            if (i != 0) {
                return i;
            }

            float distance1 = mItem.getDistance(null);
            float distance2 = o.mItem.getDistance(null);
            if (distance1 < 0 && distance2 < 0) {
                return mItem.getDefaultLocale().getTitle().compareToIgnoreCase(o.mItem.getDefaultLocale().getTitle());
            }

            if (distance1 < 0) {
                return 1;
            } else if (distance2 < 0) {
                return -1;
            }
            return distance1 < distance2 ? -1 : 1;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {

            // Asks for an image whose width and height both equal the item height, matching the
            // square aspect set in the holder.
            holder.image.setImageURI(Uri.parse(mItem.getImageUrl(mItemHeight, mItemHeight)));

            LfyCatalogItem.LocaleResource localeResource = mItem.getDefaultLocale();
            holder.title.setText(localeResource.getTitle());
            // Uses the location name as the second line, and falls back to the subtitle when the
            // name is null or empty.
            if (StringUtils.isNotEmpty(localeResource.getLocationName())) {
                holder.subtitle.setText(localeResource.getLocationName());
            } else {
                holder.subtitle.setText(localeResource.getSubtitle());
            }

            final float distance = mItem.getDistance(null);
            // A negative distance leaves the label blank. Below 1000 it shows whole metres, below
            // 3000 kilometres with one decimal, and above that whole kilometres: 850 gives "850
            // m", 2345 gives "2.3 Km" and 12000 gives "12 Km".
            if (distance < 0) {
                holder.distance.setText("");
            } else if (distance < 1000) {
                holder.distance.setText(String.format(Locale.US, "%.0f m", distance));
            } else if (distance < 3000) {
                holder.distance.setText(String.format(Locale.US, "%.1f Km", distance / 1000));
            } else {
                holder.distance.setText(String.format(Locale.US, "%.0f Km", distance / 1000));
            }

            LfyMaster.LfyPaymentManager paymentManager = LfyMaster.getInstance().getPaymentManager();
            // The price tag is hidden for guides that are downloaded, free or bought. Otherwise it
            // shows in red the symbol for the currency code from getCurrency, which
            // Currency.getInstance requires to be an ISO 4217 code, followed by the price.
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mItem) || mItem.isFree() || paymentManager
                    .isGuideBought(mItem)) {
                holder.tag.setVisibility(View.GONE);
            } else {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setTextColor(Color.RED);
                holder.tag.setText(String.format("%s %s", Currency.getInstance(paymentManager.getCurrency(mItem)).getSymbol(),
                        paymentManager.getPrice(mItem)));
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_item;
        }

        @Override
        public boolean filter(Serializable constraint) {
            // Matches when the text appears in the title, subtitle or location name, ignoring
            // case; a null field does not match.
            String text = (String) constraint;
            LfyCatalogItem.LocaleResource locate = mItem.getDefaultLocale();
            return StringUtils.containsIgnoreCase(locate.getTitle(), text) || StringUtils.containsIgnoreCase(locate.getSubtitle(),
                    text) || StringUtils.containsIgnoreCase(locate.getLocationName(), text);
        }

        static class ViewHolder extends FlexibleViewHolder {
            final SimpleDraweeView image;
            final TextView title;
            final TextView subtitle;
            final TextView distance;
            final TextView tag;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                image = view.findViewById(R.id.guide_image);
                // Forces the guide image to be square.
                image.setAspectRatio(1.0f);
                title = view.findViewById(R.id.guide_title);
                subtitle = view.findViewById(R.id.guide_subtitle);
                distance = view.findViewById(R.id.guide_distance);
                tag = view.findViewById(R.id.guide_tag);
            }
        }
    }
}
