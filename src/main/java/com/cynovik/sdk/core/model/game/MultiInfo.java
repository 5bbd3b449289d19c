package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

/** Contains text, audio and image information. */
public class MultiInfo implements Serializable {
	private static final long serialVersionUID = -6629668695706771344L;

	private static final String PLIST_KEY_TEXT = "text";
	private static final String PLIST_KEY_AUDIO = "audio";
	private static final String PLIST_KEY_IMAGE = "image";

	protected final String mText; // text to display
	protected final String mAudioUrl; // url of audio
	protected final String mImageUrl; // url of image

	public MultiInfo(PListDict dict) {
		// Missing keys leave the field null, which the getters pass on as is.
		mText = PListUtils.getStringOrNull(dict, PLIST_KEY_TEXT);
		mAudioUrl = PListUtils.getStringOrNull(dict, PLIST_KEY_AUDIO);
		mImageUrl = PListUtils.getStringOrNull(dict, PLIST_KEY_IMAGE);
	}
	
	/** Gets the text of the info if there is any, or null otherwise. */
	public String getText() {
		return mText;
	}
	
	/** Gets the URL to the audio of this info, or null if there is none. */
	public String getAudioUrl() {
		return mAudioUrl;
	}
	
	/** Gets the URL to the image that goes with this info, or null if there isn't one. */
	public String getImageUrl() {
		return mImageUrl;
	}
}
