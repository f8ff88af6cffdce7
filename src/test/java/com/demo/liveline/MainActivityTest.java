/*
 * Checks MainActivity end to end under Robolectric. Each test points the app at a fresh
 * ScoresServer through the liveline.feed property, builds the activity and serves a feed. It then
 * drives the main looper with await until the expected screen appears. The helpers read only what
 * a user sees, through the static MainActivity.scoreboard and fullscore fragments. Because the app
 * keeps its match list, chosen match and ad flag in statics, each test resets them first.
 */
package com.demo.liveline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.ads.AdListener;

import scores.ScoresServer;

/**
 * Runs each job of the app through MainActivity against the stub scores server. In the sample
 * feed the order-"0" match m2 comes second, is in its second innings and has no flags; m3 lacks
 * its venue.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read when the class loads, from a path relative to the working directory, so the tests must
     * run from the folder that holds stubs/.
     */
    static final String FEED = read("stubs/liveMatches.json");
    ScoresServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Statics outlive each activity, so without this reset a match chosen or an ad flag set in
        // one test would carry into the next.
        MainActivity.this_match = -1;
        MainActivity.adLoad = false;
        server = new ScoresServer();
        // Points the app at this test's server. It is set before any activity is built, since
        // building one starts the first fetch.
        System.setProperty("liveline.feed", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. The real sleep gives the server and network
        // threads time to answer, and idleFor then runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checks once more after the last round, so a condition still false after ten seconds
        // fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** All the text a view shows. */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.match_title)).getText().toString();
    }

    /** Starts the app as a user does and lets the server answer with this feed. */
    void start(String feed) throws InterruptedException {
        // setup() creates, starts, resumes and shows the activity, so its first request is already
        // waiting on the server when serve is called.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        server.serve(feed);
        await(() -> !title(activity).isEmpty());
    }

    void assertShown(String title, String... texts) {
        assertEquals(title, title(activity));
        // Both pages are searched as one string, so a text may come from either page; on failure
        // the message holds everything shown.
        String pages = text(MainActivity.scoreboard.getView()) + text(MainActivity.fullscore.getView());
        for (String text : texts) assertTrue(pages, pages.contains(text));
    }

    @Test
    public void startShowsTheOrderZeroMatchWithItsSecondInningsSwapped() throws Exception {
        start(FEED);
        assertFalse(activity.progressDialog.isShowing());
        // The numbers agree: the target 181 is England's 180 plus one, and 181 minus Pakistan's 95
        // gives the 86 needed.
        assertShown("England v Pakistan", "ENG  180/6 (120)", "PAK  95/3 (60)", "Pakistan need 86 runs",
                "England  180/6 (120 balls)", "Lord's, London", "Target 181 in 120 balls");
        assertEquals(2, MainActivity.liveMatchDetailsArrayList.size());
        assertEquals("India v Australia", MainActivity.liveMatchDetailsArrayList.get(1).getTitle());
    }

    @Test
    public void drawerListsTheMatchesAndShowsTheChosenOne() throws Exception {
        start(FEED);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.openDrawer(GravityCompat.START);
        // Nothing draws here, so the test moves the drawer's slide on as a frame would.
        await(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        // The drawer's first item is a group whose submenu holds one entry per listed match, in
        // list order.
        assertEquals("Match List", menu.getItem(0).getTitle());
        Menu matches = menu.getItem(0).getSubMenu();
        assertEquals(2, matches.size());
        assertEquals("England v Pakistan", matches.getItem(0).getTitle());
        assertEquals("India v Australia", matches.getItem(1).getTitle());

        // Item ids follow list indexes here: id 1 is the second entry, and choosing it checks that
        // entry.
        matches.performIdentifierAction(1, 0);
        assertTrue(matches.getItem(1).isChecked());
        assertShown("India v Australia", "IND  105/2 (72)", "Wankhede, Mumbai");
        await(() -> { drawer.computeScroll(); return menu.size() == 0; });
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Picks a match in the "Choose match" dialog, which must check the shown one. */
    AlertDialog choose(int match) throws InterruptedException {
        activity.findViewById(R.id.match_title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        await(dialog::isShowing);
        ListView list = dialog.getListView();
        assertEquals(title(activity), list.getAdapter().getItem(list.getCheckedItemPosition()));
        // performItemClick needs a row view, so the adapter builds one for that position; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(match, null, list), match, match);
        return dialog;
    }

    @Test
    public void matchDialogChecksTheShownMatchAndShowsTheChosenOne() throws Exception {
        start(FEED);
        AlertDialog dialog = choose(1);
        assertEquals("Choose match", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertFalse(dialog.isShowing());
        assertShown("India v Australia", "IND  105/2 (72)", "Australia tour of India, 2nd T20");
    }

    @Test
    public void fullScorecardShowsTheAdAndTheResumeAfterItDoesNotRefetch() throws Exception {
        start(FEED);
        // Stored in the check preferences. With checkId 3 a resume refetches unless an ad was just
        // shown, as this test and the next one show.
        activity.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putInt("checkId", 3).commit();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Live Match", pager.getAdapter().getPageTitle(0));
        assertEquals("Full Scorecard", pager.getAdapter().getPageTitle(1));
        StringBuilder ad = new StringBuilder();
        // The stub keeps a single listener, so this replaces the app's own, and only these two
        // callbacks record anything.
        activity.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                ad.append("shown and closed, ");
            }

            @Override
            public void onAdLoaded() {
                ad.append("next loaded");
            }
        });
        pager.setCurrentItem(1);
        // The order shows that paging to the scorecard first shows the ad and then asks for the
        // next one; the stub makes both happen inside setCurrentItem.
        assertEquals("shown and closed, next loaded", ad.toString());
        assertTrue(MainActivity.adLoad);
        AtomicBoolean refetched = new AtomicBoolean();
        activity.requestQueue.addRequestEventListener((request, event) -> refetched.set(true));
        controller.pause().resume();
        // A resume right after the ad fetches nothing and clears adLoad.
        assertFalse(refetched.get());
        assertFalse(MainActivity.adLoad);
    }

    @Test
    public void resumeWithCheckIdThreeRefetchesAndKeepsTheChosenMatch() throws Exception {
        start(FEED);
        choose(1);
        activity.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putInt("checkId", 3).commit();
        // The new feed no longer holds m2, so the chosen match moves from index 1 to 0.
        JSONObject feed = new JSONObject(FEED.replace("\"105\"", "\"111\""));
        feed.remove("m2");
        // Changing 105 to 111 alters India's score, so the wait below can tell the refetched feed
        // from the old one.
        server.serve(feed.toString());
        controller.pause().resume();
        // The test waits on the score, not the title, because the title is India v Australia both
        // before and after the refetch.
        await(() -> text(MainActivity.scoreboard.getView()).contains("IND  111/2"));
        assertShown("India v Australia", "India  111/2");
    }

    @Test
    public void startWithTheServerDownOffersARetryAndAnEmptyFeedShowsNoMatch() throws Exception {
        // With the server stopped before setup, the first fetch fails, and an error dialog is
        // showing once loading ends.
        server.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> !activity.progressDialog.isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // A new server has a new port, so the property is set again before the retry, which must
        // read it afresh.
        server = new ScoresServer();
        System.setProperty("liveline.feed", server.url());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity.progressDialog::isShowing);
        // An empty object is a feed with no matches, so the title stays blank.
        server.serve("{}");
        await(() -> !activity.progressDialog.isShowing());
        assertEquals("", title(activity));
    }

    @Test
    public void pauseCancelsThePendingFetchAndTheLoadingDialog() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.progressDialog.isShowing());
        AtomicBoolean finished = new AtomicBoolean();
        activity.requestQueue.addRequestFinishedListener(request -> finished.set(true));
        controller.pause();
        assertFalse(activity.progressDialog.isShowing());
        // The server answers now, but the cancelled fetch must deliver nothing: the title stays
        // blank and the list stays empty.
        server.serve(FEED);
        await(finished::get);
        assertEquals("", title(activity));
        assertTrue(MainActivity.liveMatchDetailsArrayList.isEmpty());
    }

    @Test
    public void pushServicesAreDeclaredAndStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // The app's C2D_MESSAGE permission must be signature-level and must also be requested by
        // the app itself.
        PermissionInfo permission = packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.protectionLevel);
        String[] used = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
        // Each Firebase intent action must resolve, within this package, to the app's own service
        // class.
        assertEquals(MyFirebaseMessaginService.class.getName(), packageManager.resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0).serviceInfo.name);
        assertEquals(MyFirebaseInstanceIdService.class.getName(), packageManager.resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()), 0).serviceInfo.name);
        Robolectric.setupService(MyFirebaseMessaginService.class);
        Robolectric.setupService(MyFirebaseInstanceIdService.class);
    }
}
