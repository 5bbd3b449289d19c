/*
 * Shows a grid of icon items grouped under category headers and lets the user toggle subcategories
 * to show or hide their items. The subclass supplies the items, the title and the detail action.
 * initItems groups those items into a sorted tree of ItemCategory objects. IconListAdapter then
 * flattens that tree into one list of headers, items and null spacers, which the RecyclerView
 * reads by position. onResume rebuilds the tree each time, so the grid reflects the current result
 * of getItems.
 */
package com.cynovik.guide.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.collection.SparseArrayCompat;
import android.widget.Space;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.model.IconCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IconListFrag extends Fragment {

    private static final String TAG = "IconListFrag";

    /**
     * Top-level groups in display order, rebuilt by initItems and read by the adapter whenever it
     * flattens.
     */
    private List<ItemCategory> mCategories = new ArrayList<>();

    /**
     * Created once in the constructor and kept across view recreation, so the flattened list
     * outlives any one RecyclerView.
     */
    private IconListAdapter mAdapter;

    /**
     * Columns in the grid; also the span a header takes and the row width used when padding each
     * group with spacers.
     */
    private int mSpanCount;

    /**
     * Background for subcategory icons whose items are shown; unselected ones get 0.
     */
    private static final int BG_SELECTED_CATEGORY = 0x330562F7;

    public IconListFrag() {
        // Tablets get four columns and other devices three.
        mSpanCount = GuideApp.sIsTablet ? 4 : 3;
        mAdapter = new IconListAdapter();
    }

    public abstract void navUp();

    @Override public void onResume() {
        super.onResume();
        // Reloads from getItems on each resume, so changes made while the fragment was paused
        // appear.
        notifyItemsChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView rv = new RecyclerView(getActivity());
        rv.setBackgroundColor(Color.WHITE);
        rv.setHasFixedSize(true);
        // The adapter survives view recreation and may still have observers from an earlier
        // RecyclerView. Setting stable ids while observers exist throws, so it is set only the
        // first time.
        if (!mAdapter.hasStableIds()) {
            mAdapter.setHasStableIds(true);
        }
        rv.setAdapter(mAdapter);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), mSpanCount);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        // Headers span the full row and every other cell spans one column.
        manager.setSpanSizeLookup(mAdapter.mSpanSizeLookup);
        rv.setLayoutManager(manager);
        return rv;
    }

    @SuppressWarnings("unchecked")
    private IconItem[] toArray(List<IconItem> list) {
        // A null list yields null, so a group with no items placed directly in it ends up with a
        // null items array.
        return list != null ? list.toArray(new IconItem[list.size()]) : null;
    }

    /**
     * Items are grouped by their category's parent when it has one, else by their own category;
     * only one level is lifted. Each group is then split by each item's own category id. With one
     * distinct id, the group becomes a flat category. Otherwise every id other than the group's
     * becomes a subcategory. The group keeps only the items filed directly under it, which may be
     * none.
     */
    private void initItems() {
        mCategories.clear();
        List<IconItem> list = getItems();
        // getItems must not return null, since its size is read here.
        Map<IconCategory, List<IconItem>> tmpMap = new HashMap<>(list.size());
        for (IconItem item : list) {
            IconCategory category = item.getCategory();
            if (category.getParent() != null) {
                category = category.getParent();
            }
            if (tmpMap.containsKey(category)) {
                List<IconItem> items = tmpMap.get(category);
                items.add(item);
            } else {
                List<IconItem> items = new ArrayList<>(10);
                items.add(item);
                tmpMap.put(category, items);
            }
        }

        for (Map.Entry<IconCategory, List<IconItem>> entry : tmpMap.entrySet()) {
            SparseArrayCompat<IconCategory> map1 = new SparseArrayCompat<>();
            SparseArrayCompat<List<IconItem>> map2 = new SparseArrayCompat<>();
            for (IconItem item : entry.getValue()) {
                List<IconItem> items = map2.get(item.getCategory().getId());
                if (items == null) {
                    items = new ArrayList<>();
                    map1.put(item.getCategory().getId(), item.getCategory());
                    map2.put(item.getCategory().getId(), items);
                }
                items.add(item);
            }
            // A single distinct category means every item in the group shares one category, so no
            // subcategory row is needed.
            if (map1.size() == 1) {
                mCategories.add(new ItemCategory(entry.getKey(), null,
                        toArray(entry.getValue())));
            } else {
                List<ItemCategory> subCategories = new ArrayList<>(map1.size());
                for (int i = 0, size = map1.size(); i < size; i++) {
                    IconCategory cate = map1.valueAt(i);
                    // Items filed directly under the top category stay in its own items array
                    // rather than forming a subcategory.
                    if (cate.getId() != entry.getKey().getId()) {
                        subCategories.add(new ItemCategory(cate, null,
                                toArray(map2.get(cate.getId()))));
                    }
                }
                mCategories.add(new ItemCategory(entry.getKey(),
                        subCategories.toArray(
                                new ItemCategory[subCategories.size()]),
                        toArray(map2.get(entry.getKey().getId()))));
            }
        }
        // Ordering follows IconCategory's compareTo, not the arbitrary HashMap iteration order.
        Collections.sort(mCategories);
        mAdapter.refreshIconItems();
    }

    protected abstract void openDetail(IconItem item);

    protected abstract List<IconItem> getItems();

    public abstract int getListTitle();

    class IconListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Icon pixel size, read lazily on first view holder creation because resources need an
         * attached fragment; it sizes every image request.
         */
        private int sIconSize = 0;

        /**
         * Flattened rows holding ItemCategory headers, IconItem cells and nulls that pad each
         * group to full rows.
         */
        private List<Object> mItems = new ArrayList<>();

        GridLayoutManager.SpanSizeLookup mSpanSizeLookup =
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The first element of each group is its header, so it always starts a new
                        // row.
                        return mItems.get(position) instanceof ItemCategory ? mSpanCount : 1;
                    }
                };

        private View.OnClickListener mIconItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconItem item = (IconItem) v.getTag();
                openDetail(item);
            }
        };

        private View.OnClickListener mCategoryListener = new View.OnClickListener() {
            @SuppressWarnings("all")
            @Override public void onClick(View v) {
                ItemCategory category = (ItemCategory) v.getTag();
                // Flips whether this subcategory's items are shown, recolors its icon at once,
                // then rebuilds the rows and redraws everything.
                category.selected = !category.selected;
                v.setBackgroundColor(category.selected ? BG_SELECTED_CATEGORY : 0);
                refreshIconItems();
                notifyDataSetChanged();
            }
        };

        /**
         * Each group adds its header, its own items, then the items of each selected subcategory,
         * then null spacers. The spacers add mSpanCount minus delta mod mSpanCount cells. With 3
         * columns and 4 items, 4 mod 3 = 1 adds 2 spacers. With 3 items, or with none, a full row
         * of 3 spacers is added.
         */
        void refreshIconItems() {
            mItems.clear();
            for (ItemCategory cate : mCategories) {
                mItems.add(cate);
                int start = mItems.size();
                if (cate.items != null) {
                    mItems.addAll(Arrays.asList(cate.items));
                }
                if (cate.subCategories != null) {
                    for (ItemCategory subCate : cate.subCategories) {
                        if (subCate.selected) {
                            // Subcategory arrays come from map2 entries that always hold at least
                            // one item, so they are not null here.
                            mItems.addAll(Arrays.asList(subCate.items));
                        }
                    }
                }
                int delta = mItems.size() - start;
                for (int i = mSpanCount; i > delta % mSpanCount; --i) {
                    mItems.add(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Read once and cached for all later binds.
            if (sIconSize == 0) {
                sIconSize = getResources().getDimensionPixelSize(R.dimen.icon_item_size);
            }
            switch (viewType) {
                case 0:
                    View view1 = LayoutInflater.from(getActivity()).inflate(
                            R.layout.icon_list_category_title, parent, false);
                    return new CategoryViewHolder(view1);
                case 1:
                    View view2 = LayoutInflater.from(getActivity()).inflate(
                            R.layout.icon_item, parent, false);
                    view2.setOnClickListener(mIconItemListener);
                    return new ItemViewHolder(view2);
                // View type 2, the null padding cells, gets an empty Space.
                default:
                    Space space = new Space(parent.getContext());
                    return new SpaceViewHolder(space);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder cVH = (CategoryViewHolder) holder;
                SimpleDraweeView imgView = cVH.categoryIcon;
                TextView tv = cVH.categoryTitle;
                ItemCategory category = (ItemCategory) mItems.get(position);
                imgView.setImageURI(category.category.getIconUri());
                tv.setText(category.category.getTitle());

                // The header layout keeps its first two children. Subcategory icons added by an
                // earlier bind are removed so a recycled header does not pile up stale icons.
                ViewGroup ll = (ViewGroup) holder.itemView;
                int childCount = ll.getChildCount();
                for (int i = 2; i < childCount; ++i) {
                    // Removing index 2 repeatedly shifts later children down, so this clears
                    // everything past the second child.
                    ll.removeViewAt(2);
                }
                if (category.subCategories != null) {
                    for (ItemCategory cate : category.subCategories) {
                        // Each subcategory gets a clickable icon tagged with its ItemCategory, so
                        // the shared listener knows which one to toggle.
                        SimpleDraweeView view = new SimpleDraweeView(getActivity());
                        view.setImageURI(cate.category.getIconUri());
                        view.getHierarchy()
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                        view.setBackgroundColor(cate.selected ? BG_SELECTED_CATEGORY : 0);
                        // Sizes are dp converted to pixels. At density 2.0 the icon is 64 px wide
                        // with a 2 px right margin.
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(
                                        (int) (32.f * getResources().getDisplayMetrics().density),
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        params.rightMargin = (int) (1.f *
                                getResources().getDisplayMetrics().density);
                        view.setTag(cate);
                        view.setOnClickListener(mCategoryListener);
                        ll.addView(view, params);
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                IconItem item = (IconItem) mItems.get(position);
                holder.itemView.setTag(item);
                ItemViewHolder iVH = (ItemViewHolder) holder;
                // A new hierarchy is built on every bind so the placeholder and failure image
                // match this item's own placeholder resource.
                iVH.image.setHierarchy(
                        new GenericDraweeHierarchyBuilder(IconListFrag.this.getResources())
                                .setPlaceholderImage(
                                        getResources().getDrawable(
                                                item.getPlaceHolderResource()),
                                        ScalingUtils.ScaleType.CENTER_CROP)
                                .setFailureImage(
                                        getResources().getDrawable(
                                                item.getPlaceHolderResource()),
                                        ScalingUtils.ScaleType.CENTER_CROP)
                                .build()
                );
                // The URL asks for an icon at the cached pixel size, and ResizeOptions scales the
                // decoded bitmap to that size.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(
                        Uri.parse(item.getIconUrl(sIconSize, sIconSize)))
                        .setResizeOptions(new ResizeOptions(sIconSize, sIconSize))
                        .build();
                AbstractDraweeController controller =
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(iVH.image.getController())
                                .setImageRequest(imageRequest)
                                .build();
                iVH.image.setController(controller);
                iVH.title.setText(item.getTitle());
                // The indicator shows only for items reporting isAvailable.
                iVH.indicator.setVisibility(item.isAvailable() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 0 is a header, 1 an icon item and 2 a spacer, matching the cases in
            // onCreateViewHolder.
            Object obj = mItems.get(position);
            //noinspection all
            return obj == null ? 2 : (obj instanceof ItemCategory ? 0 : 1);
        }

        @Override
        public long getItemId(int position) {
            // Headers use the category id shifted into the high 32 bits and spacers use the
            // negated position. Each kind therefore draws ids from a separate range as long as
            // item ids stay non-negative and below 2^32.
            Object obj = mItems.get(position);
            if (obj == null)
                return -position;
            else if (obj instanceof ItemCategory) {
                ItemCategory category = (ItemCategory) obj;
                return (long) category.category.getId() << 32;
            }
            IconItem item = (IconItem) mItems.get(position);
            return item.getId();
        }
    }

    /**
     * Rebuilds the category tree from getItems, refreshes the flat rows, then redraws.
     */
    protected void notifyItemsChanged() {
        initItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws all rows from the current flat list without regrouping; the item argument is not
     * used.
     */
    protected void notifyItemChanged(IconItem item) {
        mAdapter.notifyDataSetChanged();
    }

    static class SpaceViewHolder extends RecyclerView.ViewHolder {

        @SuppressWarnings("deprecation")
        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView categoryIcon;

        TextView categoryTitle;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryIcon = itemView.findViewById(R.id.category_icon);
            categoryTitle = itemView.findViewById(R.id.category_title);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;

        ImageView indicator;

        TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            indicator = itemView.findViewById(R.id.downloaded_indicator);
        }
    }

    /**
     * One node of the category tree. It holds the items shown with its header, an optional array
     * of subcategory nodes, and whether its items are currently shown.
     */
    static class ItemCategory<CATEGORY extends IconCategory<CATEGORY>,
            ITEM extends IconItem<CATEGORY>>
            implements Comparable<ItemCategory<CATEGORY, ITEM>> {
        CATEGORY category;
        boolean selected;
        ITEM[] items;
        ItemCategory[] subCategories;

        ItemCategory(CATEGORY category, ItemCategory[] subCategories, ITEM[] items) {
            this.category = category;
            // Nodes for categories without a parent start selected. Nodes whose category has a
            // parent start selected only when BuildConfig.DEFAULT_SHOW_MARKERS is true.
            this.selected = BuildConfig.DEFAULT_SHOW_MARKERS || category.getParent() == null;
            this.subCategories = subCategories;
            this.items = items;
        }

        @Override
        public int hashCode() {
            // Equality and hash use only the category id, so two nodes for the same category are
            // equal whatever their items or selection.
            return category.getId();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemCategory && ((ItemCategory) o).category.getId() == category.getId();
        }

        @Override
        public int compareTo(ItemCategory<CATEGORY, ITEM> another) {
            // Sorting defers to the categories' own ordering.
            return category.compareTo(another.category);
        }
    }
}
