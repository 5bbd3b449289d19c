/*
 * Image view that starts from the team_badge drawable and picks a team's variant by setting the
 * drawable level to (teamId - 1) % 126, so team 1 gets level 0 and team 3 gets level 2; string ids
 * are parsed as integers and must be numeric.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cynovik.guide.R;

public class TeamBadge extends AppCompatImageView {
    public TeamBadge(Context context) {
        this(context, null);
    }

    public TeamBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TeamBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.team_badge);
    }

    public void setTeamId(int teamId) {
        setImageLevel((teamId - 1) % 126);
    }

    public void setTeamId(String teamId) {
        setTeamId(Integer.valueOf(teamId));
    }
}
