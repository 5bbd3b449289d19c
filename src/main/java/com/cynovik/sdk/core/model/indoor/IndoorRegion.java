/*
 * Builds one indoor region from a streaming JSON object and exposes it both as a challenge station
 * (lock, score, completion, challenges) and as content (title, description, audio, page, image).
 * fromJson dispatches on each key, passing the guide's locale for text and audio/page fields and
 * turning every asset name into a local file through the guide id and locale. After parsing, the
 * completed flag is the only state changed, through setCompleted. The nested RegionBounds keeps
 * the activation polygon for point hit tests, and getJson writes a subset of the parsed values
 * back out as JSON text.
 */
package com.cynovik.sdk.core.model.indoor;

import android.graphics.RectF;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.util.LfyResource;
import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class IndoorRegion implements ChallengeStation, Content {
    private static final String TAG = "IndoorRegion";
    private int mId;
    private String mTitle;
    private String mDescription;
    private String mAudio;
    private String mPage;

    private RegionBounds mActivationArea;
    private File mAudioFile;
    private File mPageFile;
    private String mActiveImage;
    private String mInactiveImage;
    private String mCompletedImage;
    private boolean mCompleted;
    private boolean mLocked;
    private int mScore;
    /**
     * Defaults to true, so a region whose JSON has no "auto_play_audio" key still plays its audio.
     */
    private boolean mAutoPlayAudio = true;
    private boolean mAutoPopupContent;
    private int[] mRelatedBeacons;
    private File mActiveImageFile;
    private File mInactiveImageFile;
    private File mCompletedImageFile;
    private RectF mActiveArea;
    private RectF mInactiveArea;
    private RectF mCompletedArea;
    private Challenge[] mChallenges;
    private String mArAsset;
    private File mArAssetFile;
    /**
     * Boxed so that a missing or non-numeric "number_pad" stays null, which callers can tell apart
     * from a real 0.
     */
    private Integer mNumberPad;
    /**
     * Stays 1 unless "ar_asset_scale" is present and numeric.
     */
    private double mArAssetScale = 1;

    private IndoorRegion() {
    }

    public static IndoorRegion fromJson(JsonReader reader, IndoorGuide indoorGuide) throws IOException {
        IndoorRegion indoorRegion = new IndoorRegion();
        // Seeded from the global setting before the loop, so a per-region "auto_popup_content" key
        // read later overrides it and its absence keeps the global value.
        indoorRegion.mAutoPopupContent = LfyMaster.getInstance().autoPopupIndoorDetail();

        reader.beginObject();
        while (reader.hasNext()) { // JsonToken.END_OBJECT token
            String name = reader.nextName();
            if ("id".equals(name)) {
                indoorRegion.mId = reader.nextInt();
            } else if ("activation_area".equals(name)) {
                // A JSON null must be consumed explicitly, or the reader would be left before the
                // value and the next nextName call would fail; the activation area then stays
                // null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                indoorRegion.mActivationArea = RegionBounds.fromJson(reader);
            } else if ("title".equals(name)) {
                indoorRegion.mTitle = IndoorFloor.getString(reader, indoorGuide.getLocale());
            } else if ("description".equals(name)) {
                indoorRegion.mDescription = IndoorFloor.getString(reader, indoorGuide.getLocale());
            } else if ("audio".equals(name)) {
                indoorRegion.mAudio = IndoorFloor.getString(reader, indoorGuide.getLocale());
                // The file is resolved as soon as the name is read, from the guide's id and
                // locale, so it always matches the name parsed here.
                indoorRegion.mAudioFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mAudio);
            } else if ("page".equals(name)) {
                indoorRegion.mPage = IndoorFloor.getString(reader, indoorGuide.getLocale());
                indoorRegion.mPageFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mPage);
            } else if ("auto_play_audio".equals(name)) {
                indoorRegion.mAutoPlayAudio = reader.nextBoolean();
            }else if ("auto_popup_content".equals(name)) {
                indoorRegion.mAutoPopupContent = reader.nextBoolean();
            } else if ("related_beacons".equals(name)) {
                // The count of beacons is not known in a streaming reader, so values are collected
                // first and then copied into a plain int array sized to fit.
                List<Integer> beacons = new ArrayList<>(10);
                reader.beginArray();
                while (reader.hasNext()) {
                    beacons.add(reader.nextInt());
                }
                reader.endArray();

                indoorRegion.mRelatedBeacons = new int[beacons.size()];
                for (int i = 0; i < beacons.size(); i++) {
                    indoorRegion.mRelatedBeacons[i] = beacons.get(i);
                }
            } else if ("active_image".equals(name)) {
                // Image and AR asset names are read without the locale, unlike the text, audio and
                // page fields, though their files are still resolved under the guide's locale.
                indoorRegion.mActiveImage = IndoorFloor.getString(reader);
                indoorRegion.mActiveImageFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mActiveImage);
            } else if ("inactive_image".equals(name)) {
                indoorRegion.mInactiveImage = IndoorFloor.getString(reader);
                indoorRegion.mInactiveImageFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mInactiveImage);
            } else if ("completed_image".equals(name)) {
                indoorRegion.mCompletedImage = IndoorFloor.getString(reader);
                indoorRegion.mCompletedImageFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mCompletedImage);
            }else if("ar_asset".equals(name)){
                indoorRegion.mArAsset = IndoorFloor.getString(reader);
                indoorRegion.mArAssetFile = LfyResource.getGuideFiles(indoorGuide.getId(), indoorGuide.getLocale(), indoorRegion.mArAsset);
            } else if ("ar_asset_scale".equals(name) && reader.peek() == JsonToken.NUMBER) {
                indoorRegion.mArAssetScale = reader.nextDouble();
            } else if ("active_image_area".equals(name)) {
                indoorRegion.mActiveArea = getArea(reader);
            } else if ("inactive_image_area".equals(name)) {
                indoorRegion.mInactiveArea = getArea(reader);
            } else if ("completed_image_area".equals(name)) {
                indoorRegion.mCompletedArea = getArea(reader);
            } else if ("locked".equals(name)) {
                indoorRegion.mLocked = reader.nextBoolean();
            } else if ("score".equals(name)) {
                indoorRegion.mScore = reader.nextInt();
            } else if ("number_pad".equals(name)) {
                // Any non-numeric number_pad value, such as null or a string, is skipped so the
                // reader stays aligned and mNumberPad stays null.
                if (reader.peek() == JsonToken.NUMBER) {
                    indoorRegion.mNumberPad = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            } else if ("challenges".equals(name)) {
                // Consumes the whole challenges array; see createChallenges.
                indoorRegion.createChallenges(indoorGuide.getLocale(), reader);
            }
            else {
                // Unknown keys must have their value skipped, otherwise the next nextName call
                // would land on a value instead of a name.
                Log.e(TAG, "Skip region value for name: " + name);
                reader.skipValue();
            }
        }

        // When the completed image name repeats the inactive one (or both are null), only the name
        // is cleared; the resolved completed file is kept, and getJson then leaves out
        // "completed_image" because putOpt ignores null values.
        if (StringUtils.equals(indoorRegion.mInactiveImage, indoorRegion.mCompletedImage)) {
            indoorRegion.mCompletedImage = null;
        }

        // Closes the region object, leaving the reader on whatever follows it in the enclosing
        // structure.
        reader.endObject();

        return indoorRegion;
    }

    /**
     * Reads two nested pairs as corners: [[1330.0,1438.0],[1882,1561]] gives left 1330, top 1438,
     * right 1882, bottom 1561. An empty outer array returns a RectF with all four edges at 0.
     */
    private static RectF getArea(JsonReader reader) throws IOException {
        RectF rectF = new RectF();
        //[[1330.0,1438.0],[1882,1561]]
        reader.beginArray();
        if (reader.hasNext()) {
            reader.beginArray();
            rectF.left = (float) reader.nextDouble();
            rectF.top = (float) reader.nextDouble();
            reader.endArray();

            reader.beginArray();
            rectF.right = (float) reader.nextDouble();
            rectF.bottom = (float) reader.nextDouble();
            reader.endArray();
        }
        reader.endArray();
        return rectF;
    }

    /**
     * Each Challenge is constructed straight from the reader and must consume exactly one array
     * element, otherwise the hasNext loop and the closing endArray go out of step; an empty array
     * gives a zero-length array, not null.
     */
    private void createChallenges(String locale, JsonReader reader) throws IOException {
        reader.beginArray();
        ArrayList<Challenge> challenges = new ArrayList<>();
        while (reader.hasNext()) {
            challenges.add(new Challenge(locale, reader));
        }
        mChallenges = new Challenge[challenges.size()];
        challenges.toArray(mChallenges);
        reader.endArray();
    }

    public RegionBounds getActivationArea() {
        return mActivationArea;
    }

    public int[] getRelatedBeacons() {
        return mRelatedBeacons;
    }

    public File getActiveImageFile() {
        return mActiveImageFile;
    }

    public RectF getActiveArea() {
        return mActiveArea;
    }

    public File getInactiveImageFile() {
        return mInactiveImageFile;
    }

    public RectF getInactiveArea() {
        return mInactiveArea;
    }

    public File getCompletedImageFile() {
        return mCompletedImageFile;
    }

    public File getArAssetFile() {
        return mArAssetFile;
    }
    
    public double getArAssetScale() {
        return mArAssetScale;
    }

    public RectF getCompletedArea() {
        // Regions without a "completed_image_area" reuse the inactive area, so callers get a
        // non-null rectangle whenever an inactive area was parsed.
        return mCompletedArea == null ? mInactiveArea : mCompletedArea;
    }

    public Integer getNumberPad() {
        return mNumberPad;
    }

    @Override
    public String getId() {
        // The interfaces use a string id; getIdLong returns the same numeric id widened to long.
        return String.valueOf(mId);
    }

    public long getIdLong() {
        return mId;
    }

    @Override
    public Challenge[] getChallenges() {
        return mChallenges;
    }

    // region ChallengeStation
    @Override
    public void setCompleted(boolean completed) {
        // Completion is not parsed from JSON; it starts false and changes only through this
        // setter.
        this.mCompleted = completed;
    }

    @Override
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public boolean isLocked() {
        return mLocked;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    // endregion

    // region Content
    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mDescription;
    }

    @Override
    public File getImageFile() {
        // The content image is the inactive image, not the active or completed one.
        return mInactiveImageFile;
    }

    @Override
    public File getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    @Override
    public File getPageFile() {
        return mPageFile;
    }

    @Override
    public boolean autoPopupContent() {
        return mAutoPopupContent;
    }

    @Override
    public String getJson() {
        // putOpt skips null values, so absent string fields are left out, while the primitive id,
        // score and flags are always written. Page, areas, beacons, challenges and AR fields are
        // not included. If a put throws, the trace is printed and the fields added so far are
        // still returned.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", mId);
            json.putOpt("title", mTitle);
            json.putOpt("description", mDescription);
            json.putOpt("active_image", mActiveImage);
            json.putOpt("inactive_image", mInactiveImage);
            json.putOpt("completed_image", mCompletedImage);
            json.putOpt("audio", mAudio);
            json.putOpt("auto_play_audio", mAutoPlayAudio);
            json.putOpt("auto_popup_content", mAutoPopupContent);
            json.putOpt("score", mScore);
            json.putOpt("locked", mLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
    // endregion

    @Override
    public String toString() {
        return "IndoorRegion(id=" + this.mId + ", title=" + this.mTitle + ")";
    }

    @SuppressWarnings("WeakerAccess")
    public static class RegionBounds {
        private Polygon mPolygon;
        private Point[] mPoints;

        /**
         * Expects an array of [x, y] pairs; each point is added both to the list and to the
         * polygon builder in the same order, so getPoints matches the polygon's vertices.
         */
        static RegionBounds fromJson(JsonReader reader) throws IOException {
            Polygon.Builder builder = new Polygon.Builder();
            List<Point> points = new ArrayList<>(10);

            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginArray(); // [
                float x = (float) reader.nextDouble();
                float y = (float) reader.nextDouble();
                Point point = new Point(x, y);
                points.add(point);
                builder.addVertex(point);
                reader.endArray(); // ]
            }
            reader.endArray();

            Point[] pointsArray = new Point[points.size()];
            points.toArray(pointsArray);

            return new RegionBounds(builder.build(), pointsArray);
        }

        private RegionBounds(Polygon polygon, Point[] points) {
            mPolygon = polygon;
            mPoints = points;
        }

        public boolean contains(double x, double y) {
            // Coordinates are narrowed to float to match the library's Point, so very close
            // doubles can test the same.
            return mPolygon.contains(new Point((float) x, (float) y));
        }

        public Point[] getPoints() {
            return mPoints;
        }
    }
}
