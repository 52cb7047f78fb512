/*
 * Robolectric tests drive MainActivity as the splash opens it, over three stations whose stream
 * URLs point at a local HttpServer. The server sends a few bytes and then holds each answer open,
 * like a live stream. Most tests build the activity through main(), which binds it to a real
 * AudioPlayerService, then click views and check the intents sent to the service, the service's
 * notification, the adapters and the files written. Started-service intents are read from the
 * shadow application, and the service is driven by calling onStartCommand by hand. stopServer
 * releases the held answers and stops the server after each test.
 */
package com.valdafen.hinditunes;

import static com.valdafen.hinditunes.WelcomeActivityTest.launcher;
import static com.valdafen.hinditunes.WelcomeActivityTest.splash;
import static com.valdafen.hinditunes.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.valdafen.hinditunes.adapter.RadioAdapter;
import com.valdafen.hinditunes.fragment.RadioFragment;
import com.valdafen.hinditunes.pojo.Radio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The only bytes the server sends; the recording test expects the file to hold exactly these.
     */
    static final byte[] SERVED = "ID3 a live stream's first bytes".getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    /** A live stream that never ends: the server holds every answer open until the test is over. */
    final CountDownLatch over = new CountDownLatch(1);
    HttpServer server;
    AudioPlayerService service;

    /**
     * Starts the server on a free port and returns the station data with that port in place of
     * port 1, so every stream URL reaches this server.
     */
    String stations() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each handler blocks until the test ends, so a cached pool is needed to keep several
        // streams open at once.
        server.setExecutor(Executors.newCachedThreadPool());
        // A length of 0 makes the answer chunked with no set end; the handler writes SERVED,
        // flushes it and then waits for over.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(SERVED);
            exchange.getResponseBody().flush();
            try {
                over.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        return WelcomeActivityTest.STATIONS.replace("127.0.0.1:1", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        over.countDown();
        if (server != null)
            server.stop(0);
        System.clearProperty("firebase.database.url");
    }

    /**
     * Finds the RadioFragment whose position argument equals the pager's current item and reads
     * its name; null when that page isn't created.
     */
    static String shownName(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof RadioFragment && page.requireArguments().getInt("position") == pager.getCurrentItem())
                return ((TextView) page.requireView().findViewById(R.id.tvName)).getText().toString();
        return null;
    }

    /** MainActivity as the splash opens it, with the service it binds to. */
    MainActivity main() throws Exception {
        // The service is created directly and registered as the bind target, so the activity's
        // bindService reaches this instance and its callbacks reach the activity.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class, splash(stations(), launcher())).setup().get();
    }

    /**
     * The newest started intent, unlike getNextStartedService, which takes from the front.
     */
    Intent lastStartedService() {
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    public void pagerShowsAPagePerStationFromThePosition() throws Exception {
        // The position reaches MainActivity through the splash, so the pager opens on the second
        // of three pages, "Seven".
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                splash(stations(), launcher().putExtra("position", "1"))).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Seven", shownName(activity));
        pager.setCurrentItem(2);
        // Idling the main looper lets the pager create the new page's fragment before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nine", shownName(activity));
    }

    @Test
    public void playStartsTheServiceForTheShownStationAndStopEndsIt() throws Exception {
        MainActivity activity = main();

        // Nothing plays yet, so this click plays page 0, "Three".
        activity.findViewById(R.id.ibPlay).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        Radio radio = play.getParcelableExtra("radio");
        assertEquals("Three", radio.getName());
        assertEquals(3, play.getParcelableArrayListExtra("radio_array").size());
        assertEquals(android.os.Process.myPid(), play.getIntExtra("processId", 0));
        // Robolectric only records a started service, so the intent is delivered by hand.
        service.onStartCommand(play, 0, 1);

        ShadowService shadowService = shadowOf(service);
        // The service posts its notification asynchronously, so the test waits for it.
        waitFor(() -> shadowService.getLastForegroundNotification() != null);
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("Three", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("FM 93", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, activity.radioArrayList.get(0).getPlaying());
        assertEquals(R.drawable.ic_pause_button, shadowOf(((ImageButton) activity.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());

        // a swipe while playing plays the new page's station, and the first station's session ends
        Object firstSession = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mImpl");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Swiping to page 1 while playing sends a new play intent at once through the page
        // listener.
        assertEquals("Seven", ((Radio) lastStartedService().getParcelableExtra("radio")).getName());
        service.onStartCommand(lastStartedService(), 0, 2);
        waitFor(() -> "Seven".equals(shadowService.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        assertFalse(shadowService.isStoppedBySelf());
        // The first station's media session is read through private fields and must be destroyed
        // once the second station starts.
        assertTrue(ReflectionHelpers.<Boolean>getField(firstSession, "mDestroyed"));

        // The same button now stops; the service then stops itself and leaves the foreground.
        activity.findViewById(R.id.ibPlay).performClick();
        Intent stop = lastStartedService();
        assertTrue(stop.hasExtra("stop"));
        service.onStartCommand(stop, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowService.isStoppedBySelf());
        assertTrue(shadowService.isForegroundStopped());
        // showState cleared the playing flag again.
        assertEquals(0, activity.radioArrayList.get(0).getPlaying());
    }

    static String playedName(Intent intent) {
        return ((Radio) intent.getParcelableExtra("radio")).getName();
    }

    @Test
    public void listTapPlaysTheStationAndMarksItsRow() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.ibList).performClick();
        ListView list = activity.findViewById(R.id.lvStations);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Runs the same handler as a tap on the third row: it plays "Nine" and moves the pager to
        // page 2.
        list.performItemClick(null, 2, 2);
        assertEquals("Nine", playedName(lastStartedService()));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        // Only the playing row shows its equalizer.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.equalizer_view).getVisibility());
        ((RadioAdapter) list.getAdapter()).setRadios(new ArrayList<>(activity.radioArrayList.subList(0, 1)));
        // setRadios swaps the rows, which shows as the count going from three to one.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchFindsByPartOfANameAndATapPlays() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.ibSearch).performClick();
        EditText text = activity.findViewById(R.id.etSearch);
        RecyclerView results = activity.findViewById(R.id.rvSearch);
        // No name contains "xyz", and empty text gives no results at all.
        text.setText("xyz");
        assertEquals(0, results.getAdapter().getItemCount());
        text.setText("");
        assertEquals(0, results.getAdapter().getItemCount());
        // Matching ignores case, so "EVE" finds only "Seven".
        text.setText("EVE");
        assertEquals(1, results.getAdapter().getItemCount());
        // Measured and laid out by hand so the RecyclerView attaches a child, which is when its
        // click handler is set.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        assertEquals("Seven FM 97", ((TextView) results.getChildAt(0).findViewById(R.id.tvStationName)).getText().toString());
        results.getChildAt(0).performClick();
        assertEquals("Seven", playedName(lastStartedService()));
    }

    @Test
    public void aStarSurvivesANewStartAndTheFavouritesViewHoldsOnlyStarredStations() throws Exception {
        MainActivity activity = main();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Starring page 1 writes to the database, which the next splash run reads back.
        activity.findViewById(R.id.ibFav).performClick();
        assertEquals(R.drawable.ic_star, shadowOf(((ImageButton) activity.findViewById(R.id.ibFav)).getDrawable()).getCreatedFromResId());

        // After a second splash run, only the second station carries the star.
        Intent again = splash(stations(), launcher());
        ArrayList<Radio> radios = again.getParcelableArrayListExtra("radio_array");
        assertEquals(1, radios.get(1).getFav());
        assertEquals(0, radios.get(0).getFav() + radios.get(2).getFav());
        MainActivity second = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        ViewPager pager = second.findViewById(R.id.viewPager);
        // The favourites button narrows the pager to the one starred page, and a second press
        // restores all three.
        second.findViewById(R.id.ibFavourites).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Seven", shownName(second));
        second.findViewById(R.id.ibFavourites).performClick();
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void recordCopiesThePlayingStreamIntoTheStorageFolderUntilStopped() throws Exception {
        MainActivity activity = main();
        // Recording needs a playing station, so play comes first.
        activity.findViewById(R.id.ibPlay).performClick();
        activity.findViewById(R.id.ibRecord).performClick();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 108 is RECORD_NOTIFICATION_ID; action 0 is Stop, carrying the process id, and action 1
        // is Open.
        Notification notification = shadowOf(manager).getNotification(108);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.valdafen.hinditunes.STOP_ACTION", stop.getAction());
        assertEquals(android.os.Process.myPid(), stop.getIntExtra("processId", -1));
        assertEquals("com.valdafen.hinditunes.OPEN_ACTION", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        File folder = new File(Environment.getExternalStorageDirectory(), "HindiTunes");
        // Waits until the thread has written exactly SERVED into a single file; the held-open
        // answer keeps the file from growing past that.
        waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() == SERVED.length);
        File file = folder.listFiles()[0];
        // The name begins with the playing station's name and ends in ".mp3".
        assertTrue(file.getName(), file.getName().startsWith("Three ") && file.getName().endsWith(".mp3"));
        assertArrayEquals(SERVED, Files.readAllBytes(file.toPath()));

        // A second click stops: the notification is cancelled and the flag cleared at once.
        activity.findViewById(R.id.ibRecord).performClick();
        assertNull(shadowOf(manager).getNotification(108));
        assertFalse(activity.recording);
    }

    @Test
    public void introOpensOnTheFirstStartOnlyAndTheSavedProgramsButtonOpensThem() throws Exception {
        MainActivity first = main();
        // The first start opens the intro; a second activity with the same intent doesn't, because
        // the preference is already set.
        assertEquals(IntroActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        second.findViewById(R.id.ibSaved).performClick();
        assertEquals(SavedProgramActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // The intro asks for three permissions in one request and finishes when done is pressed.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        intro.onDonePressed(null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aRingingCallAndExitStopTheRadio() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.ibPlay).performClick();
        // With the phone-state permission granted, a ringing call reaches the listener and stops
        // the radio.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(lastStartedService().hasExtra("stop"));
        assertFalse(activity.playing);

        // Playing again sends a plain play intent; exit then sends stop and finishes the activity.
        activity.findViewById(R.id.ibPlay).performClick();
        assertFalse(lastStartedService().hasExtra("stop"));
        activity.findViewById(R.id.ibExit).performClick();
        assertTrue(lastStartedService().hasExtra("stop"));
        assertTrue(activity.isFinishing());
    }
}
