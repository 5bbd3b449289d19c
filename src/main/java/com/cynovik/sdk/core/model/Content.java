/*
 * Contract for one content item: title and subtitle, audio, page and image files, a JSON string,
 * and lock, completion, auto-popup and auto-play flags.
 */
package com.cynovik.sdk.core.model;

import java.io.File;

public interface Content {
	String getTitle();

	boolean autoPopupContent();

	boolean autoPlayAudio();

	File getAudioFile();

	File getPageFile();

	File getImageFile();

	String getJson();

	boolean isLocked();

	String getSubtitle();

	boolean isCompleted();
}
