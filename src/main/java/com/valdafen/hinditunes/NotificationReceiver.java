/*
 * Handles three broadcast actions sent from the app's notifications. STOP cancels the recording
 * notification and kills the process whose id is in the "processId" extra; PLAY dismisses the push
 * notification and reopens WelcomeActivity in a fresh task with the chosen station position; OPEN
 * launches WelcomeActivity.
 */
package com.valdafen.hinditunes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();


        // Any exception from cancel or kill is printed and ignored; a missing "processId" extra
        // yields 0.
        if("com.valdafen.hinditunes.STOP_ACTION".equals(action)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                manager.cancel(MainActivity.RECORD_NOTIFICATION_ID);
                Process.killProcess(intent.getIntExtra("processId", 0));
            } catch(Exception e) {
                e.printStackTrace();
            }

        }else if("com.valdafen.hinditunes.PLAY_ACTION".equals(action)){
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(MessagingService.NOTIFICATION_ID);
            }

            // Open the welcome screen with the chosen station position
            Intent welcomeIntent = new Intent(context.getApplicationContext(), WelcomeActivity.class);
            welcomeIntent.putExtra("position", intent.getStringExtra("position"));
            // NEW_TASK is needed to start an activity from a receiver's context; adding CLEAR_TASK
            // replaces any existing task for it.
            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(welcomeIntent);
        }else if("com.valdafen.hinditunes.OPEN_ACTION".equals((action))){
            // Unlike PLAY, this passes no position and does not clear the existing task.
            Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(welcomeIntent);
        }
    }
}
