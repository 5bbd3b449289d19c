/*
 * Holds a sponsor's id, title, subtitle, description and image path, filled either from a
 * property-list dictionary or from a JSON object. Both constructors turn an empty image path into
 * null, and getImageUrl checks only whether that path is null, building the image link from the
 * server path and app id held by LfyMaster plus the sponsor id.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Sponsor implements Serializable
{

    private static final long serialVersionUID = 8048371761753113017L;

    private int mId;
    private String mTitle;
    private String mSubtitle;
    private String mImageUrl;
    private String mDescription;

    public Sponsor(PListDict dict)
    {
        this.mId = dict.getConfigurationInteger("id").getValue();
        this.mTitle = PListUtils.getConfigurationWithDefault(dict, "title", null);
        this.mSubtitle = PListUtils.getConfigurationWithDefault(dict, "subtitle", null);
        this.mImageUrl = PListUtils.getConfigurationWithDefault(dict, "image_file_path", null);
        if (StringUtils.isEmpty(this.mImageUrl))
        {
            this.mImageUrl = null;
        }
        this.mDescription = PListUtils.getConfigurationWithDefault(dict, "description", null);
    }

    /**
     * optString returns "" rather than null for missing keys, so an empty image path is folded into
     * null.
     */
    public Sponsor(JSONObject json)
    {
        // optInt yields 0 when the id is missing, and title, subtitle and description stay empty
        // strings rather than null, unlike the image path.
        this.mId = json.optInt("id");
        this.mTitle = json.optString("title");
        this.mSubtitle = json.optString("subtitle");
        this.mImageUrl = StringUtils.defaultIfEmpty(json.optString("image_file_path"), null);
        this.mDescription = json.optString("description");
    }

    public int getId()
    {
        return this.mId;
    }

    public String getTitle()
    {
        return this.mTitle;
    }

    public String getSubtitle()
    {
        return this.mSubtitle;
    }

    public String getDescription()
    {
        return this.mDescription;
    }

    /**
     * Returns the server stream URL of the sponsor's image when an image path is stored, else null.
     */
    public String getImageUrl()
    {
        String result = null;
        if (this.mImageUrl != null)
        {

            LfyMaster master = LfyMaster.getInstance();
            // The stored path itself is not part of the link; for sponsor id 7 the result is the
            // server path, then /store/resource/stream/, the app id, and /sponsor/7/.
            result = String.format("%s/store/resource/stream/%s/sponsor/%s/", master.getServerPath(), master.getAppId(), mId);
        }
        return result;
    }
}
