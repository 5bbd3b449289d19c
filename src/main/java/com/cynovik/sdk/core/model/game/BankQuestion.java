/*
 * Models a multiple-choice question built from a property-list dictionary, with its id, hint and
 * one BankQuestionAnswer per entry of the answers array, on top of the inherited getText and
 * getImageUrl. toJSON writes it back out with a nested answers array built from each answer's own
 * toJSON.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankQuestion extends MultiInfo {
	private static final long serialVersionUID = 4055325911141075278L;

	private static final String PLIST_KEY_HINT = "hint";
	private static final String PLIST_KEY_ANSWERS = "answers";

	private final String mId;
	private final String mHint;
	private BankQuestionAnswer[] mAnswers;

	public BankQuestion(PListDict dict) {
		super(dict);
		this.mId = PListUtils.getStringOrNull(dict, "id");
		this.mHint = PListUtils.getStringOrNull(dict, "hint");

		PListArray arr = dict.getConfigurationArray("answers");
		int count = arr.size();
		this.mAnswers = new BankQuestionAnswer[count];
		for (int i = 0; i < count; i++) {
			// Each answer entry must be a dictionary; anything else fails this cast.
			PListDict ans = (PListDict) arr.get(i);
			this.mAnswers[i] = new BankQuestionAnswer(ans);
		}
	}

	public String getId() {
		return mId;
	}

	public String getHint() {
		return mHint;
	}

	public BankQuestionAnswer[] getAnswers() {
		return mAnswers;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put("question", this.getText());
		ret.put("hint", this.getHint());
		ret.put("question_image", this.getImageUrl());
		// org.json drops a key whose value is null, so hint_image never appears, and hint or id
		// are left out when unset.
		ret.put("hint_image", null);
		ret.put("id", this.getId());
		// answer array
		JSONArray ansArr = new JSONArray();
		for (BankQuestionAnswer ans : this.mAnswers) {
			ansArr.put(ans.toJSON());
		}
		ret.put("answers", ansArr);
		return ret;
	}
}
