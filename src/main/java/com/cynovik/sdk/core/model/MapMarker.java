/*
 * Builds a map point from a marker plist dictionary. The pin image, thumbnail and index page are
 * resolved to files through LfyResource, and one locale block supplies the title, subtitle, URL
 * and index page. isArrived compares the distance to the stored activation radius, and getCategory
 * looks the category up in the shared MarkerManager. Custom writeObject and readObject handle a
 * subset of fields in a fixed order: the thumbnail path and size are not written, so a restored
 * marker has no thumbnail. Markers sort by title.
 */
package com.cynovik.sdk.core.model;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MapMarker implements Serializable, Comparable<MapMarker> {

    private static final long serialVersionUID = -8182334105064680132L;
    
    private static final String TAG = MapMarker.class.getName();

    private String mId;
    private Coordinate mPosition;

    private String mType;
    private float mActivationRadius;
    private boolean mFullWidth;
    private String mImagePath;

    private String mThumbPath;
    private int mThumbWidth;
    private int mThumbHeight;

    private String mTitle;
    private String mSubtitle;
    private String mUrl;
    private String mIndexPage;

    private int mCategoryId;
    private int mTourCategoryId;

    /**
     * Serializable
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order here must match readObject field for field; changing one without the
        // other misreads restored markers. Only the position's latitude and longitude are stored.
        out.writeObject(mId);

        out.writeDouble(mPosition.latitude);
        out.writeDouble(mPosition.longitude);

        out.writeObject(mImagePath);

        out.writeObject(mType);

        out.writeInt(mCategoryId);

        out.writeInt(mTourCategoryId);

        out.writeObject(mTitle);
        out.writeObject(mSubtitle);
        out.writeObject(mIndexPage);
        out.writeObject(mUrl);

        out.writeFloat(mActivationRadius);
        out.writeBoolean(mFullWidth);
    }

    /**
     * Reads back in exactly the order writeObject wrote; the thumbnail fields keep their defaults
     * of null and zero.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mId = (String) in.readObject();
        mPosition = new Coordinate(in.readDouble(), in.readDouble());
        mImagePath = (String) in.readObject();
        mType = (String) in.readObject();
        mCategoryId = in.readInt();
        mTourCategoryId = in.readInt();
        mTitle = (String) in.readObject();
        mSubtitle = (String) in.readObject();
        mIndexPage = (String) in.readObject();
        mUrl = (String) in.readObject();
        mActivationRadius = in.readFloat();
        mFullWidth = in.readBoolean();
    }

    public MapMarker(String locale, PListDict markerInfo) {
        // The integer id is required; it is stored as its decimal string and parsed back to a long
        // in getId.
        mId = String.valueOf(markerInfo.getConfigurationInteger("id").getValue());

        mCategoryId = PListUtils.getIntWithDefault(markerInfo, "category", 0);
        mTourCategoryId = PListUtils.getIntWithDefault(markerInfo, "tour_category", 0);

        // Latitude and longitude are narrowed to float before going into Coordinate, so some
        // double precision is lost.
        mPosition = new Coordinate(((PListReal) markerInfo.getConfigurationObject("latitude")).getValue().floatValue(),
                ((PListReal) markerInfo.getConfigurationObject("longitude")).getValue().floatValue());

        mType = markerInfo.getConfiguration("type").getValue();

        // The radius is read only when activation_radius is a real; otherwise it stays 0, and
        // isArrived then holds only at distance 0.
        if (markerInfo.getConfigurationObject("activation_radius") instanceof PListReal)
            mActivationRadius = ((PListReal) markerInfo.getConfigurationObject("activation_radius")).getValue();

        mFullWidth = PListUtils.getBooleanWithDefault(markerInfo, "full_width", false);

        // prefer the '@2x' variant of the image when it exists
        mImagePath = PListUtils.getStringOrNull(markerInfo, "custom_image");
        if (mImagePath != null && mImagePath.length() != 0) {

            String fileName2x = mImagePath.substring(0, mImagePath.lastIndexOf('.')) + "@2x" + mImagePath.substring(mImagePath.lastIndexOf('.'));
            File file2x = LfyResource.getMapResourceFor(fileName2x);
            if (file2x.exists() && file2x.isFile()) {
                mImagePath = file2x.getAbsolutePath();
            } else {
                mImagePath = LfyResource.getMapResourceFor(mImagePath).getAbsolutePath();
            }
        }

        // A path that does not point to an existing file ends as null, so getMarkerPinPath returns
        // null rather than a path to nothing.
        if (mImagePath == null || mImagePath.length() == 0 || !new File(mImagePath).exists())
            mImagePath = null;

        mThumbPath = PListUtils.getStringOrNull(markerInfo, "thumb_image");
        if (StringUtils.isNotBlank(mThumbPath)) {
            File thumbPath = LfyResource.getMapResourceFor(mId + "/" + mThumbPath);
            mThumbPath = "file://" + thumbPath.getAbsolutePath();
            BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image size without allocating
            // pixels; if decoding fails, outWidth and outHeight are -1.
            thumbOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbPath.getAbsolutePath(), thumbOptions);
            mThumbWidth = thumbOptions.outWidth;
            mThumbHeight = thumbOptions.outHeight;
        } else {
            mThumbPath = null;
        }

        PListDict infoI18n = (PListDict) markerInfo.getConfigurationObject("locales");
        PListDict info;
        // A single locale block is used as is. Otherwise the requested locale is used if its title
        // is non-empty, else the first block with a non-empty title, else the first block.
        if (infoI18n.size() == 1) {
            info = (PListDict) infoI18n.values().iterator().next();
        } else {
            info = infoI18n.containsKey(locale) ? (PListDict) infoI18n.getConfigurationObject(locale) : null;
            if (info == null || info.getConfiguration("title") == null || info.getConfiguration("title").getValue().length() == 0) {
                info = null;
                for (PListObject object : infoI18n.values()) {
                    info = (PListDict) object;
                    if (info.getConfiguration("title") != null && info.getConfiguration("title").getValue().length() != 0) {
                        break;
                    } else {
                        info = null;
                    }
                }
            }
            if (info == null)
                info = (PListDict) infoI18n.values().iterator().next();

        }
        // title, subtitle, url and index_page must all exist in the chosen block, since getValue
        // is called on each without a null check.
        mTitle = info.getConfiguration("title").getValue();
        mSubtitle = info.getConfiguration("subtitle").getValue();
        mUrl = info.getConfiguration("url").getValue();

        if (mUrl != null && mUrl.length() == 0)
            mUrl = null;

        if (mUrl != null && !mUrl.contains("://"))
            mUrl = "http://" + mUrl;

        mIndexPage = info.getConfiguration("index_page").getValue();
        // The index page name is resolved under the marker's id folder and stored as an absolute
        // path.
        mIndexPage = LfyResource.getMapResourceFor(mId + "/" + mIndexPage).getAbsolutePath();
    }

    public String getMarkerPinPath() {
        return mImagePath;
    }

    public long getId() {
        return Long.parseLong(mId);
    }

    public String getType() {
        return mType;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getIndexPage() {
        return mIndexPage;
    }

    public String getUrl() {
        return mUrl;
    }

    public Uri getThumbUri() {
        return mThumbPath != null ? Uri.parse(mThumbPath) : null;
    }

    public String getThumbUri(int width, int height) {
        return mThumbPath;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public boolean isFullWidth() {
        return mFullWidth;
    }

    public float getActivationRadius() {
        return mActivationRadius;
    }

    public boolean isArrived(Location location) {
        return isArrived(location.getLatitude(), location.getLongitude());
    }

    /**
     * Location.distanceBetween writes the distance in metres into results[0]; the marker counts as
     * reached at or inside the radius, e.g. 8 m with radius 10 is arrived.
     */
    public boolean isArrived(double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, mPosition.latitude, mPosition.longitude, results);
        return results[0] <= mActivationRadius;
    }

    public MarkerCategory getCategory() {
        // Resolves the category id through the singleton's MarkerManager on every call, so the
        // manager must be set up before this is used.
        return ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mCategoryId);
    }

    public int getTourCategoryId() {
        return mTourCategoryId;
    }

    @Override
    public int compareTo(MapMarker another) {
        // Orders by title with String.compareTo, which is case-sensitive; a null title throws.
        return mTitle.compareTo(another.mTitle);
    }
}
