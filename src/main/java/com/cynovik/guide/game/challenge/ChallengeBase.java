package com.cynovik.guide.game.challenge;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;

import java.io.File;

/**
 * Screen of one challenge of a treasure, started by GameBaseActivity with the challenge in its
 * extras. It shows the fragment named by "fragment_class" (the HTML challenge when no such class
 * exists), shows the result the fragment reports, and posts a ChallengeResultEvent for the game
 * to score when the player goes on or leaves.
 */
public class ChallengeBase extends BaseNavUpActivity implements View.OnClickListener {
    private static final String TAG = "ChallengeBase";

    int mScore;
    int mTimePenalty;
    int mScorePenalty;
    int mChallengeTemplate;
    int mGameInstanceId;
    String mGameLocale;
    String mChallengeType;
    /**
     * The state the previous challenge handed on ("next_challenge_state"), given to the page as
     * last_challenge_state.
     */
    String mState;
    String mGameId;
    String mTreasureId;
    String mChallengeId;
    boolean mDisableBack = false;

    private String mParam;
    private boolean mReadonly;
    private boolean mSuccess;
    /**
     * The answer reported by the fragment; null until showResult, so leaving earlier scores
     * nothing.
     */
    private ChallengeResult mResult;
    private View mResultView;
    private TextView mResultMessage;
    private TextView mResultScore;

    public interface SkipCallback {
        /**
         * Returns true when the challenge handles the skip itself.
         */
        boolean skip();
    }

    public static class ChallengeResult {
        public final boolean correct;
        public final boolean hintUsed;
        public final File uploadedImage;
        public final File uploadedVideo;
        public final String description;

        public ChallengeResult(boolean correct, boolean hintUsed, File uploadedImage, File uploadedVideo, String description) {
            this.correct = correct;
            this.hintUsed = hintUsed;
            this.uploadedImage = uploadedImage;
            this.uploadedVideo = uploadedVideo;
            this.description = description;
        }
    }

    /**
     * continueChallenge asks the game to start the treasure's next challenge; result is null when
     * nothing is to be scored.
     */
    public static class ChallengeResultEvent {
        public final boolean continueChallenge;
        public final boolean readOnly;
        public final ChallengeResult result;

        public ChallengeResultEvent(boolean continueChallenge, boolean readOnly, ChallengeResult result) {
            this.continueChallenge = continueChallenge;
            this.readOnly = readOnly;
            this.result = result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mReadonly = intent.getBooleanExtra("com.cynovik.guide.game.readonly", false);
        mSuccess = intent.getBooleanExtra("com.cynovik.guide.game.challenge_result", false);
        mTreasureId = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_ID");
        mChallengeId = intent.getStringExtra("CHALLENGE_ID");
        mChallengeType = intent.getStringExtra("CHALLENGE_TYPE");
        mParam = intent.getStringExtra("CHALLENGE_PARAMETER");
        mGameInstanceId = intent.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0);
        mGameId = intent.getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        mGameLocale = intent.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        mScore = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", 0);
        mScorePenalty = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE_PENALTY", 0);
        mTimePenalty = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", 0);
        mChallengeTemplate = intent.getIntExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", 0);
        mState = PreferenceManager.getDefaultSharedPreferences(this).getString(getStatePrefKey(), null);

        setContentView(R.layout.activity_challenge_base);
        setTitle(R.string.challenge_title);
        int challengesLeft = intent.getIntExtra("com.cynovik.guide.game.challenges_left", 1);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.challenges_left, challengesLeft, challengesLeft));
        }
        mResultView = findViewById(R.id.challenge_result);
        mResultMessage = findViewById(R.id.challenge_result_message);
        mResultScore = findViewById(R.id.challenge_result_score);
        findViewById(R.id.btn_challenge_continue).setOnClickListener(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.challenge_fragment_container, createChallengeFragment(intent.getStringExtra("fragment_class")))
                    .commit();
        }
    }

    /**
     * Challenges without a fragment class of their own are web pages, shown by HTMLChallenge.
     */
    private Fragment createChallengeFragment(String className) {
        if (className != null) {
            try {
                Class<?> fragmentClass = Class.forName(className);
                if (Fragment.class.isAssignableFrom(fragmentClass)) {
                    return (Fragment) fragmentClass.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                Log.i(TAG, "no challenge fragment " + className + ", showing the HTML challenge");
            }
        }
        return new HTMLChallenge();
    }

    /**
     * Per game instance, so a new game starts without a state.
     */
    private String getStatePrefKey() {
        return "last_challenge_state_" + mGameInstanceId;
    }

    String getParam() {
        return mParam;
    }

    boolean isReadonly() {
        return mReadonly;
    }

    /**
     * The stored result of a challenge shown again read-only.
     */
    boolean isSuccess() {
        return mSuccess;
    }

    void showResult(boolean correct, String message, File image, File video, String description, boolean hintUsed,
                    boolean showResultUi, String nextChallengeState) {
        showResult(correct, mScore, message, image, video, description, hintUsed, showResultUi, false, nextChallengeState);
    }

    /**
     * Keeps the answer for the game. Without the result view and without keepWindowOpen the
     * screen goes on at once; otherwise the player goes on with the continue button (or the page
     * with go_back).
     */
    void showResult(boolean correct, int score, String message, File image, File video, String description, boolean hintUsed,
                    boolean showResultUi, boolean keepWindowOpen, String nextChallengeState) {
        mResult = new ChallengeResult(correct, hintUsed, image, video, description);
        if (!mReadonly) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getStatePrefKey(), nextChallengeState)
                    .apply();
        }
        invalidateOptionsMenu();
        if (showResultUi) {
            mResultMessage.setText(message);
            mResultScore.setText(getString(R.string.challenge_result_score, correct ? score - (hintUsed ? mScorePenalty : 0) : 0));
            mResultView.setVisibility(View.VISIBLE);
        } else if (!keepWindowOpen) {
            onClick(null);
        }
    }

    /**
     * Goes on to the next challenge. Before an answer there is nothing to go on from, so the
     * screen is left unscored; a read-only challenge always goes on.
     */
    @Override
    public void onClick(View v) {
        leave(mResult != null || mReadonly);
    }

    private void leave(boolean continueChallenge) {
        EventBus.getInstance().post(new ChallengeResultEvent(continueChallenge, mReadonly, mReadonly ? null : mResult));
        finish();
    }

    @Override
    protected void navUpInternal() {
        leave(false);
    }

    @Override
    public void onBackPressed() {
        if (!mDisableBack) {
            navUp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_skip_challenge, Menu.NONE, R.string.skip);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_skip_challenge).setVisible(!mReadonly && mResult == null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mDisableBack) {
            return true;
        }
        if (item.getItemId() == R.id.action_skip_challenge) {
            // A skipped challenge counts as a wrong answer.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.challenge_fragment_container);
            if (!(fragment instanceof SkipCallback) || !((SkipCallback) fragment).skip()) {
                showResult(false, getString(R.string.wrong_answer), null, null, null, false, false, null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
