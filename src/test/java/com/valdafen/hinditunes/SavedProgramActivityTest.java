/*
 * Exercises SavedProgramActivity, a screen that lists recordings from the HindiTunes folder on
 * external storage and plays them with a MediaPlayer. The open helper writes three small files and
 * registers a duration for each with Robolectric's media shadows. It also adds a non-audio file,
 * then launches the activity. The tests click rows and player buttons and advance the main
 * looper's clock to drive progress and completion. They read activity.songList, activity.player
 * and activity.counter directly; after next, previous or completion, the playing entry is expected
 * to hold id -1 and the others their row index.
 */
package com.valdafen.hinditunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdafen.hinditunes.adapter.SavedFileAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SavedProgramActivityTest {

    /**
     * The empty-folder test expects this folder to hold no files at the start, so each test sees
     * only what it writes itself.
     */
    final File folder = new File(Environment.getExternalStorageDirectory(), "HindiTunes");

    /** A recording in the storage folder; the host tells the media shadows its duration. */
    void record(String name, int durationMs) throws Exception {
        // The file's content is just the name's bytes, because every duration comes from the
        // shadows rather than from decoding audio.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), name.getBytes());
        // Both shadows key their data by a DataSource built from the same path. The retriever
        // answers METADATA_KEY_DURATION, which the row's duration text is expected to show. The
        // player gets a MediaInfo with that duration and a preparation delay of 0.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    SavedProgramActivity open() throws Exception {
        record("Alpha.mp3", 65_000);
        record("Beta.mp3", 30_000);
        // 3_725_000 ms is 3725 s, that is 1 h 2 min 5 s, which row 2 is expected to show as
        // 1:02:05.
        record("Gamma.mp3", 3_725_000);
        // notes.txt is not an mp3, and the list count of 3 shows that it is left out.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // list is filled before it is returned.
        return Robolectric.buildActivity(SavedProgramActivity.class).setup().get();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(SavedProgramActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void listsTheRecordingsAndPlaysTheTappedOne() throws Exception {
        SavedProgramActivity activity = open();
        ListView list = activity.findViewById(R.id.lvFiles);
        // setSavedFiles replaces the adapter's data. A one-element sublist shrinks the count to 1,
        // and passing songList back restores all three rows before getView is read.
        assertEquals(3, list.getAdapter().getCount());
        ((SavedFileAdapter) list.getAdapter()).setSavedFiles(new ArrayList<>(activity.songList.subList(0, 1)));
        assertEquals(1, list.getAdapter().getCount());
        ((SavedFileAdapter) list.getAdapter()).setSavedFiles(activity.songList);
        // With a null convertView, getView inflates a fresh row on each call.
        View row = list.getAdapter().getView(2, null, list);
        // tvId shows the row number counted from 1, so row 2 shows 3.
        assertEquals("3", text(row, R.id.tvId));
        assertEquals("Gamma", text(row, R.id.tvName));
        assertEquals("1:02:05", text(row, R.id.tvDuration));

        // Position 1 is Beta, which is 30 s long.
        list.performItemClick(null, 1, 1);
        assertTrue(activity.player.isPlaying());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.equalizer_view).getVisibility());
        // Moving the paused main looper's clock 1.5 s lets the periodic progress update run and
        // ShadowMediaPlayer advance its position. 1500 ms shows as 0:01, so seconds are truncated,
        // and the 30 000 ms total shows as 0:30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.tvTotalDuration)).getText().toString());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.tvCurrentDuration)).getText().toString());

        click(activity, R.id.ibPlay);
        assertFalse(activity.player.isPlaying());
        click(activity, R.id.ibPlay);
        assertTrue(activity.player.isPlaying());

        // completion moves to the next recording
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_000));
        // After a further 30 s Beta completes and playback moves on to Gamma. Gamma's entry then
        // holds -1, and Beta's gets back its index, 1.
        assertEquals(-1, activity.songList.get(2).getId());
        assertEquals(1, activity.songList.get(1).getId());
    }

    @Test
    public void nextAndPreviousWrapAndSeeksStayWithinTheRecording() throws Exception {
        SavedProgramActivity activity = open();
        ((ListView) activity.findViewById(R.id.lvFiles)).performItemClick(null, 2, 2);
        // Starting from Gamma, the last row, Next wraps to Alpha at index 0, and Gamma's id
        // returns to 2.
        click(activity, R.id.ibNext);
        assertEquals(-1, activity.songList.get(0).getId());
        assertEquals(2, activity.songList.get(2).getId());
        // Previous from Alpha wraps back to Gamma. The second Previous then lands on Beta, which
        // the seek checks below use.
        click(activity, R.id.ibPrevious);
        assertEquals(-1, activity.songList.get(2).getId());
        assertEquals(0, activity.songList.get(0).getId());
        click(activity, R.id.ibPrevious);
        assertEquals(-1, activity.songList.get(1).getId());

        // Beta, 30 s
        click(activity, R.id.ibBackward);
        // Backward at the very start leaves the position at 0 instead of going negative.
        assertEquals(0, activity.player.getCurrentPosition());
        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        // setProgress alone does not seek; calling onStopTrackingTouch does. It maps 90 on the bar
        // to 90% of 30 000 ms, which is 27 000 ms.
        bar.setProgress(90);
        activity.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27_000, activity.player.getCurrentPosition());
        // Backward steps 10 s, from 27 000 to 17 000 ms.
        click(activity, R.id.ibBackward);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17_000, activity.player.getCurrentPosition());
        // Forward steps 10 s, back to 27 000 ms. A second step would reach 37 000 ms, past the 30
        // 000 ms end.
        click(activity, R.id.ibForward);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27_000, activity.player.getCurrentPosition());
        click(activity, R.id.ibForward);
        shadowOf(Looper.getMainLooper()).idle();
        // the second seek stops at the end, which moves on to the next recording
        assertEquals(-1, activity.songList.get(2).getId());
    }

    @Test
    public void aLongPressRenamesOrDeletesTheRecording() throws Exception {
        SavedProgramActivity activity = open();
        ListView list = activity.findViewById(R.id.lvFiles);
        // The listener is called directly with a null view, and position 0 is Alpha.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText, prefilled with the name without its .mp3
        // suffix.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("Alpha", name.getText().toString());
        name.setText("Morning show");
        // The positive button renames both the file on disk and the row. Idling then runs whatever
        // the rename posted to the main looper.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning show", text(list.getAdapter().getView(0, null, list), R.id.tvName));
        assertTrue(new File(folder, "Morning show.mp3").exists());
        assertFalse(new File(folder, "Alpha.mp3").exists());

        // On Beta, the neutral button deletes. The file is removed, the list shrinks to two rows,
        // and Gamma moves up to row 1 with its number shown as 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "Beta.mp3").exists());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Gamma", text(list.getAdapter().getView(1, null, list), R.id.tvName));
        assertEquals("2", text(list.getAdapter().getView(1, null, list), R.id.tvId));

        // the renamed recording plays from its new path, and a failed rename keeps the name
        File renamed = new File(folder, "Morning show.mp3");
        // ShadowMediaPlayer needs media info registered for every data source it is given, so the
        // renamed path gets the same 65 s as Alpha.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(renamed.getPath()), new ShadowMediaPlayer.MediaInfo(65_000, 0));
        list.performItemClick(null, 0, 0);
        // The player must have been given the new path, not the old Alpha.mp3.
        assertEquals(DataSource.toDataSource(renamed.getPath()), shadowOf(activity.player).getDataSource());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("no/such/folder");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning show", activity.songList.get(0).getName());

        // deleting a row above the playing one keeps the playing one current
        list.performItemClick(null, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play now toggles to paused, which shows the player still has Gamma loaded. Gamma, now
        // the only row, is expected to hold id 0.
        click(activity, R.id.ibPlay);
        assertFalse(activity.player.isPlaying());
        assertEquals(0, activity.songList.get(0).getId());
    }

    @Test
    public void theInterstitialComesAfterFiveActionsOnARecordingOverFortySeconds() throws Exception {
        SavedProgramActivity activity = open();
        ListView list = activity.findViewById(R.id.lvFiles);
        // counter is set by hand so the test reaches the five-action threshold without performing
        // five real actions.
        activity.counter = 5;
        list.performItemClick(null, 1, 1);
        assertEquals("a 30 s recording shows no ad", 6, activity.counter);
        // Alpha lasts 65 s, over forty seconds, so this click is expected to show the interstitial
        // and bring the counter down to 1.
        list.performItemClick(null, 0, 0);
        assertEquals(1, activity.counter);
    }

    @Test
    public void anEmptyFolderOpensAnEmptyList() {
        // Nothing is recorded beforehand, and opening the activity is expected to create the
        // folder and leave it empty.
        SavedProgramActivity activity = Robolectric.buildActivity(SavedProgramActivity.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvFiles)).getAdapter().getCount());
        assertTrue(folder.isDirectory());
        assertEquals(0, Arrays.asList(folder.list()).size());
        // Play, next and previous on an empty list must neither throw nor start playback.
        click(activity, R.id.ibPlay);
        click(activity, R.id.ibNext);
        click(activity, R.id.ibPrevious);
        assertFalse(activity.player.isPlaying());
    }
}
