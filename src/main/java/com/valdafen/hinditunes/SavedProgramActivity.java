/*
 * Plays the audio files found in the app's storage folder, listed in a ListView, with play/pause,
 * 10-second skips, next/previous with wrap-around and automatic advance on completion. One
 * MediaPlayer is shared by every control; playSong resets and starts it, and a Handler reposts a
 * runnable every 100 ms to refresh the time labels and seek bar. currentSongIndex tracks the
 * loaded row, and the row shown as playing carries id -1 while the row it replaces gets its own
 * index back before the adapter is notified. A counter of user actions decides when playSong shows
 * an interstitial ad, and a long press opens a dialog to rename or delete a file.
 */
package com.valdafen.hinditunes;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.valdafen.hinditunes.adapter.SavedFileAdapter;
import com.valdafen.hinditunes.pojo.SavedFile;
import com.valdafen.hinditunes.utils.SongsManager;
import com.valdafen.hinditunes.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SavedProgramActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener 
{
    private ImageButton ibPlay;
    private SeekBar seekBarAudioFile;
    private TextView tvCurrentDuration;
    private TextView tvTotalDuration;
    /**
     * Shared by all controls and callbacks; released only in onDestroy.
     */
    MediaPlayer player;
    Utilities utilities;
    /**
     * Replaced in onCreate by the playlist from SongsManager; each entry's id doubles as a marker,
     * -1 for the playing row and its list index otherwise.
     */
    ArrayList<SavedFile> songList = new ArrayList<>();
    SavedFileAdapter adapter;
    ListView lvFiles;
    InterstitialAd interstitialAd;
    /**
     * Starts at 1 and grows on list taps, play/pause, next, previous, deletes and completions;
     * playSong resets it to 1 after showing an interstitial.
     */
    int counter = 1;
    /**
     * Kept in a field because the dialog buttons run after the long-press handler has returned and
     * still need the pressed row.
     */
    int pos;

    private int seekForwardTime = 10000; // 10 seconds
    private int seekBackwardTime = 10000; // 10 seconds
    /**
     * Index into songList of the track loaded in the player; it is updated after playSong runs, so
     * handlers can still restore the previous row's id.
     */
    private int currentSongIndex = 0;
    private Handler mHandler = new Handler();
    /**
     * Reposts itself every 100 ms until removed from mHandler, which happens on seek-bar touch and
     * in onDestroy.
     */
    private Runnable mUpdateTimeTask = new Runnable() 
    {

        @Override
        public void run() 
        {
            long totalDuration = player.getDuration();
            long currentDuration = player.getCurrentPosition();

            // Displaying Total Duration time
            tvTotalDuration.setText(utilities.milliSecondsToTimer(totalDuration));
            // Displaying time completed playing
            tvCurrentDuration.setText(utilities.milliSecondsToTimer(currentDuration));
            // The seek bar max is set to 100 in playSong, so this value is used as a percentage of
            // the track.
            int progress = (utilities.getProgressPercentage(currentDuration, totalDuration));
            seekBarAudioFile.setProgress(progress);

            // Running this thread after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // setStatusBarColor only exists from Lollipop (API 21), so older versions keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setContentView(R.layout.activity_saved_program);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar was installed as the action bar just above, so the home-as-up arrow handled
        // in onOptionsItemSelected appears.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts the Mobile Ads SDK; the completion callback does nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() 
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });


        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        // Create ad request.
        AdRequest adRequestFull = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequestFull);

        //Set the ad listener that will respond with the new interstitial once the current one has closed
        interstitialAd.setAdListener(new AdListener() 
        {
            @Override
            public void onAdClosed() 
            {
                requestNewInterstitial();
            }
        });

        ibPlay = findViewById(R.id.ibPlay);
        ImageButton ibForward = findViewById(R.id.ibForward);
        ImageButton ibBackward = findViewById(R.id.ibBackward);
        ImageButton ibNext = findViewById(R.id.ibNext);
        ImageButton ibPrevious = findViewById(R.id.ibPrevious);
        seekBarAudioFile = findViewById(R.id.songProgressBar);
        tvCurrentDuration = findViewById(R.id.tvCurrentDuration);
        tvTotalDuration = findViewById(R.id.tvTotalDuration);
        player = new MediaPlayer();
        final SongsManager songManager = new SongsManager();
        utilities = new Utilities(this);
        // The folder is created first so SongsManager has a directory to scan.
        Utilities.createDirIfNotExists(getResources().getString(R.string.storage_folder));
        seekBarAudioFile.setOnSeekBarChangeListener(this);
        player.setOnCompletionListener(this);
        songList = songManager.getPlayList(getString(R.string.storage_folder));
        lvFiles = findViewById(R.id.lvFiles);
        adapter = new SavedFileAdapter(SavedProgramActivity.this, songList);
        lvFiles.setAdapter(adapter);
        // The old current row gets its index back before the tapped row is marked -1, and
        // currentSongIndex moves only after playSong.
        lvFiles.setOnItemClickListener((parent, view, position, id) ->
        {
            songList.get(currentSongIndex).setId(currentSongIndex);
            songList.get(position).setId(-1);
            adapter.setSavedFiles(songList);
            adapter.notifyDataSetChanged();

            counter++;
            playSong(position);
            currentSongIndex = position;
        });

        // The suggested name drops the last four characters, e.g. "track.mp3" shows as "track".
        lvFiles.setOnItemLongClickListener((parent, view, position, id) ->
        {
            pos = position;
            SavedFile item = songList.get(position);
            final File file = new File(item.getPath());
            // A renamed file is always placed in the storage folder under external storage,
            // whatever folder it came from.
            File dir = new File(Environment.getExternalStorageDirectory() , getString(R.string.storage_folder));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setText(file.getName().substring(0,file.getName().length()-4));
            builder.setView(input);
            builder.setTitle("Delete or Rename File");

            // Input is trimmed and given ".mp3"; the list entry changes only when renameTo reports
            // success, but the adapter is refreshed either way.
            builder.setPositiveButton("Save", (dialog, which) ->
            {
                String fileName = input.getText().toString();
                String path = fileName.trim() + ".mp3";
                File renamed = new File(dir,path);
                if (file.renameTo(renamed)) {
                    songList.get(pos).setName(fileName.trim());
                    songList.get(pos).setPath(renamed.getPath());
                }
                adapter.notifyDataSetChanged();
            });
            // Tries File.delete, then the canonical path, then Context.deleteFile; each branch
            // shows the same toast.
            builder.setNeutralButton("Delete", (dialog, which) ->
            {
                file.delete();
                if(file.exists())
                {
                    try
                    {
                        file.getCanonicalFile().delete();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if(file.exists())
                    {
                        getApplicationContext().deleteFile(file.getName());
                        Toast.makeText(SavedProgramActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(SavedProgramActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(SavedProgramActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                }
                // With five rows playing index 3, deleting row 1 makes it 2; deleting the last row
                // while it is current makes the index equal the new size, so it drops by one.
                songList.remove(pos);
                // The rows below move up one place, so the current index and their ids follow.
                if (pos < currentSongIndex || currentSongIndex == songList.size()) currentSongIndex--;
                // Ids from pos onward are renumbered to their new indexes, except the -1 playing
                // marker.
                for (int i = pos; i < songList.size(); i++)
                    if (songList.get(i).getId() != -1) songList.get(i).setId(i);
                adapter.notifyDataSetChanged();
                counter++;

            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return true;
        });

        /* ibPlay button click event
        plays a content and pauses if it is playing*/
        ibPlay.setOnClickListener(arg0 ->
        {
            // Without this guard, get(currentSongIndex) would throw on an empty list.
            if (songList.isEmpty()) return;
            // check for already playing
            if (player.isPlaying()) {
                if (player != null) {
                    player.pause();
                    // Changing button image to play button
                    ibPlay.setImageResource(R.drawable.ic_play_button);
                    songList.get(currentSongIndex).setId(currentSongIndex);
                    adapter.setSavedFiles(songList);
                    adapter.notifyDataSetChanged();

                    counter++;
                }
            } else {
                // Resume player
                if (player != null) {
                    player.start();
                    // Changing button image to pause button
                    ibPlay.setImageResource(R.drawable.ic_pause_button);
                    songList.get(currentSongIndex).setId(-1);
                    adapter.setSavedFiles(songList);
                    adapter.notifyDataSetChanged();
                    counter++;
                }
            }

        });

        /* Forward button click event
         * Forwards player by 10 seconds*/
        ibForward.setOnClickListener(arg0 ->
        {
            // get player's current position
            int currentPosition = player.getCurrentPosition();
            // check if seekForward time is less than total duration.
            int newPosition = currentPosition + seekForwardTime;
            // seek to the new position
            player.seekTo(Math.min(newPosition, player.getDuration()));
        });

        /* Backward button click event
         * Backwards player by 10 seconds*/
        ibBackward.setOnClickListener(arg0 ->
        {
            // get player's current position
            int currentPosition = player.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            int newPosition = currentPosition - seekBackwardTime;
            // seek to the new position
            player.seekTo(Math.max(newPosition, 0));
        });

        // ibNext button click event
        ibNext.setOnClickListener(arg0 ->
        {
            // At the last row it wraps to 0; e.g. with four songs and index 3, row 3 gets id 3
            // back and row 0 becomes -1.
            if (songList.isEmpty()) return;
            if (currentSongIndex < (songList.size() - 1)) {
                playSong(currentSongIndex + 1);
                currentSongIndex++;
                songList.get(currentSongIndex - 1).setId(currentSongIndex - 1);
                songList.get(currentSongIndex).setId(-1);

            } else {
                playSong(0);
                currentSongIndex = 0;
                songList.get(songList.size() - 1).setId(songList.size() - 1);
                songList.get(currentSongIndex).setId(-1);
            }
            adapter.setSavedFiles(songList);
            adapter.notifyDataSetChanged();

            counter++;
        });
        //Button ibPrevious click event on click plays previous track
        ibPrevious.setOnClickListener(arg0 ->
        {
            if (songList.isEmpty()) return;
            // At row 0 it wraps to the last row, and row 0 gets its id 0 back.
            if (currentSongIndex > 0) {
                playSong(currentSongIndex - 1);
                currentSongIndex = currentSongIndex - 1;
                songList.get(currentSongIndex + 1).setId(currentSongIndex + 1);
                songList.get(currentSongIndex).setId(-1);
            } else {
                // play last song
                playSong(songList.size() - 1);
                currentSongIndex = songList.size() - 1;

                songList.get(currentSongIndex).setId(-1);
                songList.get(0).setId(0);
            }
            adapter.setSavedFiles(songList);
            adapter.notifyDataSetChanged();
            counter++;
        });
    }

    /**
     * reset, setDataSource, prepare and start must run in this order for MediaPlayer's state
     * machine, and reset lets the same player take a new file. prepare blocks until the file is
     * ready, and any of the three caught exceptions is only printed, leaving the button and seek
     * bar unchanged.
     */
    public void playSong(int songIndex) 
    {
        try 
        {
            player.reset();
            player.setDataSource(songList.get(songIndex).getPath());
            player.prepare();
            player.start();
            // Changing Button Image to pause image
            ibPlay.setImageResource(R.drawable.ic_pause_button);
            // set Progress bar values
            seekBarAudioFile.setProgress(0);
            // A max of 100 matches the percentage from getProgressPercentage.
            seekBarAudioFile.setMax(100);
            //If user interacted five or more times, show interstitial ad
            if(counter >= 5)
            {
                // Show ad if duration is more that 40 seconds
                int duration = player.getDuration();
                // 40000 ms is 40 seconds, so short tracks never trigger the ad and the counter
                // keeps growing until a longer one plays.
                if(duration > 40000)
                {
                    interstitialAd.show();
                    counter = 1;
                }
            }
            // Updating progress bar
            updateProgressBar();
        } 
        catch (IllegalArgumentException e) 
        {
            e.printStackTrace();
        } 
        catch (IllegalStateException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
    /**
     * The first tick runs 100 ms later and then keeps reposting itself.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * Updates stop during a drag so the runnable does not move the thumb under the user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // progressToTimer turns the 0–100 thumb value into milliseconds of the track before
        // seeking, then updates resume.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = player.getDuration();
        int currentPosition = utilities.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        player.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    /**
     * Advances the same way as the next button, wrapping from the last row to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) 
    {
        if (songList.isEmpty()) return;
        if (currentSongIndex < (songList.size() - 1)) 
        {
            playSong(currentSongIndex + 1);
            currentSongIndex++;
            songList.get(currentSongIndex - 1).setId(currentSongIndex - 1);
            songList.get(currentSongIndex).setId(-1);
        } 
        else 
        {
            // play first song
            playSong(0);
            currentSongIndex = 0;
            songList.get(songList.size() - 1).setId(songList.size() - 1);
            songList.get(currentSongIndex).setId(-1);
        }

        adapter.setSavedFiles(songList);
        adapter.notifyDataSetChanged();

        counter++;
    }
    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) 
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The runnable is removed before release so it never queries a released player.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
        player.release();
    }

    /**
     * Called from onAdClosed to load the next interstitial.
     */
    private void requestNewInterstitial() 
    {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only passes through to the superclass.
     */
    @Override
    protected void onStop() 
    {
        super.onStop();
    }
}
