package com.valdafen.hinditunes;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.valdafen.hinditunes.adapter.RadioFragmentAdapter;
import com.valdafen.hinditunes.pojo.Radio;

import java.util.ArrayList;

/**
 * The main screen: a pager of stations and the play/stop button, which drives AudioPlayerService
 * and shows the state it reports.
 */
public class MainActivity extends AppCompatActivity implements AudioPlayerService.CallBack {

    /**
     * True while a MainActivity lives; the splash then clears the old task.
     */
    static boolean running = false;

    ArrayList<Radio> radioArrayList;
    RadioFragmentAdapter radioFragmentAdapter;
    ViewPager viewPager;
    ImageButton ibPlay;
    AudioPlayerService audioPlayerService;
    boolean bound = false;
    boolean playing = false;
    /**
     * The station started last, -1 before any.
     */
    int playingIndex = -1;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        running = true;
        radioArrayList = getIntent().getParcelableArrayListExtra("radio_array");
        if (radioArrayList == null)
            radioArrayList = new ArrayList<>();

        viewPager = findViewById(R.id.viewPager);
        radioFragmentAdapter = new RadioFragmentAdapter(getSupportFragmentManager(), radioArrayList.size(), radioArrayList, "all");
        viewPager.setAdapter(radioFragmentAdapter);
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe while the radio plays switches to the new page's station
                if (playing)
                    play(position);
            }
        });

        ibPlay = findViewById(R.id.ibPlay);
        ibPlay.setOnClickListener(v -> {
            if (playing)
                stopRadio();
            else
                play(viewPager.getCurrentItem());
        });
    }

    void play(int position) {
        if (position >= radioArrayList.size())
            return;
        playingIndex = position;
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("radio", radioArrayList.get(position));
        intent.putParcelableArrayListExtra("radio_array", radioArrayList);
        intent.putExtra("processId", android.os.Process.myPid());
        startService(intent);
        bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        showState(true);
    }

    void stopRadio() {
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("stop", true);
        startService(intent);
        showState(false);
    }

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
        for (int i = 0; i < radioArrayList.size(); i++)
            radioArrayList.get(i).setPlaying(isPlaying && i == playingIndex ? 1 : 0);
        radioFragmentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        running = false;
        if (bound)
            unbindService(serviceConnection);
        super.onDestroy();
    }
}
