/*
 * Represents a coupon with an id, title, subtitle and image, plus a requirement that is either a
 * treasure count or a score, read from a property-list dictionary or streamed from JSON. In both
 * cases the requirement arrives as a JSON string; its type is TREASURE when it has a
 * treasure_number key and SCORE otherwise, and the number under the matching key becomes the
 * requirement. A non-blank image name is resolved to a file through LfyResource.getGuideFiles.
 */
package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable {

	private static final long serialVersionUID = -1689297969579075429L;

    private String mId;
	private String mTitle;
	private String mSubtitle;
	private String mImage;
	private File mImageFile;
	private CouponType mType;
	private int mRequirement; // treasure number or score, depending on mType

	public Coupon(PListDict dict, String guidePath, String guideName) {
		this.mId = String.valueOf(dict.getConfigurationInteger("id")
				.getValue());
		this.mTitle = dict.getConfiguration("title").getValue();
		this.mSubtitle = dict.getConfiguration("subtitle").getValue();
		this.mImage = dict.getConfiguration("image").getValue();
		this.mImageFile = StringUtils.isNotBlank(this.mImage) ? LfyResource
				.getGuideFiles(guidePath, guideName, mImage) : null;
		// A bad requirement is only logged: if the text does not parse, the type stays null; if it
		// parses but the key is missing, the type is set and the requirement stays 0.
		try {
			JSONObject requirement = new JSONObject(dict.getConfiguration(
					"requirement").getValue());
			// For example {"treasure_number": 3} gives TREASURE and 3, while {"score": 500} gives
			// SCORE and 500.
			this.mType = requirement.has("treasure_number") ? CouponType.TREASURE
					: CouponType.SCORE;
			this.mRequirement = this.mType == CouponType.TREASURE ? requirement
					.getInt("treasure_number") : requirement.getInt("score");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are matched case-insensitively, and unlike the dictionary constructor a bad requirement
	 * throws JSONException to the caller.
	 */
	public Coupon(JsonReader reader, String guidePath, String guideName)
			throws IOException, JSONException {
		reader.beginObject();
		String name;
		JSONObject requirement;
		while (reader.hasNext()) {
			name = reader.nextName();
			if ("id".equalsIgnoreCase(name)) {
				mId= String.valueOf(reader.nextLong());
			} else if ("title".equalsIgnoreCase(name)) {
				this.mTitle = reader.nextString();
			} else if ("subtitle".equalsIgnoreCase(name)) {
				this.mSubtitle = reader.nextString();
			} else if ("image".equalsIgnoreCase(name)) {
				this.mImage = reader.nextString();
				this.mImageFile = StringUtils.isNotBlank(this.mImage) ? LfyResource
						.getGuideFiles(guidePath, guideName, mImage) : null;
			} else if ("requirement".equalsIgnoreCase(name)) {
				String value = reader.nextString();
				requirement = new JSONObject(value);

				this.mType = requirement.has("treasure_number") ? CouponType.TREASURE
						: CouponType.SCORE;

				String reqKey = this.mType == CouponType.TREASURE ? "treasure_number"
						: "score";

				this.mRequirement = requirement.getInt(reqKey);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	/**
	 * Coupons are equal when their ids are equal, whatever their other fields; both constructors
	 * store the id as a decimal string, so the same numeric id matches across sources.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Coupon){
			return StringUtils.equals(this.mId, ((Coupon) obj).mId);
		}
		else{
			return false;
		}
	}
	@Override
	public int hashCode() {
		return this.mId.hashCode();
	}

    public String getId() {
        return mId;
    }

    public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getImage() {
		return mImage;
	}

	public File getImageFile() {
		return mImageFile;
	}

    public CouponType getType() {
        return mType;
    }

    public int getRequirement() {
        return mRequirement;
    }



	public  enum CouponType
	{
		TREASURE,
		SCORE
	}
}
