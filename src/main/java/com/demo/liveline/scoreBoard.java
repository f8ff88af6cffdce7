/*
 * Fills the live match page from MainActivity.liveMatchDetailsArrayList in the same way as
 * FullScore. refreshKey stores the key, and show() writes the matching entry's short team names,
 * scores, run rates, comment and status into the layout's TextViews. It does nothing until
 * onCreateView has inflated the view.
 */
package com.demo.liveline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The "Live Match" page: both innings, the run rates, the comment and the status of one match.
 */
public class scoreBoard extends Fragment {
    String key;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.score_board, container, false);
        show();
        return view;
    }

    /**
     * Shows the match with this key, now or as soon as the view is created.
     */
    public void refreshKey(String key, int type) {
        this.key = key;
        show();
    }

    private void show() {
        if (view == null) return;
        for (LiveMatchDetails match : MainActivity.liveMatchDetailsArrayList) {
            if (match.key.equals(key)) {
                // Balls are shown bare here, without the full scorecard's "balls" suffix, giving
                // text like ENG  180/6 (120).
                setText(R.id.team1, match.t1 + "  " + match.score + "/" + match.wicket + " (" + match.ballsdone + ")");
                setText(R.id.team2, match.t2 + "  " + match.score2 + "/" + match.wicket2 + " (" + match.ballsdone2 + ")");
                // rate_team starts the line, and rate and rate2 follow, split by a bar.
                setText(R.id.rate, match.rate_team + "  run rate " + match.rate + " | " + match.rate2);
                setText(R.id.comment, match.comment);
                setText(R.id.status, match.status);
            }
        }
    }

    private void setText(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
