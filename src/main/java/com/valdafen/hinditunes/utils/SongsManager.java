/*
 * Lists the .mp3 files of a folder under external storage as SavedFile entries in sorted order.
 * Each entry holds its index as id, its name without the extension, its path and its duration as
 * text. duration reads the length with MediaMetadataRetriever and falls back to 0 when the file
 * can't be read.
 */
package com.valdafen.hinditunes.utils;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.valdafen.hinditunes.pojo.SavedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the .mp3 recordings of a folder under external storage.
 */
public class SongsManager {

    /** The folder's .mp3 files by name, each with its index as id and its duration. */
    public ArrayList<SavedFile> getPlayList(String folder) {
        ArrayList<SavedFile> songs = new ArrayList<>();
        // The filter ignores case, so ".MP3" files count too.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder)
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        // listFiles gives null when the folder is missing or unreadable, and then an empty list
        // comes back.
        if (files == null)
            return songs;
        // Files compare by path, which within one folder means by name.
        Arrays.sort(files);
        Utilities utilities = new Utilities(null);
        for (File file : files) {
            String name = file.getName();
            // Cutting four characters removes the extension whatever its case; ids follow the
            // sorted order, from 0.
            songs.add(new SavedFile(songs.size(), name.substring(0, name.length() - 4),
                    file.getPath(), utilities.milliSecondsToTimer(duration(file))));
        }
        return songs;
    }

    private long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata holds milliseconds as a string; missing metadata counts as 0, which
            // prints as "0:00".
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release can throw too, so it is guarded to keep the result already computed.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
