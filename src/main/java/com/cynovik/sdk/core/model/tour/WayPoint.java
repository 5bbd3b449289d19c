/*
 * A tour stop that adds route clue data and nested hints to MappedLocation. The clue fields come
 * from the optional route dictionary that Tour chooses, and the hints come from the stop's own
 * hints array. Marking the stop completed marks every hint the same way.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Corresponds to <em>waypoints</em> in PList file
 */
public class WayPoint extends MappedLocation {

    private static final long serialVersionUID = 9072846965953464259L;

    /**
     * The clue fields stay null when the waypoint has no route, so getClueText can return null.
     */
    private String mClueAudio = null;
    private File mLocalClueAudioUrl = null;
    private String mClueTitle;
    private String mClueSubtitle;



    private WayHints[] mHints = null;

    public WayPoint(String guideId, String localeCode, PListDict busStop, PListDict route) {
        super(guideId, localeCode, busStop);
        if (route != null) {
            mClueAudio = getValueOrDefault(route.getConfiguration(PLIST_KEY_CLUE_AUDIO), null);
            mLocalClueAudioUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mClueAudio);
            mClueTitle      = getValueOrDefault(route.getConfiguration(PLIST_KEY_CLUE_TITLE), "");
            mClueSubtitle = getValueOrDefault(route.getConfiguration(PLIST_KEY_CLUE_SUBTITLE), "");
        }

        // Runs after the super constructor and the clue fields are set, so each hint receives a
        // parent whose fields are already filled in.
        initHints(guideId, localeCode, busStop);
    }

    @Override
    public LfyResource.PinType getPinType() {
        return LfyResource.PinType.DESTINATION;
    }

    private void initHints(String guideId, String localeCode, PListDict point) {
        PListArray hints = point.getConfigurationArray(PLIST_KEY_HINTS);
        // An empty array is stored instead of null, so setCompleted can loop over the hints
        // without a null check.
        if (hints == null || hints.size() == 0) {
            mHints = new WayHints[0];
        } else {
            int size = hints.size();
            mHints = new WayHints[size];
            for (int i = 0; i < size; i++) {
                mHints[i] = new WayHints(guideId, localeCode, (PListDict) hints.get(i), this);
            }
        }
    }

    public String getClueAudio() {
        return mClueAudio;
    }
    public File getLocalClueAudio() {
        return mLocalClueAudioUrl;
    }
    public String getClueTitle() {
        return mClueTitle;
    }

    public String getClueSubtitle() {
        return mClueSubtitle;
    }

    /**
     * Joins the trimmed title and subtitle with a newline when both are non-empty; for example, "
     * Turn left " and "at the gate" give "Turn left", a newline, then "at the gate". With only a
     * title it returns the trimmed title; otherwise it returns the trimmed subtitle, or null if
     * the subtitle is null.
     */
    public String getClueText() {
        String clueText;
        if (StringUtils.isNotEmpty(mClueTitle) && StringUtils.isNotEmpty(mClueSubtitle))
            clueText = mClueTitle.trim() + "\n" + mClueSubtitle.trim();
        else if (StringUtils.isNotEmpty(mClueTitle))
            clueText = mClueTitle.trim();
        else
            clueText = StringUtils.trim(mClueSubtitle);
        return clueText;
    }


    public WayHints[] getHints() {
        return mHints;
    }

    @Override
    public void setCompleted(boolean completed) {
        super.setCompleted(completed);
        WayHints[] hints = mHints;
        for (WayHints hint: hints) {
            hint.setCompleted(completed);
        }
    }

    @Override
    public String toString() {
        return "WayPoint(id=" + mId + ", completed=" + mCompleted + ")";
    }

    private static final String PLIST_KEY_CLUE_AUDIO = "clue_audio";
    private static final String PLIST_KEY_CLUE_TITLE = "clue_title";
    private static final String PLIST_KEY_CLUE_SUBTITLE = "clue_subtitle";
    private static final String PLIST_KEY_HINTS = "hints";
}
