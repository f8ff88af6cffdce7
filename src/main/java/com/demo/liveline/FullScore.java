/*
 * Fills the full scorecard page from the shared MainActivity.liveMatchDetailsArrayList. refreshKey
 * stores the wanted match key, and show() copies that match's fields into the page's TextViews.
 * show() runs from both onCreateView and refreshKey, and it returns early while the view is null,
 * so a key given before the page is inflated is still shown once it is.
 */
package com.demo.liveline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The "Full Scorecard" page: series, venue, both teams' innings, target and status of one match.
 */
public class FullScore extends Fragment {
    String key;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.full_score, container, false);
        show();
        return view;
    }

    /**
     * Shows the match with this key, now or as soon as the view is created.
     */
    public void refreshKey(String key) {
        this.key = key;
        show();
    }

    /**
     * Scans the whole list and writes every entry whose key equals the stored one.
     */
    private void show() {
        if (view == null) return;
        for (LiveMatchDetails match : MainActivity.liveMatchDetailsArrayList) {
            // A null or unknown key matches nothing, so the page keeps whatever text it showed
            // before.
            if (match.key.equals(key)) {
                setText(R.id.series, match.series_name + ", " + match.match_number);
                setText(R.id.venue, match.venue + ", " + match.date);
                setText(R.id.team1, match.team1 + "  " + match.score + "/" + match.wicket + " (" + match.ballsdone + " balls)");
                setText(R.id.team2, match.team2 + "  " + match.score2 + "/" + match.wicket2 + " (" + match.ballsdone2 + " balls)");
                // Target and totalBalls are shown as the feed gives them; with 181 and 120 this
                // reads Target 181 in 120 balls.
                setText(R.id.target, "Target " + match.target + " in " + match.totalBalls + " balls");
                setText(R.id.status, match.status);
            }
        }
    }

    private void setText(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
