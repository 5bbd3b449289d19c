package com.cynovik.guide.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.TreasureImageView;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * The "treasure found" screen: the treasure's image, title, text and audio, and the button that
 * starts its challenges. It stays under the challenge screens and follows their results through
 * TreasureStatusEvent; with CLOSE_TREASURE_AFTER_CHALLENGE it closes once every challenge is done.
 */
public class TreasureFoundActivity extends BaseNavUpActivity {
    private static final String EXTRA_TREASURE_ID = "extra_treasure_id";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_SUBTITLE = "extra_subtitle";
    private static final String EXTRA_IMAGE = "extra_image";
    private static final String EXTRA_AUDIO = "extra_audio";
    private static final String EXTRA_AUTO_PLAY_AUDIO = "extra_auto_play_audio";
    private static final String EXTRA_CHALLENGES = "extra_challenges";
    private static final String EXTRA_CHALLENGES_DONE = "extra_challenges_done";
    private static final String EXTRA_SCORE = "extra_score";

    private String mTreasureId;
    private String mAudio;
    private int mChallenges;
    private TextView mStatus;
    private TextView mBtnStartChallenge;
    private TextView mBtnAudio;
    private Disposable mStatusListener;

    /**
     * Posted by GameBaseActivity after every challenge result of a treasure.
     */
    public static class TreasureStatusEvent {
        public final ChallengeStation treasure;
        public final GameProgress.TreasureStatus status;

        public TreasureStatusEvent(ChallengeStation treasure, GameProgress.TreasureStatus status) {
            this.treasure = treasure;
            this.status = status;
        }
    }

    /**
     * Posted by the start-challenge button for the game screen, which runs the challenges.
     */
    public static class StartChallengeEvent {
        public final String treasureId;

        StartChallengeEvent(String treasureId) {
            this.treasureId = treasureId;
        }
    }

    /**
     * Image and audio are files of the game, so the game id and locale are needed to find them.
     */
    public static Intent getIntent(Context context, Treasure treasure, GameProgress.TreasureStatus status, String gameId, String locale) {
        return new Intent(context, TreasureFoundActivity.class)
                .putExtra(EXTRA_TREASURE_ID, treasure.getId())
                .putExtra(EXTRA_TITLE, treasure.getTitle())
                .putExtra(EXTRA_SUBTITLE, treasure.getSubtitle())
                .putExtra(EXTRA_IMAGE, StringUtils.isBlank(treasure.getImage()) ? null
                        : LfyResource.getGuideFiles(gameId, locale, treasure.getImage()).getAbsolutePath())
                .putExtra(EXTRA_AUDIO, treasure.getAudio() == null ? null
                        : LfyResource.getGuideFiles(gameId, locale, treasure.getAudio()).getAbsolutePath())
                .putExtra(EXTRA_AUTO_PLAY_AUDIO, treasure.autoPlayAudio())
                .putExtra(EXTRA_CHALLENGES, treasure.getChallenges().length)
                .putExtra(EXTRA_CHALLENGES_DONE, status != null ? status.getNextChallengeIndex() : 0)
                .putExtra(EXTRA_SCORE, status != null ? status.getTotalScore() : treasure.getScore());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure_found);
        Intent intent = getIntent();
        mTreasureId = intent.getStringExtra(EXTRA_TREASURE_ID);
        mChallenges = intent.getIntExtra(EXTRA_CHALLENGES, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        setTitle(StringUtils.isEmpty(title) ? getString(R.string.default_treasure_title) : title);
        ((TextView) findViewById(R.id.treasure_found_title)).setText(getTitle());
        TextView subtitle = findViewById(R.id.treasure_found_subtitle);
        subtitle.setText(Utils.getTextOrHtml(intent.getStringExtra(EXTRA_SUBTITLE)));

        TreasureImageView image = findViewById(R.id.treasure_found_image);
        String imagePath = intent.getStringExtra(EXTRA_IMAGE);
        if (imagePath != null && new File(imagePath).exists()) {
            image.setImageBitmap(ImageUtil.getScaledBitmap(new File(imagePath), 1024, 1024));
        } else {
            image.setVisibility(View.GONE);
        }

        mBtnAudio = findViewById(R.id.btn_treasure_audio);
        mAudio = intent.getStringExtra(EXTRA_AUDIO);
        if (mAudio != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY_AUDIO, true);
            AudioPlayer.getInstance(this).playAudio(mAudio, autoPlay, false, mp -> updateAudioButton(false));
            updateAudioButton(autoPlay);
            mBtnAudio.setOnClickListener(v -> {
                AudioPlayer player = AudioPlayer.getInstance(this);
                boolean playing = player.canPause() ? !player.pause() : player.start();
                updateAudioButton(playing);
            });
        } else {
            mBtnAudio.setVisibility(View.GONE);
        }

        mStatus = findViewById(R.id.treasure_found_status);
        mBtnStartChallenge = findViewById(R.id.btn_start_challenge);
        mBtnStartChallenge.setOnClickListener(v -> EventBus.getInstance().post(new StartChallengeEvent(mTreasureId)));
        updateStatus(intent.getIntExtra(EXTRA_CHALLENGES_DONE, 0), intent.getIntExtra(EXTRA_SCORE, 0));

        mStatusListener = EventBus.getInstance().subscribeFor(TreasureStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event.status != null && StringUtils.equals(event.treasure.getId(), mTreasureId)) {
                        updateStatus(event.status.getNextChallengeIndex(), event.status.getTotalScore());
                        if (BuildConfig.CLOSE_TREASURE_AFTER_CHALLENGE && event.status.getNextChallengeIndex() >= mChallenges) {
                            finish();
                        }
                    }
                });
    }

    private void updateAudioButton(boolean playing) {
        mBtnAudio.setText(playing ? R.string.btn_pause_audio : R.string.btn_play_audio);
    }

    /**
     * A treasure whose challenges are all done offers to show them again.
     */
    private void updateStatus(int challengesDone, int score) {
        mStatus.setText(getString(R.string.treasure_found_status, score, challengesDone, mChallenges));
        mStatus.setVisibility(mChallenges > 0 ? View.VISIBLE : View.GONE);
        mBtnStartChallenge.setVisibility(mChallenges > 0 ? View.VISIBLE : View.GONE);
        mBtnStartChallenge.setText(challengesDone >= mChallenges ? R.string.btn_show_challenges : R.string.btn_start_challenge);
    }

    @Override
    protected void navUpInternal() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStatusListener.dispose();
        AudioPlayer player = AudioPlayer.getInstance(this);
        if (mAudio != null && StringUtils.equals(mAudio, player.getCurrentUri())) {
            player.stopPlayer();
        }
    }
}
