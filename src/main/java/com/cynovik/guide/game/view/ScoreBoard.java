/*
 * Builds a full-screen game score board: a header with the player's team name, badge, total score
 * and item counters; a list that switches between this team's found treasures and a ranking of all
 * teams; a row of coupon thumbnails; and a coupon detail overlay. The constructor inflates the
 * layout and fills the treasure list from a GameProgress. After that, the hosting code pushes
 * changes through the public refresh, update and set methods, which change the shared lists and
 * then notify the matching adapter. Both adapters read those fields only when the ListView asks,
 * so new data appears only after notifyDataSetChanged or a setAdapter call.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreBoard extends RelativeLayout {
    public final static String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    public final static String EXT_NAME_EXTRA_TREASURE = "extra_treasure";
    /**
     * Indexed by GameStatus ordinal, so its length must cover every status.
     */
    private final int[] mSubtitleRes = {R.string.game_in_progress, R.string.game_over, R.string.game_over};

    /**
     * Ids of coupons that already have a thumbnail, so repeated refreshCoupons calls add each
     * coupon only once.
     */
    private Set<String> mAddedCoupons = new HashSet<>();
    private String mGameId;
    private String mGameLocale;
    private TextView mSubtitle;
    private ImageView mBtnClose = null;
    private TextView mTeamTotalScore;
    private TextView mTeamTotalPotion;
    private TextView mTeamTotalExtraTreasure;
    private ListView mListView;
    /**
     * Found treasures in the order they were added; the my-team adapter shows them newest first.
     */
    private List<GameProgress.TreasureStatus> mFoundTreasures = new ArrayList<>();
    /**
     * Replaced with a fresh sorted copy on every refreshTeamScoreBoard call.
     */
    private List<Team> mTeamsList = new ArrayList<>();
    private View mScoreboardNoTreasure;
    /**
     * Lists this team's found treasures, with a score per row made of the treasure score plus the
     * scores of its passed challenges.
     */
    private BaseAdapter mMyTeamAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mFoundTreasures.size();
        }

        @Override
        public Object getItem(int position) {
            // Reads the list backwards: with 3 treasures, position 0 maps to index 2, the last one
            // added.
            return mFoundTreasures.get(mFoundTreasures.size() - 1 - position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_score_row, parent, false);
            }

            GameProgress.TreasureStatus item = (GameProgress.TreasureStatus) getItem(position);
            Treasure treasure = (Treasure) item.getTreasure();
            Challenge[] cs = treasure.getChallenges();

            ((TextView) convertView.findViewById(R.id.team_name)).setText(treasure.getTitle());
            // When the treasure image file for this game and locale is not on disk, the badge
            // falls back to a packaged resource addressed by id.
            File file = LfyResource.getGuideFiles(mGameId, mGameLocale, treasure.getImage());
            if (file != null && file.exists()) {
                ((SimpleDraweeView) convertView.findViewById(R.id.team_badge)).setImageURI(Uri.fromFile(file));
            } else {
                ((SimpleDraweeView) convertView.findViewById(R.id.team_badge)).setImageURI(Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/2131231395"));
            }
            // Example: base score 10 with challenges worth 5 and 3, where only the first passed,
            // gives 15.
            int score = treasure.getScore();
            for (int i = 0, l = cs.length; i < l; ++i) {

                if (item.getChallengeResult(i)) {
                    score += cs[i].getScore();
                }
            }
            ((TextView) convertView.findViewById(R.id.team_score)).setText(String.valueOf(score));

            return convertView;
        }
    };

    /**
     * Lists every team's name, badge and score in the order refreshTeamScoreBoard sorted them.
     */
    private BaseAdapter mAllTeamsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mTeamsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTeamsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            Object item = getItem(position);

            // Team ids must be numeric strings or parseLong throws; stable ids let the ListView
            // keep each row tied to its team when the list is re-sorted.
            return item instanceof Team ? Long.parseLong(((Team) item).getId()) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_score_row, parent, false);
                ((SimpleDraweeView) convertView.findViewById(R.id.team_badge)).setImageResource(R.drawable.team_badge);
            }

            Team team = (Team) getItem(position);
            ((ImageView) convertView.findViewById(R.id.team_badge)).setImageLevel((Integer.parseInt(team.getId()) - 1) % 126);
            ((TextView) convertView.findViewById(R.id.team_name)).setText(team.getName());
            ((TextView) convertView.findViewById(R.id.team_score)).setText(String.valueOf(team.getScore()));
            return convertView;
        }
    };

    /**
     * Needs a GameProgress with its game set and a team whose id is numeric, since TeamBadge
     * parses it.
     */
    public ScoreBoard(Context context, GameProgress gameProgress, Team teamInfo, boolean finished) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.score_board, this, true);
        mGameId = gameProgress.getGame().getId();
        mGameLocale = gameProgress.getGame().getLocale();

        // A finished board shows the congratulations text for the second status.
        if (finished) {
            // mSubtitleRes belongs to this instance, so the swap affects only this board, and
            // later setGameStatus calls for that status show the congratulations text too.
            mSubtitleRes[1] = R.string.congratulations;
        }

        setTypeface(R.id.score_board_title);

        // header
        mSubtitle = findViewById(R.id.score_board_subtitle);
        // Chooses the subtitle by status ordinal; for example, ordinal 0 shows the in-progress
        // text.
        mSubtitle.setText(mSubtitleRes[gameProgress.getGameStatus().ordinal()]);

        TextView teamName = findViewById(R.id.score_board_team_name);
        teamName.setText(teamInfo.getName());
        TeamBadge teamBadge = findViewById(R.id.score_board_team_badge);
        teamBadge.setTeamId(teamInfo.getId());
        mTeamTotalScore = findViewById(R.id.score_board_team_score);
        mTeamTotalScore.setText(String.valueOf(teamInfo.getScore()));
        mTeamTotalPotion = findViewById(R.id.score_board_team_item_potion);
        // Item counters show zero until refreshTeamTotalScore supplies the real counts.
        mTeamTotalPotion.setText("0");
        mTeamTotalExtraTreasure = findViewById(R.id.score_board_team_item_extra);
        mTeamTotalExtraTreasure.setText("0");

        mScoreboardNoTreasure = findViewById(R.id.scoreboard_no_treasure);
        setTypeface(R.id.scoreboard_no_treasure);

        // list view
        mListView = findViewById(R.id.score_board_list_view);

        // Set before the data is copied in; that works because the adapter reads mFoundTreasures
        // only when the list lays out.
        mListView.setAdapter(mMyTeamAdapter);

        Collection<GameProgress.TreasureStatus> treasures = gameProgress.getFoundTreasures();
        // With no treasures, the list and its header are hidden and the empty message is shown
        // instead.
        if (treasures.isEmpty()) {
            mScoreboardNoTreasure.setVisibility(VISIBLE);
            findViewById(R.id.listview_header).setVisibility(GONE);
            mListView.setVisibility(GONE);
        } else {
            mScoreboardNoTreasure.setVisibility(GONE);
            mFoundTreasures.addAll(treasures);
        }

        // buttons
        initButtons(finished);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setBackgroundResource(R.drawable.common_bg);
    }

    // Intentionally does nothing.
    private void setTypeface(int typeface) {
    }

    /**
     * Sets up the my-team and all-teams switch only for an unfinished game and always looks up the
     * close button, which setOnCloseListener depends on.
     */
    private void initButtons(boolean finished) {
        if (finished) {
            findViewById(R.id.unused_score_board_buttons).setVisibility(GONE);
        } else {
            final TextView btnMyTeam = findViewById(R.id.score_board_btn_my_team);
            final TextView btnAllTeams = findViewById(R.id.score_board_btn_all_teams);

            // My team starts selected, matching the adapter set in the constructor.
            btnMyTeam.setSelected(true);
            btnMyTeam.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMyTeam.setSelected(true);
                    btnAllTeams.setSelected(false);
                    // Emptiness is checked again on every click because updateTreasure can add
                    // treasures after construction.
                    if (mFoundTreasures.isEmpty()) {
                        mScoreboardNoTreasure.setVisibility(VISIBLE);
                        mListView.setVisibility(GONE);
                        findViewById(R.id.listview_header).setVisibility(GONE);
                    } else {
                        mScoreboardNoTreasure.setVisibility(GONE);
                        mListView.setVisibility(VISIBLE);
                        mListView.setAdapter(mMyTeamAdapter);
                        findViewById(R.id.listview_header).setVisibility(VISIBLE);
                        ((TextView) findViewById(R.id.listview_header).findViewById(R.id.title_left)).setText(R.string.score_board_main_my_team_title_treasures);
                    }
                }
            });

            btnAllTeams.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMyTeam.setSelected(false);
                    btnAllTeams.setSelected(true);
                    // The all-teams view always hides the empty message and shows the list, even
                    // before any teams have arrived.
                    mScoreboardNoTreasure.setVisibility(GONE);
                    mListView.setVisibility(VISIBLE);
                    mListView.setAdapter(mAllTeamsAdapter);
                    findViewById(R.id.listview_header).setVisibility(VISIBLE);
                    ((TextView) findViewById(R.id.listview_header).findViewById(R.id.title_left)).setText(R.string.score_board_main_all_teams_title_teams);
                }
            });
        }
        mBtnClose = findViewById(R.id.score_board_btn_close);
    }

    /**
     * Works only after the constructor has run initButtons, which assigns mBtnClose.
     */
    public void setOnCloseListener(final OnClickListener listener) {
        mBtnClose.setOnClickListener(listener);
    }

    public void updateTreasure(GameProgress.TreasureStatus treasure) {
        for (GameProgress.TreasureStatus t : mFoundTreasures) {
            if (t.getTreasure().getId().equals(treasure.getTreasure().getId())) {
                // Replacing at the same index keeps the treasure's row position.
                int index = mFoundTreasures.indexOf(t);
                mFoundTreasures.set(index, treasure);
                return;
            }
        }
        // A new treasure goes to the end of the list, which the reversed adapter shows at the top.
        mFoundTreasures.add(treasure);

        mScoreboardNoTreasure.setVisibility(GONE);
        mListView.setVisibility(VISIBLE);
        findViewById(R.id.listview_header).setVisibility(VISIBLE);
        mMyTeamAdapter.notifyDataSetChanged();
    }

    public void refreshTeamScoreBoard(Map<String, Team> teams) {
        // Copies the map values so later sorting does not touch the caller's map, and orders them
        // by Team's natural ordering.
        mTeamsList = new ArrayList<>(teams.values());
        Collections.sort(mTeamsList); // 排序处理
        mAllTeamsAdapter.notifyDataSetChanged();

        // With one team or none, a ranking adds nothing, so the switch buttons are hidden.
        if (teams.size() <= 1) { // "All teams" mode is unavailable now.
            findViewById(R.id.unused_score_board_buttons).setVisibility(GONE);
        }
    }

    public void refreshCoupons(Collection<Coupon> coupons) {
        ViewGroup couponsContainer = findViewById(R.id.rewards);

        for (final Coupon coupon : coupons) {
            // Coupons already shown are skipped, so the same collection can be passed again
            // safely.
            if (!mAddedCoupons.contains(coupon.getId())) {
                mAddedCoupons.add(coupon.getId());

                SimpleDraweeView couponView = new SimpleDraweeView(getContext());
                couponView.setImageURI(Uri.fromFile(coupon.getImageFile()));
                // Each thumbnail is a 48dp square with a 10dp gap to its right.
                int size = Utils.getPixelFromDp(getResources(), 48);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.rightMargin = Utils.getPixelFromDp(getResources(), 10);

                couponsContainer.addView(couponView, lp);

                couponView.setOnClickListener(view -> showCoupon(coupon));
            }
        }

        // The rewards title and row appear once any coupon has ever been added, and no code path
        // hides them again.
        if (!mAddedCoupons.isEmpty()) {
            findViewById(R.id.title_rewards).setVisibility(VISIBLE);
            findViewById(R.id.score_board_coupons).setVisibility(VISIBLE);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the coupon overlay so the board does not reopen with a coupon still covering it
        // when it is attached again.
        findViewById(R.id.coupon_container).setVisibility(GONE);
    }

    public void showCoupon(Coupon coupon) {
        View frame = findViewById(R.id.coupon_container);
        frame.setVisibility(VISIBLE);
        // A tap anywhere on the overlay closes it; each call replaces the previous listener.
        frame.setOnClickListener(view -> {
            frame.setVisibility(GONE);
        });

        TextView title = frame.findViewById(R.id.coupon_title);
        title.setText(coupon.getTitle());

        TextView subtitle = frame.findViewById(R.id.coupon_subtitle);
        subtitle.setText(coupon.getSubtitle());

        SimpleDraweeView imageView = frame.findViewById(R.id.coupon_image);
        imageView.setImageURI(Uri.fromFile(coupon.getImageFile()));
    }

    public void setGameStatus(GameProgress.GameStatus gameStatus) {
        // Uses the same per-instance array as the constructor, so the finished flag's
        // congratulations text applies here too.
        mSubtitle.setText(mSubtitleRes[gameStatus.ordinal()]);
    }

    public void refreshTeamTotalScore(int totalScore, GameProgress gameProgress) {
        mTeamTotalScore.setText(String.valueOf(totalScore));
        mTeamTotalPotion.setText(String.valueOf(gameProgress.getInvisiblePotionNumber()));
        mTeamTotalExtraTreasure.setText(String.valueOf(gameProgress.getExtraTreasureNumber()));

        // A total of zero hides both the score and its title.
        mTeamTotalScore.setVisibility(totalScore == 0 ? GONE : VISIBLE);

        findViewById(R.id.score_board_title_team_score).setVisibility(totalScore == 0 ? GONE : VISIBLE);
    }
}
