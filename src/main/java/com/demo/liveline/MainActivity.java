/*
 * Shows live match scores. On creation it builds a drawer, a two-page pager and a loading dialog,
 * then fetches a JSON feed of matches with Volley, turns each entry into a LiveMatchDetails, sorts
 * them and picks one to show. The chosen match's key is pushed into the two page fragments, which
 * the pager adapter stores in static fields, and its title goes into a marquee header. The drawer
 * menu and a chooser dialog both list the sorted matches by position, so this_match, menu item ids
 * and dialog positions are all indexes into liveMatchDetailsArrayList. An interstitial ad shows
 * when the user leaves the first page, and a flag set at that moment keeps the next resume from
 * refetching.
 */
package com.demo.liveline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by the adapter whenever it creates or restores the second page; every match change calls
     * refreshKey on it, so it has to be set by then.
     */
    public static FullScore fullscore;
    /**
     * Set by the adapter whenever it creates or restores the first page; every match change passes
     * it the key and the parsed match type.
     */
    public static scoreBoard scoreboard;
    /**
     * Every match of the latest successful fetch, like liveMatchDetailsArrayList.
     */
    static ArrayList<LiveMatchDetails> drawerList = new ArrayList<LiveMatchDetails>();
    /**
     * Sorted match list that every selection index points into: this_match, drawer item ids and
     * dialog positions. Any reordering has to happen before those indexes are used.
     */
    static ArrayList<LiveMatchDetails> liveMatchDetailsArrayList;
    /**
     * Index of the shown match in liveMatchDetailsArrayList, or -1 for none; at -1 the chooser
     * dialog opens with nothing checked.
     */
    static int this_match = -1;
    /**
     * Set when an interstitial is shown and cleared on every onResume, so only the resume that
     * follows an ad skips the preference-driven refetch.
     */
    static boolean adLoad;
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
    RequestQueue requestQueue;
    NavigationView navigationView;
    TextView matchTitle;
    /**
     * Assigned in onCreate, and cleared in onDestroy only by the same instance.
     */
    public static Context context;

    ProgressDialog progressDialog;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The interstitial is created and starts loading first, so an ad may be ready by the time
        // the user first changes page.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.Fullscreen));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each loaded ad shows once, so a new one is requested as soon as this one closes.
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load starts another one at once, with no delay or limit.
                requestNewInterstitial();
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        requestNewInterstitial();

        // The user can't dismiss this dialog; it is hidden when the fetch succeeds or fails, and
        // cancelled in onPause.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // Views and the pager adapter are set up before listener() starts the fetch, because the
        // response handlers use progressDialog, matchTitle and the fragments.
        allocation();

        context = this;
        listener();
    }


    /**
     * Wires the toolbar, the drawer and its match menu, and the two-page pager with its ad
     * trigger. It also replaces the static match list with an empty one.
     */
    private void allocation() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // The submenu is rebuilt from the current list on each open. Item ids are list
                // indexes, which onNavigationItemSelected reads back; for example, three matches
                // give items with ids 0, 1 and 2.
                Iterator<LiveMatchDetails> iterator = liveMatchDetailsArrayList.iterator();
                SubMenu subMenu = navigationView.getMenu().addSubMenu("Match List");
                int i = 0;
                while (iterator.hasNext()) {
                    subMenu.add(Menu.NONE, i, 1, iterator.next().getTitle());
                    i++;
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Clearing the menu on close keeps the next open from adding a second "Match List"
                // submenu.
                navigationView.getMenu().clear();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        matchTitle = findViewById(R.id.match_title);

        // A new empty list replaces the static one from any earlier instance, so the drawer and
        // the dialog list nothing until this instance's fetch completes.
        liveMatchDetailsArrayList = new ArrayList<LiveMatchDetails>();

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only moving to the second page can show an ad, and only one that has finished
                // loading. A fresh load starts right away, and adLoad marks the next resume as
                // following the ad.
                if (position != 0) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        requestNewInterstitial();
                        adLoad = true;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setBackgroundColor(Color.WHITE);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Starts the first fetch and makes drawer items switch the shown match.
     */
    private void listener() {
        getMatches();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                int id = item.getItemId();
                item.setChecked(true);
                // The item id is an index into the sorted list, assigned when the drawer opened.
                // The match type has to parse as an integer, or parseInt throws.
                String key = liveMatchDetailsArrayList.get(id).key;
                scoreboard.refreshKey(key, Integer.parseInt(liveMatchDetailsArrayList.get(id).type));
                fullscore.refreshKey(key);
                this_match = id;
                matchTitle.setText(liveMatchDetailsArrayList.get(this_match).getTitle());
                matchTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                matchTitle.setSelected(true);
                matchTitle.setSingleLine(true);

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume right after an ad skips this check. Otherwise a stored checkId of 3 in the
        // "check" preferences starts a new fetch; any other value, or a missing key (read as -1),
        // does not.
        if (!adLoad) {
            SharedPreferences preferences = getSharedPreferences("check", Context.MODE_PRIVATE);
            int checkId = preferences.getInt("checkId", -1);
            if (checkId == 3) {
                getMatches();
            }

        }
        // Cleared on every resume, so each shown ad skips only one resume.
        adLoad = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getMatches tags its request with the application context, so this cancels the pending
        // fetch along with any other request that has the same tag, and their response handlers do
        // not run.
        if (null != requestQueue) requestQueue.cancelAll(getApplicationContext());
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.cancel();
        }
    }

    /**
     * Titles are collected in the order of liveMatchDetailsArrayList, so a dialog position is also
     * a list index.
     */
    public void showMatches(View view) {
        ArrayList<String> titles = new ArrayList<String>();
        for (LiveMatchDetails liveMatchDetails : liveMatchDetailsArrayList) {
            titles.add(liveMatchDetails.getTitle());
        }

        String items[] = titles.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.AlertDialogCustom);
        builder.setTitle("Choose match");
        // With this_match at -1, no item is checked.
        int defaultSelected = this_match;
        builder.setSingleChoiceItems(items, defaultSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same steps as a drawer selection: both fragments get the new key, this_match
                // follows, and the title becomes a single-line marquee, which setSelected starts
                // scrolling.
                String key = liveMatchDetailsArrayList.get(which).key;
                scoreboard.refreshKey(key, Integer.parseInt(liveMatchDetailsArrayList.get(which).type));
                fullscore.refreshKey(key);
                this_match = which;
                matchTitle.setText(liveMatchDetailsArrayList.get(this_match).getTitle());
                matchTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                matchTitle.setSelected(true);
                matchTitle.setSingleLine(true);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this instance's queue; a new instance starts with requestQueue null and builds its
        // own.
        if (requestQueue != null) requestQueue.stop();
        // The static fields would otherwise keep this activity and its views after it is gone.
        if (context == this) {
            context = null;
            scoreboard = null;
            fullscore = null;
        }
    }

    /**
     * Fetches the match feed and rebuilds the list. Parsing, sorting, selection and the fragment
     * refresh all run in the Volley success callback, which is delivered on the main thread.
     */
    public void getMatches() {
        // The first call builds the queue, and later calls reuse it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The feed's address; the system property "liveline.feed" points it elsewhere.
        String feed = System.getProperty("liveline.feed", "https://scores.example/liveMatches.json");
        // Passing a null body makes this a GET request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(feed, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The top-level keys are the match keys, and each value is expected to be
                        // an object of string fields.
                        Iterator<String> keys = response.keys();
                        String key;
                        // The shown match, found again by its key once the new list is sorted.
                        String shown = this_match >= 0 && this_match < liveMatchDetailsArrayList.size()
                                ? liveMatchDetailsArrayList.get(this_match).key : null;
                        // Both lists are emptied before parsing, so a match missing from the new
                        // response disappears from them.
                        liveMatchDetailsArrayList.clear();
                        drawerList.clear();
                        while (keys.hasNext()) {
                            key = keys.next();
                            try {
                                // A value that is not an object throws here; the outer catch logs
                                // it and moves on to the next key.
                                JSONObject jsonObject = response.getJSONObject(key);
                                try {
                                    // A missing required field throws, so the inner catch skips
                                    // that whole match while the other matches still load.
                                    String ballsdone = jsonObject.getString("ballsdone");
                                    String ballsdone2 = jsonObject.getString("ballsdone2");
                                    String comment = jsonObject.getString("comment");
                                    String date = jsonObject.getString("date");

                                    // Optional fields; a missing one is left empty on its own.
                                    String flag1 = jsonObject.optString("flag1");
                                    String flag2 = jsonObject.optString("flag2");
                                    String target = jsonObject.optString("target");
                                    String totalBalls = jsonObject.optString("total_balls");

                                    String inning = jsonObject.getString("inning");
                                    String match_number = jsonObject.getString("match_number");
                                    String rate = jsonObject.getString("rate");
                                    String rate2 = jsonObject.getString("rate2");
                                    String rate_team = jsonObject.getString("rate_team");
                                    String score = jsonObject.getString("score");
                                    String score2 = jsonObject.getString("score2");
                                    String series_name = jsonObject.getString("series_name");
                                    String status = jsonObject.getString("status");
                                    String t1 = jsonObject.getString("t1");
                                    String t2 = jsonObject.getString("t2");
                                    String team1 = jsonObject.getString("team1");
                                    String team2 = jsonObject.getString("team2");
                                    String title = jsonObject.getString("title");
                                    String type = jsonObject.getString("type");
                                    String venue = jsonObject.getString("venue");
                                    String wicket = jsonObject.getString("wicket");
                                    String wicket2 = jsonObject.getString("wicket2");
                                    String order = jsonObject.getString("order");

                                    // In the second innings, the first and second values of
                                    // wickets, score and balls swap places. For example, inning
                                    // "2" with score "80" and score2 "150" stores score "150" and
                                    // score2 "80". Whitespace around the inning value is ignored.
                                    if (inning.trim().equals("2")) {
                                        String temp = wicket;
                                        wicket = wicket2;
                                        wicket2 = temp;

                                        temp = score;
                                        score = score2;
                                        score2 = temp;

                                        temp = ballsdone;
                                        ballsdone = ballsdone2;
                                        ballsdone2 = temp;
                                    }

                                    // Every argument is a String, so arguments given in the wrong
                                    // order would still compile; this order has to follow the
                                    // constructor's parameter order.
                                    LiveMatchDetails liveMatchDetails = new LiveMatchDetails(key,
                                            ballsdone,
                                            ballsdone2,
                                            comment,
                                            date,
                                            flag1,
                                            flag2,
                                            inning,
                                            match_number,
                                            rate,
                                            rate2,
                                            rate_team,
                                            score,
                                            score2,
                                            series_name,
                                            status,
                                            t1,
                                            t2,
                                            team1,
                                            team2,
                                            title,
                                            type,
                                            venue,
                                            wicket,
                                            wicket2,
                                            target,
                                            totalBalls,
                                            order);

                                    liveMatchDetailsArrayList.add(liveMatchDetails);
                                    // drawerList gets the same object but is never sorted, so its
                                    // order follows the response's key order.
                                    drawerList.add(liveMatchDetails);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sorts using LiveMatchDetails' own ordering before this_match indexes the
                        // list, as the drawer and the dialog do.
                        Collections.sort(liveMatchDetailsArrayList);
                        // An index that no longer fits the list, or whose match has gone, is dropped.
                        if (shown != null || this_match >= liveMatchDetailsArrayList.size())
                            this_match = -1;
                        // For example, if the shown key sat at index 2 before and sorts to index 0
                        // now, this_match becomes 0; if the key is gone, it stays -1.
                        for (int i = 0; i < liveMatchDetailsArrayList.size(); i++) {
                            if (liveMatchDetailsArrayList.get(i).key.equals(shown))
                                this_match = i;
                        }
                        // The first match whose order is "0" becomes the selection.
                        for (int i = 0; this_match == -1 && i < liveMatchDetailsArrayList.size(); i++) {
                            if (liveMatchDetailsArrayList.get(i).order.trim().equals("0")) {
                                this_match = i;
                            }
                        }
                        // Falls back to the first entry, if there is one.
                        if (this_match == -1 && !liveMatchDetailsArrayList.isEmpty())
                            this_match = 0;
                        // The dialog is hidden even when nothing parsed, so an empty feed leaves
                        // an empty screen rather than a spinner.
                        if (progressDialog.isShowing())
                            progressDialog.hide();
                        // A response with no parsable match leaves nothing to show.
                        if (this_match == -1)
                            return;
                        // Both fragments get the selected key, and the scoreboard also gets the
                        // match type as an integer.
                        scoreboard.refreshKey(liveMatchDetailsArrayList.get(this_match).getKey(), Integer.parseInt(liveMatchDetailsArrayList.get(this_match).type));
                        fullscore.refreshKey(liveMatchDetailsArrayList.get(this_match).getKey());
                        matchTitle.setText(liveMatchDetailsArrayList.get(this_match).getTitle());
                        matchTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        matchTitle.setSelected(true);
                        matchTitle.setSingleLine(true);

                        // Tells the pager its data changed; the page count stays 2.
                        mAppSectionsPagerAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading dialog gives way to a message that offers to fetch again.
                if (progressDialog.isShowing())
                    progressDialog.hide();
                new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogCustom)
                        .setMessage("Could not load the matches.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry shows the loading dialog again and sends a new request
                                // through the same queue; pressing the button also closes the
                                // error dialog.
                                progressDialog.show();
                                getMatches();
                            }
                        }).show();
            }
        });
        // This tag is what lets onPause cancel the request.
        jsonObjectRequest.setTag(getApplicationContext());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Two fixed pages: position 0 is a scoreBoard and position 1 a FullScore, with the page titles
     * to match.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentStatePagerAdapter can return fragments restored from saved state without calling
         * getItem, so the static references are refreshed here from whatever object it returns.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Object object = super.instantiateItem(container, position);
            if (position == 0) {
                scoreboard = (scoreBoard) object;
            } else {
                fullscore = (FullScore) object;
            }

            return object;

        }

        /**
         * Creates a new fragment and stores it in the matching static field; instantiateItem then
         * stores the same object again.
         */
        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                scoreboard = new scoreBoard();
                return scoreboard;
            } else {
                fullscore = new FullScore();
                return fullscore;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return "Live Match";
            else
                return "Full Scorecard";
        }
    }

    /**
     * Each call starts a fresh load, and isLoaded turns true once that load completes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
