/*
 * Shows the waiting room for a game instance: the invitation code with a share action, a growing
 * list of joined teams, and a start button shown only to the organizer. The game instance id, game
 * code and title arrive in the arguments bundle built by newInstance and are read in
 * onViewCreated. The host pushes team arrays through refreshLog, which appends only unseen ids to
 * the two collections feeding the adapter. Pressing start asks LfyMaster's game manager to start
 * the instance; a failure opens NetworkErrorDialog, and a pending request is disposed when the
 * view is destroyed.
 */
package com.cynovik.guide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class JoinedTeamsFragment extends Fragment {
    private static final String TAG = JoinedTeamsFragment.class.getSimpleName();
    /**
     * Ids already listed, so refreshLog can skip teams added before; addLog keeps it in step with
     * mJoinedTeams.
     */
    private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);
    /**
     * Rows in arrival order as (team id, team name); adapter positions index straight into this
     * list.
     */
    private ArrayList<Pair<Integer, String>> mJoinedTeams = new ArrayList<>(10);
    private TextView mTitleBarHint;
    private TextView mBtnStartGame;
    private Disposable mStartGameDisposable;
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mJoinedTeams.size();
        }

        @Override
        public Object getItem(int position) {
            return mJoinedTeams.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The team id doubles as the row id, which is why hasStableIds can return true.
            return mJoinedTeams.get(position).first;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                v = inflater.inflate(R.layout.layout_wait_team_item, parent, false);
            } else {
                v = convertView;
            }

            String teamName = mJoinedTeams.get(position).second;
            // Badge level wraps every 126 ids starting from id 1: id 1 gives level 0, id 126 gives
            // 125, id 127 wraps to 0 and id 130 gives 3.
            int imageLevel = (mJoinedTeams.get(position).first - 1) % 126;

            // When GuideApp.isBotox() is true the row has separate name and badge views; otherwise
            // the row itself is a TextView whose left compound drawable carries the badge level.
            if (GuideApp.isBotox()) {
                ((TextView)v.findViewById(R.id.team_name)).setText(teamName);
                ((ImageView)v.findViewById(R.id.team_badge)).setImageLevel(imageLevel);
            } else {
                TextView tv = (TextView) v;
                tv.setText(teamName);
                // Index 0 is the left drawable, so the row layout must define one for setLevel to
                // have a target.
                tv.getCompoundDrawables()[0].setLevel(imageLevel);
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    };

    /**
     * Packs title, game instance id and game code under the keys onViewCreated reads back, so the
     * fragment expects to be built through here.
     */
    public static JoinedTeamsFragment newInstance(String title, int gameInstanceId, String gameCode) {
        JoinedTeamsFragment fragment = new JoinedTeamsFragment();

        Bundle args = new Bundle();
        args.putInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID", gameInstanceId);
        args.putString("com.cynovik.treasurehunt.GAME_CODE", gameCode);
        args.putString("com.cynovik.guide.title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wait_game_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle data = getArguments();

        mTitleBarHint = view.findViewById(R.id.title_bar_hint);

        ListView listView = view.findViewById(R.id.joined_teams);
        listView.setAdapter(mAdapter);

        mBtnStartGame = view.findViewById(R.id.start_game_instance);
        mBtnStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on subscribe, and subscription happens inside this click,
                // so further taps cannot start a second request while this one runs.
                mTitleBarHint.setText(R.string.hint_starting_game);
                // Results come back on the main thread so the error path can touch the fragment
                // manager; success does nothing here, and the disposable is kept for onDestroyView
                // to cancel.
                mStartGameDisposable = LfyMaster.getInstance().getGameManager()
                        .startGameInstance(data.getInt("com.cynovik.treasurehunt.GAME_INSTANCE_ID"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            mBtnStartGame.setEnabled(false);
                            mBtnStartGame.setText(R.string.title_starting_game);
                        })
                        .subscribe(b -> {

                        }, e -> {
                            // The dialog is created with finishActivity true, so dismissing it
                            // also closes the host activity.
                            networkError();
                        });
            }
        });

        // 自定义layout，需要手动加header
        TextView headerTitle = view.findViewById(R.id.title);
        // Title and back views may be absent from the layout, hence the null checks; the title
        // falls back to an empty string.
        if (headerTitle != null) {
            headerTitle.setText(data.getString("com.cynovik.guide.title", ""));
        }
        View btnBack = view.findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireActivity().onBackPressed();
                }
            });
        }

        final String gameCode = data.getString("com.cynovik.treasurehunt.GAME_CODE");
        TextView gameCodeText = view.findViewById(R.id.invitation_code);
        // The code is placed into a string resource and parsed as HTML, so markup in that resource
        // formats the displayed code.
        gameCodeText.setText(HtmlCompat.fromHtml(getString(R.string.invitation_code_text, gameCode), HtmlCompat.FROM_HTML_MODE_LEGACY));
        View shareButton = view.findViewById(R.id.button_share);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Share text is the server path, then the app id as the app_name query
                    // parameter, then the game code after #/sharing/; Locale.US keeps the
                    // formatting independent of the device locale.
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "%s?app_name=%s#/sharing/%s",
                            LfyMaster.getInstance().getServerPath(), LfyMaster.getInstance().getAppId(), gameCode));
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels an in-flight start request so its callbacks never reach a fragment whose view is
        // gone.
        if (mStartGameDisposable != null) {
            mStartGameDisposable.dispose();
            mStartGameDisposable = null;
        }
        super.onDestroyView();
    }

    private void addLog(String name, Integer seqId) {
        mJoinedTeamIds.add(seqId);
        mJoinedTeams.add(new Pair<>(seqId, name));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Merges a team array into the list, then sets the organizer or player hint. Each entry is a
     * dict holding id and name values. It uses views bound in onViewCreated, so it must not run
     * before that.
     */
    public void refreshLog(PListArray data, boolean isOrganizer) {
        int size = data.size();


        // The scan is skipped when the incoming count equals the number of known ids. Example:
        // known ids {1, 2} and an array with ids 1, 2, 3 gives 3 != 2, so the loop runs and only
        // id 3 is appended.
        if (size != mJoinedTeamIds.size()) {
            for(int i = 0; i < size; i ++) {
                PListDict team = (PListDict)data.get(i);

                // Integer.decode also accepts hex with a 0x or # prefix and throws
                // NumberFormatException on text that is not a number.
                Integer seqId = Integer.decode(team.getConfiguration("id").getValue());
                String teamName = team.getConfiguration("name").getValue();

                if (!mJoinedTeamIds.contains(seqId)) {
                    addLog(teamName, seqId);
                }
            }
        }

        enableStartButton(isOrganizer);
    }

    private void enableStartButton(boolean isOrganizer) {
        mTitleBarHint.setText(isOrganizer ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
        // INVISIBLE rather than GONE keeps the button's space in the layout for players.
        mBtnStartGame.setVisibility(isOrganizer ? View.VISIBLE : View.INVISIBLE);
    }

    private void networkError() {
        // commitAllowingStateLoss lets the dialog be added even when the error arrives after the
        // fragment's state was saved.
        getFragmentManager().beginTransaction()
                .add(NetworkErrorDialog.newInstance(true)
                        .setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message), "error_dialog")
                .commitAllowingStateLoss();
    }
}
