/*
 * Builds a category from a JSON object, choosing one localized title, and links to its parent by
 * id through the shared MarkerManager. The icon Uri is transient, so after deserialization
 * getIconUri rebuilds it lazily from the stored image name. Equality and hashing use the id alone,
 * while sorting puts show-on-top categories first and then orders by title ignoring case. isPOI is
 * inherited along the parent chain, and DisplayType decides whether markers appear on the map, the
 * list or both.
 */
package com.cynovik.sdk.core.model;

import android.net.Uri;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerCategory implements Serializable, Comparable, IconCategory<MarkerCategory> {

    private static final long serialVersionUID = -5556079162418392502L;

    private int mId;
    private String mUniqueName;
    private String mImage;
    /**
     * Transient, so it is not serialized; getIconUri rebuilds it from mImage when it is null.
     */
    private transient Uri mImageUri;

    private String mTitle;
    private int mParentId;
    private boolean mShowOnTop;
    private boolean mIsPOI;
    private DisplayType mDisplayType;

    public MarkerCategory(String i18n, JSONObject categoryInfo) throws JSONException {
        mId = categoryInfo.getInt("id");
        // Falls back to the id as text when unique_name is missing, e.g. id 7 gives "7".
        mUniqueName = categoryInfo.optString("unique_name", String.valueOf(mId));
        // getString throws JSONException when image is absent, so the key is required even if its
        // value is blank.
        mImage = categoryInfo.getString("image");

        if(StringUtils.isNotBlank(mImage)) mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));

        JSONObject titleInfo = categoryInfo.getJSONObject("title");
        // A sole title entry is used whatever its key; otherwise the requested language is used,
        // and failing that the first key the iterator yields.
        if (titleInfo.length() == 1) {
            mTitle = titleInfo.getString(titleInfo.keys().next());
        } else if (titleInfo.has(i18n)) {
            mTitle = titleInfo.getString(i18n);
        } else {
            mTitle = titleInfo.getString(titleInfo.keys().next());
        }

        // 0 marks a top-level category; getParent and isPOI both rely on this.
        mParentId = categoryInfo.has("parent") ? categoryInfo.getInt("parent") : 0;

        // Only top-level categories can be shown on top; a child's show_on_top value is ignored.
        mShowOnTop = mParentId == 0 && categoryInfo.has("show_on_top") && categoryInfo.getBoolean("show_on_top");
        mIsPOI = categoryInfo.optBoolean("is_poi", false);
        String displayTypeName = categoryInfo.optString("display_type", DisplayType.BOTH.name());
        // An unknown display_type name is printed and replaced by BOTH.
        try {
            mDisplayType = DisplayType.valueOf(displayTypeName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mDisplayType = DisplayType.BOTH;
        }
    }

    /**
     * @return category id is unique within a project
     */
    @Override
    public int getId() {
        return mId;
    }

    /**
     * @return unique name for the category
     * @see #getId()
     */
    public String getUniqueName() {
        return mUniqueName;
    }

    /**
     * @return may be an url encoded category name
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return null if it is a top category
     */
    @Override
    public MarkerCategory getParent() {
        return mParentId == 0 ? null : ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mParentId);
    }

    /**
     * @return display icon uri, may be null
     */
    @Override
    public Uri getIconUri() {
        if (mImageUri == null && StringUtils.isNotBlank(mImage)) mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));
        return mImageUri;
    }

    /**
     * @return category which should on top
     */
    @Override
    public boolean shouldShowOnTop() {
        return mShowOnTop;
    }

    public boolean isPOI() {
        // A child takes its POI flag from its parent, recursively up to the top-level category,
        // whereas getIsPOI returns this category's own flag.
        return mParentId == 0 ? mIsPOI : getParent().isPOI();
    }

    public boolean getIsPOI() { return mIsPOI; }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // Categories are equal when their ids match, consistent with hashCode returning the id.
        return o instanceof MarkerCategory && this.mId == ((MarkerCategory) o).mId;
    }

    @Override
    public int compareTo(Object another) {
        // Anything that is not a MarkerCategory gets 1, placing this category after it.
        if (another instanceof MarkerCategory) {
            if (this.mShowOnTop != ((MarkerCategory) another).mShowOnTop) {
                return this.mShowOnTop ? -1 : 1;
            } else {
                return StringUtil.compareIgnoreCase(this.mTitle, ((MarkerCategory) another).mTitle);
            }
        }
        return 1;
    }

    public enum DisplayType {
        /**
         * show markers both on list and map
         */
        BOTH,
        /**
         * show markers only in list.
         */
        LIST,
        /**
         * show markers only on map
         */
        MAP;

        /**
         * BOTH counts for both the map and the list.
         */
        public boolean showOnMap() {
            return this == BOTH || this == MAP;
        }
        public boolean showOnList() {
            return this == BOTH || this == LIST;
        }
    }
}
