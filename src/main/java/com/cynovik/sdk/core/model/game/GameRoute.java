/*
 * Holds the clue text and audio for moving between two treasures. Game builds one per waypoint
 * route, plus a start route whose endpoints are both null. The game argument is not kept.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents what to do when transitioning from one treasure to another.
 */
public class GameRoute {
	private Treasure mFromTreasure;
	private Treasure mToTreasure;

    private String mId;

	private String mClueTitle;
	private String mClueSubtitle;
	private String mClueAudio; // null if no audio
	
	public GameRoute(Treasure fromTreasure, Treasure toTreasure, Game game, PListDict dict) {
		mFromTreasure = fromTreasure;
		mToTreasure = toTreasure;
        // The id is null when the key is absent.
        mId = PListUtils.getStringOrNull(dict, "id");
		mClueTitle = PListUtils.getStringOrNull(dict, "clue_title");
		mClueSubtitle = PListUtils.getStringOrNull(dict, "clue_subtitle");
		// A blank title or subtitle becomes "" so these getters never return null. Blank audio
		// instead becomes null, so callers can test for audio with one null check.
		if (StringUtils.isBlank(mClueTitle)) {
			mClueTitle = "";
		}
		if (StringUtils.isBlank(mClueSubtitle)) {
			mClueSubtitle = "";
		}
		String audio = PListUtils.getStringOrNull(dict, "clue_audio");
		if (StringUtils.isBlank(audio)) {
			audio = null;
		}
		mClueAudio = audio;
	}

	public Treasure getFromTreasure() {
		return mFromTreasure;
	}

	public Treasure getToTreasure() {
		return mToTreasure;
	}

	public String getId() {
		return mId;
	}

	public String getClueTitle() {
		return mClueTitle;
	}

	public String getClueSubtitle() {
		return mClueSubtitle;
	}
	
	public String getClueAudio() {
		return mClueAudio;
	}
}
