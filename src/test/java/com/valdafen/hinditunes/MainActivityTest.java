package com.valdafen.hinditunes;

import static com.valdafen.hinditunes.WelcomeActivityTest.launcher;
import static com.valdafen.hinditunes.WelcomeActivityTest.splash;
import static com.valdafen.hinditunes.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.valdafen.hinditunes.pojo.Radio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    /** A live stream that never ends: the server holds every answer open until the test is over. */
    final CountDownLatch over = new CountDownLatch(1);
    HttpServer server;

    String stations() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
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

    static String shownName(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page.requireArguments().getInt("position") == pager.getCurrentItem())
                return ((TextView) page.requireView().findViewById(R.id.tvName)).getText().toString();
        return null;
    }

    Intent lastStartedService() {
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    public void pagerShowsAPagePerStationFromThePosition() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                splash(stations(), launcher().putExtra("position", "1"))).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Seven", shownName(activity));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nine", shownName(activity));
    }

    @Test
    public void playStartsTheServiceForTheShownStationAndStopEndsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, splash(stations(), launcher())).setup().get();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));

        activity.findViewById(R.id.ibPlay).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        Radio radio = play.getParcelableExtra("radio");
        assertEquals("Three", radio.getName());
        assertEquals(3, play.getParcelableArrayListExtra("radio_array").size());
        assertEquals(android.os.Process.myPid(), play.getIntExtra("processId", 0));
        service.onStartCommand(play, 0, 1);

        ShadowService shadowService = shadowOf(service);
        waitFor(() -> shadowService.getLastForegroundNotification() != null);
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("Three", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("FM 93", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, activity.radioArrayList.get(0).getPlaying());
        assertEquals(R.drawable.ic_pause_button, shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());

        // a swipe while playing plays the new page's station
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("Seven", ((Radio) lastStartedService().getParcelableExtra("radio")).getName());

        activity.findViewById(R.id.ibPlay).performClick();
        Intent stop = lastStartedService();
        assertTrue(stop.hasExtra("stop"));
        service.onStartCommand(stop, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowService.isStoppedBySelf());
        assertTrue(shadowService.isForegroundStopped());
        assertEquals(0, activity.radioArrayList.get(0).getPlaying());
    }
}
