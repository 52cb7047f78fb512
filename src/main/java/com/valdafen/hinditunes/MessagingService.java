/*
 * Turns each incoming Firebase Cloud Messaging data message into a high-importance notification.
 * The data keys drive it: "url" makes a tap open that link, otherwise WelcomeActivity opens with
 * the "body" text; "image" is loaded through Glide for a big-picture style; "position" adds a Play
 * action that broadcasts to NotificationReceiver. Every message is posted under the same id, so a
 * new one replaces the previous notification.
 */
package com.valdafen.hinditunes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "InstanceIDService";

    /**
     * Extra key under which the message body reaches WelcomeActivity.
     */
    public static final String NOT_KEY_MSG = "_push_";

    /**
     * Channel id shared by the channel created on Android O and later and by the notifications
     * built in onMessageReceived.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "hinditunes_00";
    /**
     * Fixed id for message notifications, also the request code of the Play broadcast and the id
     * NotificationReceiver cancels when Play is pressed.
     */
    public static final int NOTIFICATION_ID = 101;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The refreshed token is only logged here.
        Log.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Intent intent;

        // A "url" key takes priority over the body: the tap then opens the link with ACTION_VIEW
        // instead of the app.
        if(remoteMessage.getData().containsKey("url")){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(remoteMessage.getData().get("url")));
        } else {
            intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(NOT_KEY_MSG, remoteMessage.getData().get("body"));
        }

        // FLAG_ONE_SHOT lets the tap intent fire once; request code 0 is the same for every
        // message.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager. getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The content text is the "body" value and is null when that key is absent;
        // setOnlyAlertOnce keeps a repost under the same id, such as when the image arrives later,
        // from sounding again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF36B4A7)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(remoteMessage.getData().get("body"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_notification))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so this
            // runs on every message without resetting user settings.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(getColor(R.color.colorPrimary));
            notificationManager.createNotificationChannel(channel);
        }

        // The image loads in the background: the plain notification is posted first at the end of
        // this method, and when the bitmap arrives the same builder, by then holding any Play
        // action, is reposted under the same id with a big-picture style.
        Glide.with(this)
                .asBitmap()
                .load(remoteMessage.getData().get("image"))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(resource)
                        .setSummaryText(remoteMessage.getData().get("body")));
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        // Offer a play action when the message names a station position
        if(remoteMessage.getData().containsKey("position")) {
            // The position is forwarded as a string; FLAG_CANCEL_CURRENT replaces any earlier Play
            // intent, so the newest position wins.
            Intent playIntent = new Intent("com.valdafen.hinditunes.PLAY_ACTION");
            playIntent.putExtra("position", remoteMessage.getData().get("position"));
            playIntent.setClass(getApplicationContext(), NotificationReceiver.class);
            PendingIntent play = PendingIntent.getBroadcast(getApplicationContext(), NOTIFICATION_ID, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.addAction(R.drawable.ic_play_button, "Play", play);
        }

        // Posts the notification now, without the image; the Glide callback above may replace it
        // later.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // A tap opens MainActivity, and the notification is posted under id 0, separate from
        // NOTIFICATION_ID.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager. getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 , notificationBuilder.build());
    }
}
