/*
 * Describes one game challenge, built either from a property-list dictionary or by streaming a
 * JSON object through Android's JsonReader. The JSON constructor turns the nested bank_question
 * object into a PListDict, choosing one localized text per field with getLocaleText and rewriting
 * answer flags as True or False, so that BankQuestion and BankQuestionAnswer can be reused
 * unchanged. When a bank question exists but no challenge parameter was given, both constructors
 * fill the parameter with the question's JSON form. After construction the object is only read
 * through its getters.
 */
package com.cynovik.sdk.core.model.game;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Challenge implements Serializable {
    private static final long serialVersionUID = 1270135105539484948L;

    private static final String PLIST_KEY_ID = "id";
    private static final String PLIST_KEY_CHALLENGE = "challenge";
    private static final String PLIST_KEY_CHALLENGE_IMAGE = "challenge_image";
    private static final String PLIST_KEY_CHALLENGE_SCORE = "challenge_score";
    private static final String PLIST_KEY_CHALLENGE_PARAMETER = "challenge_parameter";
    private static final String PLIST_KEY_BANK_QUESTION = "bank_question";
    private static final String PLIST_KEY_GAME_ITEM_REWARD = "game_item_reward";
    private static final String PLIST_KEY_TIME_PENALTY_FOR_HINT = "time_penalty_for_hint";
    private static final String PLIST_KEY_SCORE_PENALTY_FOR_HINT = "score_penalty_for_hint";
    private static final String PLIST_KEY_CHALLENGE_TEMPLATE = "challenge_template";
    private static final String PLIST_KEY_EXT_NAME = "ext_name";

    /**
     * Only a challenge with this exact name gets a bank question in the dictionary constructor.
     */
    private static final String MULTIPLE_CHOICE = "multiple_choice";

    private String mId;
    private String mChallengeName;
    private String mChallengeImage;
    private int mScore;
    private String mChallengeParameter;

    private int mTimePenaltyForHint;
    private int mScorePenaltyForHint;
    private int mChallengeTemplate;

    private BankQuestion mBankQuestion;

    private String mRewardItemId;
    private String mRewardItemExtName;

    private static final String TAG="Challenge";

    public Challenge(PListDict dict) {
        this.mId = dict.getConfiguration("id").getValue();
        this.mChallengeName = dict.getConfiguration("challenge").getValue();
        this.mChallengeImage = dict.getConfiguration("challenge_image")
                .getValue();
        // The score is stored as text in the dictionary and parsed here; a non-numeric value
        // throws NumberFormatException.
        this.mScore = Integer.parseInt(dict.getConfiguration("challenge_score")
                .getValue());

        this.mChallengeParameter = PListUtils.getStringOrNull(dict,
                "challenge_parameter");

        // Hint penalties and the template default to 0 when absent.
        this.mTimePenaltyForHint = PListUtils.getIntWithDefault(dict,
                "time_penalty_for_hint", 0);
        this.mScorePenaltyForHint = PListUtils.getIntWithDefault(dict,
                "score_penalty_for_hint", 0);
        this.mChallengeTemplate = PListUtils.getIntWithDefault(dict,
                "challenge_template", 0);

        // The name is compared against multiple_choice before any bank_question is read, so other
        // challenges ignore that key here.
        if (this.mChallengeName.equals(MULTIPLE_CHOICE)) {
            this.mBankQuestion = new BankQuestion(
                    (PListDict) dict.getConfigurationObject("bank_question"));
        }

        PListDict reward = (PListDict) dict
                .getConfigurationObject("game_item_reward");
        // A missing reward leaves both reward fields null.
        if (reward != null) {
            this.mRewardItemId = reward.getConfiguration("id").getValue();

            this.mRewardItemExtName = reward.getConfiguration("ext_name")
                    .getValue();
        }

        // Runs after the bank question is built, since the fallback serializes it; a non-blank
        // parameter from the data is kept as is.
        if (StringUtils.isBlank(this.mChallengeParameter)
                && this.mBankQuestion != null) {
            this.initChallengeParameterFromQuestion();
        }
	}

	/**
	 * Reads the keys in whatever order they arrive and consumes the whole object, including its
	 * closing brace, so the reader is left just past it for the caller. Unlike the dictionary
	 * constructor, a bank question is built whenever the key is present, whatever the challenge
	 * name.
	 */
	public Challenge(String locale, JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (PLIST_KEY_ID.equals(name)) {
				// Ids arrive as JSON numbers and are kept as strings to match the dictionary form.
				this.mId = String.valueOf(reader.nextInt());
			} else if (PLIST_KEY_CHALLENGE_IMAGE.equals(name)) {
				this.mChallengeImage = reader.nextString();
			} else if (PLIST_KEY_CHALLENGE.equals(name)) { // challenge
				this.mChallengeName = reader.nextString();
			} else if (PLIST_KEY_CHALLENGE_SCORE.equals(name)) {
				this.mScore = reader.nextInt();
			} else if (PLIST_KEY_CHALLENGE_PARAMETER.equals(name)) {
				this.mChallengeParameter = reader.nextString();
			} else if (PLIST_KEY_GAME_ITEM_REWARD.equals(name)) {
				// The reward is a nested object; its own loop reuses name, and unknown reward keys
				// are skipped so the outer loop stays aligned.
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (PLIST_KEY_ID.equals(name)) {
						this.mRewardItemId = String.valueOf(reader.nextInt());
					} else if (PLIST_KEY_EXT_NAME.equals(name)) {
						this.mRewardItemExtName = reader.nextString();
					} else {
                        Log.e(TAG, "Skip reward item value for name: " + name);
                        reader.skipValue();
					}
				}
				reader.endObject();

			} else if (PLIST_KEY_BANK_QUESTION.equals(name)) {
				PListDict bankQuestionDict = parseBankQuestion(locale, reader);
				this.mBankQuestion = new BankQuestion(bankQuestionDict);
			} else if (PLIST_KEY_TIME_PENALTY_FOR_HINT.equals(name)) {
				this.mTimePenaltyForHint = reader.nextInt();
			} else if (PLIST_KEY_SCORE_PENALTY_FOR_HINT.equals(name)) {
				this.mScorePenaltyForHint = reader.nextInt();
            } else if (PLIST_KEY_CHALLENGE_TEMPLATE.equals(name) && (reader.peek()==JsonToken.NUMBER)) {
				this.mChallengeTemplate = reader.nextInt();
            } else {
                // skipValue consumes the value of any unknown key so the next nextName call finds
                // a name.
                Log.e(TAG, "Skip challenge value for name: " + name);
				reader.skipValue();
			}
		}

        // Placed after the loop because bank_question may come before or after challenge_parameter
        // in the stream.
        if (StringUtils.isBlank(this.mChallengeParameter)
                && this.mBankQuestion != null) {
            this.initChallengeParameterFromQuestion();
        }

		reader.endObject();
	}

	/**
	 * Serializes the bank question with BankQuestion.toJSON; on a JSONException the stack trace is
	 * printed and the parameter keeps its previous, blank value.
	 */
	private void initChallengeParameterFromQuestion() {
	    try {
            JSONObject param = this.mBankQuestion.toJSON();
	        this.mChallengeParameter = param.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the bank_question object into the dictionary keys the BankQuestion constructor
     * reads: id as a long turned to text, text and hint chosen by locale, image, and the answers
     * array. A null image adds no key, and unknown keys are skipped.
     */
    private PListDict parseBankQuestion(String locale, JsonReader reader)
			throws IOException {
		reader.beginObject();

		PListDict bankQuestionDict = new PListDict();
		String key, value;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (PLIST_KEY_ID.equals(name)) {
				value = Long.toString(reader.nextLong());
				bankQuestionDict.put("id", new PListString(value));
			} else if ("texts".equals(name)) {
				value = getLocaleText(locale, reader);
				key = "text";
				bankQuestionDict.put(key, new PListString(value));
			} else if ("hints".equals(name)) {
				value = getLocaleText(locale, reader);
				key = "hint";
				bankQuestionDict.put(key, new PListString(value));
			} else if ("image".equals(name)) {
				if (reader.peek() == JsonToken.NULL) {
					reader.nextNull();
				} else {
					value = reader.nextString();
					key = "image";
					bankQuestionDict.put(key, new PListString(value));
				}
			} else if ("answers".equals(name)) {
				PListArray ansArr = parseAnswers(locale, reader);
				bankQuestionDict.put("answers", ansArr);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		return bankQuestionDict;
	}

	/**
	 * Reads an array of answer objects into a PListArray of dictionaries, one per element in
	 * order; an empty array yields an empty PListArray.
	 */
	private PListArray parseAnswers(String locale, JsonReader reader)
			throws IOException {
		reader.beginArray();
		PListArray ansArr = new PListArray();

		String key, value;
		while (reader.hasNext()) {
			reader.beginObject();
			PListDict ansDict = new PListDict();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("texts".equals(name)) {
					value = getLocaleText(locale, reader);
					key = "text";
					ansDict.put(key, new PListString(value));
				} else if ("image".equals(name)) {
					if (reader.peek() == JsonToken.NULL) {
						reader.nextNull();
					} else {
						value = reader.nextString();
						key = "image";
						ansDict.put(key, new PListString(value));
					}
				} else if ("is_correct".equals(name)) {
					key = "is_correct";
					// The boolean is written as True or False because BankQuestionAnswer compares
					// the stored text with True.
					value = reader.nextBoolean() ? "True" : "False";
					ansDict.put(key, new PListString(value));
				} else {
					reader.skipValue();
				}
			}
			ansArr.add(ansDict);
			reader.endObject();
		}
		reader.endArray();
		return ansArr;
	}

	// Picks the text for the requested locale, else the default locale, else the first one found.
	private String getLocaleText(String locale, JsonReader reader)
			throws IOException {

		// Values whose key matches neither locale must be strings, since the first of them is read
		// with nextString; any later ones are skipped. Example: with locale fr and default en,
		// {de: Hallo, en: Hello} gives Hello, {de: Hallo, it: Ciao} gives Hallo, and an empty
		// object gives the empty string.
		String deflt = LfyMaster.getInstance().getDefaultLocale();
		reader.beginObject();
		String loc = null, val, result = null;
		String first = null;
		while (reader.hasNext()) {
			val = reader.nextName();
			// When the requested locale equals the default, this first branch takes the match.
			if (locale.equals(val)) {
				loc = reader.nextString();
			} else if (deflt.equals(val)) {
				result = reader.nextString();
			} else {
				if (first == null) {
					first = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
		}
		reader.endObject();
		return loc != null ? loc : (result != null ? result
				: (first != null ? first : ""));
	}

    public String getId() {
        return mId;
    }

    public String getChallengeName() {
        return mChallengeName;
    }

    public String getChallengeImage() {
        return mChallengeImage;
    }

    public int getChallengeTemplate() {
        return mChallengeTemplate;
    }

    public String getChallengeParameter() {
        return mChallengeParameter;
    }

    public BankQuestion getBankQuestion() {
        return mBankQuestion;
    }

    public int getScore() {
        return mScore;
    }

    public int getScorePenaltyForHint() {
        return mScorePenaltyForHint;
    }

    public int getTimePenaltyForHint() {
        return mTimePenaltyForHint;
    }

	public String getRewardItemId() {
		return mRewardItemId;
	}

	public String getRewardItemExtName() {
		return mRewardItemExtName;
	}
}
