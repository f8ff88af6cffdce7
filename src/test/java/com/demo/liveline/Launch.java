/*
 * Drives the real MainActivity under Robolectric from a JUnit run, to see the app rather than to
 * check it. It points the app at a local ScoresServer through the liveline.feed system property
 * and starts the activity. It then gives the server the feed and waits for the loading dialog to
 * close. Finally it prints the title and both pages' text and renders the decor view to a PNG.
 */
package com.demo.liveline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import scores.ScoresServer;

/**
 * The start, not a test: `mvn test -Dtest=Launch [-Dfeed=PATH]` serves a feed (the sample
 * stubs/liveMatches.json by default) from the stub scores server, starts MainActivity as a user
 * does, prints what it shows and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        ScoresServer server = new ScoresServer();
        // Set before the activity is built, because setup already sends the first request.
        System.setProperty("liveline.feed", server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Serving only after setup still works, because the server holds that first request until
        // JSON arrives.
        server.serve(MainActivityTest.read(System.getProperty("feed", "stubs/liveMatches.json")));
        MainActivityTest.await(() -> !activity.progressDialog.isShowing());
        System.out.println("match_title: " + MainActivityTest.title(activity));
        System.out.println("Live Match:\n" + MainActivityTest.text(MainActivity.scoreboard.getView()));
        System.out.println("Full Scorecard:\n" + MainActivityTest.text(MainActivity.fullscore.getView()));

        View window = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what lets draw put real pixels into this
        // bitmap.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
