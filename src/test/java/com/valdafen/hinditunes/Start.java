/*
 * Runs the app's launch path under Robolectric and prints what the screens show instead of
 * asserting. It opens WelcomeActivity with the launcher intent and idles the main looper until the
 * splash finishes or shows a toast. If the splash started an activity, that intent is used to
 * build MainActivity, whose stations, current page and shown name are printed.
 */
package com.valdafen.hinditunes;

import static com.valdafen.hinditunes.WelcomeActivityTest.launcher;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valdafen.hinditunes.pojo.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The start (not a test): Android's part under Robolectric. Launches WelcomeActivity from the launcher
 * intent with the database stand-in on stubs/stations.json, follows the splash into MainActivity and
 * prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A value already given on the command line is kept, so a run can be pointed at a
        // different station file.
        if (System.getProperty("firebase.database.url") == null)
            System.setProperty("firebase.database.url", new File("stubs/stations.json").toURI().toString());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        System.out.println("Splash: " + ((TextView) welcome.findViewById(R.id.tvVersion)).getText());
        // The loop polls at most 500 times with 10 ms sleeps, about five seconds, and stops early
        // once the splash finishes or a toast appears.
        for (int i = 0; i < 500 && !welcome.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // A null intent means the splash stayed open, and the latest toast's text is printed to
        // say why.
        if (next == null) {
            System.out.println("Splash stays: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ArrayList<Radio> radios = main.radioArrayList;
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The page is printed counted from 1, and the shown name is read through
        // MainActivityTest.shownName.
        System.out.println("MainActivity: " + radios.size() + " stations, page " + (pager.getCurrentItem() + 1)
                + " shown: " + MainActivityTest.shownName(main));
        for (Radio radio : radios)
            System.out.println("  " + radio.getName() + " " + radio.getBand() + (radio.getFav() == 1 ? " *" : ""));
    }
}
