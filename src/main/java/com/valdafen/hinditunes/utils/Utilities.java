package com.valdafen.hinditunes.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Time and progress helpers of the saved-programs player, and the storage folder.
 */
public class Utilities {

    public Utilities(Context context) {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    /** The share of total that current has reached, from 0 to 100. */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0)
            return 0;
        return (int) (Math.min(Math.max(currentDuration, 0), totalDuration) * 100 / totalDuration);
    }

    /** A progress from 0 to 100 as a position in milliseconds within totalDuration. */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /** Makes the folder under external storage when it is missing; true when it is there. */
    public static boolean createDirIfNotExists(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        return dir.isDirectory() || dir.mkdirs();
    }
}
