/*
 * Holds one answer of a bank question: MultiInfo supplies its text and image, and this class adds
 * whether it is correct, which toJSON writes out.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListDict;

import org.json.JSONException;
import org.json.JSONObject;

public class BankQuestionAnswer extends MultiInfo {
	private static final long serialVersionUID = -8873398049394609826L;

	private static final String PLIST_KEY_IS_CORRECT = "is_correct";
	private static final String PLIST_VALUE_TRUE = "True";

	private boolean mIsCorrect = false;

	public BankQuestionAnswer(PListDict dict) {
		super(dict);
		// Only the exact, case-sensitive string True marks the answer correct;
		// Challenge.parseAnswers writes True or False to match.
		this.mIsCorrect = dict.getConfiguration(PLIST_KEY_IS_CORRECT)
				.getValue().equals(PLIST_VALUE_TRUE);
	}

	public boolean isCorrect() {
		return mIsCorrect;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("answer", this.getText());
		ret.put("image", this.getImageUrl());
		ret.put("id", null);
		ret.put("is_correct", this.mIsCorrect);
		return ret;
	}
}
