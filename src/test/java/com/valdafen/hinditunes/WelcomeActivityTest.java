/*
 * Tests WelcomeActivity, a splash that reads a station list and a remote config and then opens
 * MainActivity, a store page or a link, or shows a retry message. Both reads are steered by the
 * firebase.database.url and firebase.remoteconfig.url system properties, which serve fills with
 * file URIs. clearSettings removes both properties around every test. The static helpers are
 * shared with other test classes. In particular, splash serves a station list, launches, waits for
 * the splash to finish and returns the intent it started.
 */
package com.valdafen.hinditunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.valdafen.hinditunes.database.DatabaseHandler;
import com.valdafen.hinditunes.pojo.Radio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The sort values 2, 1 and 3 differ from the key order a, b, c. A result ordered Three, Seven,
     * Nine therefore shows that the sort field decides the order.
     */
    static final String STATIONS = "{\"station\":{"
            + "\"a\":{\"id\":7,\"name\":\"Seven\",\"band\":\"FM 97\",\"url\":\"http://127.0.0.1:1/7\",\"category\":\"all\",\"sort\":2},"
            + "\"b\":{\"id\":3,\"name\":\"Three\",\"band\":\"FM 93\",\"url\":\"http://127.0.0.1:1/3\",\"category\":\"all\",\"sort\":1},"
            + "\"c\":{\"id\":9,\"name\":\"Nine\",\"band\":\"AM 9\",\"url\":\"http://127.0.0.1:1/9\",\"category\":\"all\",\"sort\":3}}}";

    /** Points a stand-in's URL setting at a file holding the text. */
    static void serve(String property, String text) throws Exception {
        // Each call writes a new temp file, deleted when the JVM exits, and sets the property to
        // that file's file: URI.
        File file = File.createTempFile("hinditunes", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        System.setProperty(property, file.toURI().toString());
    }

    /** Runs the main looper until the condition holds, as the device would while answers arrive. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Answers may come from other threads and post back to the main looper, so this idles and
        // sleeps up to 500 times, about five seconds. The final assert fails with timed out if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static WelcomeActivity launch(Intent intent) {
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** The intent with which the splash opens MainActivity for these stations. */
    static Intent splash(String stations, Intent launch) throws Exception {
        // Only the database property is replaced, so a remote config served before the call stays
        // in effect.
        serve("firebase.database.url", stations);
        WelcomeActivity activity = launch(launch);
        waitFor(activity::isFinishing);
        // This pops the intent the splash started, and gives null if the splash finished without
        // starting one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The intent carries the same action, category and component that the launcher would send.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
    }

    /**
     * Running both before and after each test keeps a property set by one test from leaking into
     * the next, including tests in other classes that call splash.
     */
    @Before
    @After
    public void clearSettings() {
        System.clearProperty("firebase.database.url");
        System.clearProperty("firebase.remoteconfig.url");
    }

    @Test
    public void splashOpensMainActivityWithSortedStationsAndFavourites() throws Exception {
        serve("firebase.database.url", STATIONS);
        serve("firebase.remoteconfig.url", "{\"force_update_version\":1}");
        // Station 9 is marked favourite in the local database before the splash runs, so its entry
        // should arrive with fav 1 while the others have 0.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addFav(9);
        db.close();

        Intent main = splash(STATIONS, launcher());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ArrayList<Radio> radios = main.getParcelableArrayListExtra("radio_array");
        assertEquals(3, radios.size());
        assertEquals("Three", radios.get(0).getName());
        assertEquals("Seven", radios.get(1).getName());
        assertEquals("Nine", radios.get(2).getName());
        assertEquals(0, radios.get(0).getFav());
        assertEquals(1, radios.get(2).getFav());
        assertEquals("FM 97", radios.get(1).getBand());
        // getIntExtra returns -1 here whether the extra is absent or explicitly set to -1.
        assertEquals(-1, main.getIntExtra("position", -1));
    }

    @Test
    public void remoteVersionAboveVersionCodeShowsTheUpdateDialog() throws Exception {
        serve("firebase.database.url", STATIONS);
        // A remote version of 2, above the version code, raises the dialog, while 1 in the
        // previous test let the splash go on.
        serve("firebase.remoteconfig.url", "{\"force_update_version\":2}");
        WelcomeActivity activity = launch(launcher());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the store page for the package and starts nothing else.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.valdafen.hinditunes", market.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        WelcomeActivity later = launch(launcher());
        // A second launch must raise a dialog of its own, so the wait is for one other than the
        // first. Its negative button finishes the splash without starting anything.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void offlineOpensMainActivityWithNoStationsAndAFailedReadShowsTryLater() throws Exception {
        // No database property is set here, so the read fails and the splash shows try_later
        // without starting MainActivity.
        WelcomeActivity failed = launch(launcher());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(failed.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, MainActivity is expected to be started at once with an empty
        // station list, since no idling happens before the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        serve("firebase.database.url", STATIONS);
        WelcomeActivity offline = launch(launcher());
        Intent main = shadowOf(offline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getParcelableArrayListExtra("radio_array").isEmpty());
    }

    @Test
    public void urlExtraOpensTheLinkAndPositionExtraReachesMainActivity() throws Exception {
        // A url extra makes the splash open the link and finish right away; tvVersion still shows
        // the version name.
        WelcomeActivity link = launch(launcher().putExtra("url", "https://example.com/news"));
        assertEquals("Version 1.0", ((TextView) link.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("https://example.com/news", shadowOf(link).getNextStartedActivity().getDataString());
        assertTrue(link.isFinishing());

        // The position extra is given as the string "2" and must reach MainActivity as the int 2.
        assertEquals(2, splash(STATIONS, launcher().putExtra("position", "2")).getIntExtra("position", -1));
    }
}
