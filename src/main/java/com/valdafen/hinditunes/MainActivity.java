/*
 * Runs the main player screen: a ViewPager of station pages built from the station list the
 * launching intent carries, plus a station ListView, a search RecyclerView, and favourite, record,
 * saved-programs and exit buttons. Playback goes through AudioPlayerService. play and stopRadio
 * send it start intents, the bound service reports player states back through
 * onAudioPlayerStateChanged, and showState mirrors each state in the playing field, the play icon
 * and every Radio's playing flag. shownList and searchResults are filled from radioArrayList's own
 * Radio objects, so a flag set on a station is seen through every list. Recording copies the
 * playing stream to a file on a background thread while the recording flag stays true.
 */
package com.valdafen.hinditunes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.valdafen.hinditunes.adapter.ListAdapter;
import com.valdafen.hinditunes.adapter.RadioAdapter;
import com.valdafen.hinditunes.adapter.RadioFragmentAdapter;
import com.valdafen.hinditunes.database.DatabaseHandler;
import com.valdafen.hinditunes.pojo.Radio;
import com.valdafen.hinditunes.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The main screen: a pager of stations and the controls around it. Play/stop drives
 * AudioPlayerService and shows the state it reports; list, search, favourites, record, saved
 * programs and exit each have a button.
 */
public class MainActivity extends AppCompatActivity implements AudioPlayerService.CallBack {

    /**
     * True while a MainActivity lives; the splash then clears the old task.
     */
    static boolean running = false;
    /**
     * Id shared by posting and cancelling the recording notification, so stopRecording removes
     * exactly the one showRecordingNotification posted.
     */
    static final int RECORD_NOTIFICATION_ID = 108;

    /**
     * Every station in the order the launching intent gave, or an empty list when the extra is
     * missing; it is also sent whole to the service on each play.
     */
    ArrayList<Radio> radioArrayList;
    /**
     * The stations of the pager: all of them, or the favourites.
     */
    ArrayList<Radio> shownList;
    /**
     * Either "all" or "favourite"; the favourites button flips between the two.
     */
    String category = "all";
    /**
     * Read by the RecyclerView adapter and by its row click handler, so search clears and refills
     * this same list instead of replacing it.
     */
    ArrayList<Radio> searchResults = new ArrayList<>();
    RadioFragmentAdapter radioFragmentAdapter;
    RadioAdapter radioAdapter;
    ListAdapter listAdapter;
    ViewPager viewPager;
    ImageButton ibPlay, ibFav, ibRecord;
    AudioPlayerService audioPlayerService;
    /**
     * Result of the latest bindService call; onDestroy unbinds only when it is true.
     */
    boolean bound = false;
    /**
     * Set only by showState, from a click or from the service's callback, and read by the play
     * button, the pager listener, the call listener and startRecording.
     */
    boolean playing = false;
    /**
     * The station started last, null before any.
     */
    Radio playingRadio;
    /**
     * Volatile because the recording thread checks it before each read while the main thread
     * clears it.
     */
    volatile boolean recording = false;
    /**
     * Set by the recording thread once its connection is open, and read by stopRecording to cut
     * that connection.
     */
    HttpURLConnection recordConnection;
    TelephonyManager telephonyManager;

    /**
     * On connect, keeps the service and registers this activity for its state callbacks; on
     * disconnect, drops the reference.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayerService = ((AudioPlayerService.MyBinder) service).getService();
            audioPlayerService.setCallBack(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayerService = null;
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so calls are watched only while this
     * activity lives.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // The radio stops when the phone rings
            if (state == TelephonyManager.CALL_STATE_RINGING && playing)
                stopRadio();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        running = true;
        // Without this extra the screen still runs, with an empty pager and list.
        radioArrayList = getIntent().getParcelableArrayListExtra("radio_array");
        if (radioArrayList == null)
            radioArrayList = new ArrayList<>();

        viewPager = findViewById(R.id.viewPager);
        ibPlay = findViewById(R.id.ibPlay);
        ibFav = findViewById(R.id.ibFav);
        ibRecord = findViewById(R.id.ibRecord);
        showStations("all");
        // The position is applied only after showStations has set the adapter, since the pager has
        // no pages before that; it is 0 when absent.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        // Needed here because the page change listener is attached below and so misses this first
        // position.
        showFav();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showFav();
                // A swipe while the radio plays switches to the new page's station
                if (playing)
                    play(position);
            }
        });

        // One button does both jobs: it stops while playing and otherwise plays the current page's
        // station.
        ibPlay.setOnClickListener(v -> {
            if (playing)
                stopRadio();
            else
                play(viewPager.getCurrentItem());
        });

        ListView lvStations = findViewById(R.id.lvStations);
        radioAdapter = new RadioAdapter(this, radioArrayList);
        lvStations.setAdapter(radioAdapter);
        // List positions index radioArrayList directly, since the RadioAdapter is built on that
        // list.
        lvStations.setOnItemClickListener((parent, view, position, id) -> playStation(radioArrayList.get(position)));
        findViewById(R.id.ibList).setOnClickListener(v -> toggle(lvStations));

        RecyclerView rvSearch = findViewById(R.id.rvSearch);
        listAdapter = new ListAdapter(this, searchResults);
        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        rvSearch.setAdapter(listAdapter);
        // Each row gets its click handler as it is attached, and looks up its result by the row's
        // adapter position when clicked.
        rvSearch.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> playStation(searchResults.get(rvSearch.getChildAdapterPosition(v))));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        findViewById(R.id.ibSearch).setOnClickListener(v -> toggle(findViewById(R.id.searchPanel)));

        ibFav.setOnClickListener(v -> toggleFav());
        // Flips the pager between all stations and the favourites.
        findViewById(R.id.ibFavourites).setOnClickListener(v -> showStations(category.equals("all") ? "favourite" : "all"));
        ibRecord.setOnClickListener(v -> {
            if (recording)
                stopRecording();
            else
                startRecording();
        });
        findViewById(R.id.ibSaved).setOnClickListener(v -> startActivity(new Intent(this, SavedProgramActivity.class)));
        // Exit stops any recording first, then the radio, then finishes every activity of the
        // task.
        findViewById(R.id.ibExit).setOnClickListener(v -> {
            if (recording)
                stopRecording();
            stopRadio();
            finishAffinity();
        });

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The intro shows on the first start only
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // The flag is saved before the intro starts, so later creations skip it.
        if (!preferences.getBoolean("intro_shown", false)) {
            preferences.edit().putBoolean("intro_shown", true).apply();
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    /**
     * Fills the pager with all stations, or with the favourites for category "favourite".
     */
    void showStations(String category) {
        this.category = category;
        // A fresh list and a fresh adapter each time, because the page count comes from the list's
        // size. For example, three stations with one starred give one page for "favourite".
        shownList = new ArrayList<>();
        for (Radio radio : radioArrayList)
            if (category.equals("all") || radio.getFav() == 1)
                shownList.add(radio);
        radioFragmentAdapter = new RadioFragmentAdapter(getSupportFragmentManager(), shownList.size(), shownList, category);
        viewPager.setAdapter(radioFragmentAdapter);
        showFav();
    }

    /**
     * Shows a hidden panel or hides a shown one; GONE also frees its space.
     */
    void toggle(View panel) {
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the station in the pager, with all stations if the favourites lack it, and plays it.
     */
    void playStation(Radio radio) {
        // A station missing from the favourites switches the pager back to all stations, so
        // indexOf finds it.
        if (!shownList.contains(radio))
            showStations("all");
        int position = shownList.indexOf(radio);
        viewPager.setCurrentItem(position);
        // Tapping the station that already plays does nothing. The identity check works because
        // the lists share the same Radio objects.
        if (!playing || playingRadio != radio)
            play(position);
    }

    /**
     * Matches the trimmed text against names as a substring, ignoring case, so "EVE" finds
     * "Seven". Blank text leaves the results empty.
     */
    void search(String text) {
        searchResults.clear();
        if (!text.trim().isEmpty())
            for (Radio radio : radioArrayList)
                if (radio.getName().toLowerCase().contains(text.trim().toLowerCase()))
                    searchResults.add(radio);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The star of the shown station.
     */
    void showFav() {
        // An empty pager has no current station, so the star shows as empty.
        boolean fav = !shownList.isEmpty() && shownList.get(viewPager.getCurrentItem()).getFav() == 1;
        ibFav.setImageResource(fav ? R.drawable.ic_star : R.drawable.ic_star_border);
    }

    /**
     * Flips the shown station's fav flag in memory and in the database. It then refreshes the star
     * and the station list; an empty pager is left alone.
     */
    void toggleFav() {
        if (shownList.isEmpty())
            return;
        Radio radio = shownList.get(viewPager.getCurrentItem());
        DatabaseHandler dbh = new DatabaseHandler(this);
        if (radio.getFav() == 1) {
            radio.setFav(0);
            dbh.delFav(radio.getId());
        } else {
            radio.setFav(1);
            dbh.addFav(radio.getId());
        }
        dbh.close();
        showFav();
        radioAdapter.notifyDataSetChanged();
    }

    /**
     * Positions past the end of shownList are ignored. Sends the chosen station, the full list and
     * this process id to the service, then binds so the service can call back. The pause icon
     * shows at once, before the service reports any state.
     */
    void play(int position) {
        if (position >= shownList.size())
            return;
        playingRadio = shownList.get(position);
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("radio", playingRadio);
        intent.putParcelableArrayListExtra("radio_array", radioArrayList);
        intent.putExtra("processId", android.os.Process.myPid());
        startService(intent);
        // Binding repeats on every play; bound keeps only the latest result.
        bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        showState(true);
    }

    /**
     * Asks the service to stop through a "stop" extra rather than by unbinding, and shows the
     * stopped state without waiting for its callback.
     */
    void stopRadio() {
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("stop", true);
        startService(intent);
        showState(false);
    }

    /**
     * Buffering counts as playing, so the pause icon stays while the stream loads; every other
     * state shows play.
     */
    @Override
    public void onAudioPlayerStateChanged(int playbackState) {
        showState(playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY);
    }

    /**
     * The play/pause icon, and the playing mark on the station started last.
     */
    void showState(boolean isPlaying) {
        playing = isPlaying;
        ibPlay.setImageResource(isPlaying ? R.drawable.ic_pause_button : R.drawable.ic_play_button);
        // Only the station started last can be marked and every other flag is cleared, so at most
        // one station shows as playing.
        for (Radio radio : radioArrayList)
            radio.setPlaying(isPlaying && radio == playingRadio ? 1 : 0);
        // All three views show the playing mark, so all three are refreshed.
        radioFragmentAdapter.notifyDataSetChanged();
        radioAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the playing station's stream into the storage folder on a background thread until
     * stopRecording.
     */
    void startRecording() {
        // Recording copies playingRadio's stream, so it needs a station that is playing.
        if (!playing) {
            Toast.makeText(this, "Play a station to record it", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a local so that switching stations while recording doesn't change what the
        // thread copies.
        Radio radio = playingRadio;
        String folder = getString(R.string.storage_folder);
        Utilities.createDirIfNotExists(folder);
        // The time uses hyphens, so the file name holds no colons; two recordings of one station
        // differ by their second.
        String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), radio.getName() + " " + time + ".mp3");
        // Set before the thread starts, so the loop's first check lets it read.
        recording = true;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(radio.getUrl()).openConnection();
                recordConnection = connection;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Stops when stopRecording clears the flag, at the end of the stream, or when
                    // a read fails after the connection is cut; a failure lands in the catch
                    // below.
                    for (int n; recording && (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        ibRecord.setImageResource(R.drawable.ic_record_stop);
        showRecordingNotification(radio);
    }

    void stopRecording() {
        // Clearing the flag ends the copy loop after its current read.
        recording = false;
        // Closing the stream waits for a read in progress, so it is done off the main thread
        HttpURLConnection connection = recordConnection;
        if (connection != null)
            new Thread(connection::disconnect).start();
        // The icon and the notification change at once, while the thread may still finish its last
        // write.
        ibRecord.setImageResource(R.drawable.ic_record);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RECORD_NOTIFICATION_ID);
    }

    /**
     * Posts an ongoing notification with Stop and Open actions, both broadcast to
     * NotificationReceiver; only Stop carries this process id.
     */
    void showRecordingNotification(Radio radio) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O on; creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("recording", "Recording", NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent("com.valdafen.hinditunes.STOP_ACTION").setClass(this, NotificationReceiver.class);
        stop.putExtra("processId", android.os.Process.myPid());
        Intent open = new Intent("com.valdafen.hinditunes.OPEN_ACTION").setClass(this, NotificationReceiver.class);
        // The two actions use different request codes and actions, so their PendingIntents stay
        // separate.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "recording")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(radio.getName() + " " + radio.getBand())
                .setContentText("Recording")
                .setOngoing(true)
                .addAction(R.drawable.ic_record_stop, "Stop", PendingIntent.getBroadcast(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_full_logo, "Open", PendingIntent.getBroadcast(this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(RECORD_NOTIFICATION_ID, builder.build());
    }

    /**
     * Undoes onCreate: clears running, stops listening to calls, and unbinds only if a bind
     * succeeded.
     */
    @Override
    protected void onDestroy() {
        running = false;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (bound)
            unbindService(serviceConnection);
        super.onDestroy();
    }
}
