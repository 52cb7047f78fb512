/*
 * Streams one radio station through ExoPlayer as a foreground service and exposes it to the system
 * through a media notification and a media session. Each start command carries the station, the
 * full station list and a process id, and it rebuilds the player and session from scratch. It
 * picks a media source from the stream URL's inferred type and wires a notification manager whose
 * posted notification moves the service to the foreground. A bound client reaches the instance
 * through MyBinder and may register a CallBack that gets each playback state change. Teardown runs
 * in onDestroy, in the catch of onStartCommand, and when the notification is cancelled.
 */
package com.valdafen.hinditunes;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.valdafen.hinditunes.pojo.Radio;

import java.util.ArrayList;
import java.util.Objects;

public class AudioPlayerService extends Service {
    /**
     * Local binder returned from onBind, so a client in the same process can get this service
     * instance and call setCallBack on it.
     */
    class MyBinder extends Binder{
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
    /**
     * Receives the raw ExoPlayer playback state, such as Player.STATE_BUFFERING or
     * Player.STATE_READY, each time the player reports a change.
     */
    public interface CallBack {
        void onAudioPlayerStateChanged(int playbackState);
    }
    /**
     * Rebuilt on every start command and released by each teardown path; only onDestroy also
     * clears it to null.
     */
    private SimpleExoPlayer player;
    Context context;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSession;

    /**
     * Station list from the start intent, handed back to MainActivity when the notification is
     * tapped.
     */
    private ArrayList<Radio> radioList;
    /**
     * Station being played; its URL, name, band, logo, category and id feed the player, the
     * notification and the session description.
     */
    Radio radioStation;
    /**
     * Created in onStartCommand before buildMediaSource runs, and read by every branch of it.
     */
    DefaultDataSourceFactory mediaDataSourceFactory;
    private MyBinder mLocalBinder = new MyBinder();
    /**
     * Null until a bound client calls setCallBack; until then the listener's try/catch absorbs the
     * call on the null reference.
     */
    private CallBack mCallBack;
    /**
     * Read from the "processId" int extra of each start intent; getInt yields 0 when the key is
     * missing.
     */
    int processId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the context for the builders, Glide and resource lookups
        // below.
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A NullPointerException anywhere in setup, such as from a missing intent, missing extras
        // or a station whose category is null, lands in the catch at the end, which releases the
        // player and stops the service.
        try{
        Bundle extras = intent.getExtras();
        if (extras != null) {
            //iterate the new intents:
            for (String key : extras.keySet()){
                if (key.equals("stop")) {
                    onDestroy();
                    return START_STICKY;
                }
            }
        }

        // Objects.requireNonNull turns missing extras into a NullPointerException, which the outer
        // catch handles.
        radioStation = (Radio) Objects.requireNonNull(intent.getExtras()).get("radio");
        radioList = intent.getParcelableArrayListExtra("radio_array");
        processId = intent.getExtras().getInt("processId");
        if (player != null) player.release(); // a new station replaces the one playing
        // The old session is released because a new one is created further down for the new
        // player.
        if (mediaSession != null) mediaSession.release();
        player = new SimpleExoPlayer.Builder(context).build();
        // Requests carry a user agent built from the app name; this factory must exist before
        // buildMediaSource is called below.
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)));

        // For example, a URL ending in .m3u8 is inferred as HLS and gets an HlsMediaSource, while
        // a plain .mp3 stream is TYPE_OTHER and gets a progressive source.
        MediaSource mediaSource = buildMediaSource(Uri.parse(radioStation.getUrl()));
        player.prepare(mediaSource);
        // Playback starts as soon as the source is prepared; the network wake mode keeps the CPU
        // and Wi-Fi awake while streaming with the screen off.
        player.setPlayWhenReady(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        Player.EventListener eventListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                try {
                    mCallBack.onAudioPlayerStateChanged(playbackState);
                }catch (Exception e){
                }
            }
        };
        player.addListener(eventListener);

        // Uses channel "playback_channel" and notification id 1; the adapter below supplies the
        // title, text, tap intent and icon from the current station.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                context,
                "playback_channel",
                R.string.playback_channel_name,
                1,
                new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        return radioStation.getName();
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // Tapping reopens MainActivity with the station list; CLEAR_TOP with
                        // SINGLE_TOP reuses an existing instance instead of stacking a new one,
                        // and FLAG_UPDATE_CURRENT refreshes the extras of a pending intent with
                        // the same request code.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putParcelableArrayListExtra("radio_array", radioList);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {
                        return radioStation.getBand();
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // Returns the bundled default bitmap at once; Glide loads the station logo
                        // in the background and, when ready, hands it over through
                        // callback.onBitmap. The one-element array lets the anonymous target write
                        // to a local it can only capture as final.
                        Bitmap[] artwork = {BitmapFactory.decodeResource(context.getResources(), R.drawable.common)};
                        Glide.with(context.getApplicationContext())
                                .asBitmap()
                                .load(radioStation.getLogo())
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        artwork[0] = bitmap;
                                        callback.onBitmap(bitmap);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                        return artwork[0];
                    }
                },
                new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // Posting moves the service to the foreground under the notification's own id,
                // which keeps playback alive while the app is in the background.
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // A cancelled notification releases the player and ends the service; unlike
                // onDestroy, this path leaves the player field non-null.
                if (player != null) {
                    player.release();
                }
                stopForeground(true);
                stopSelf();
            }
        });

        playerNotificationManager.setUseStopAction(true);
        // Live radio can't be seeked or paused, only recordings can
        if(!radioStation.getCategory().equals("recorded")) {
            playerNotificationManager.setRewindIncrementMs(0);
            playerNotificationManager.setFastForwardIncrementMs(0);
            playerNotificationManager.setUsePlayPauseActions(false);
        }
        playerNotificationManager.setUseNavigationActionsInCompactView(true);
        playerNotificationManager.setUseNavigationActions(false);
        // Attaching the player lets the manager post its notification, which triggers
        // onNotificationPosted and so startForeground.
        playerNotificationManager.setPlayer(player);

        // A fresh session is made per start command; activating it lets media controllers and the
        // lock screen find it.
        mediaSession = new MediaSessionCompat(context, "audio_demo");
        mediaSession.setActive(true);
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // Session metadata carries the bundled app logo as art, album art and display icon, not
        // the station's logo.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_full_logo);
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);

        mediaSession.setMetadata(metadata.build());

        // Linking the token lets the notification's media style control this session.
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Describes each timeline window for the session; every window gets the current station's
        // id, name and band, the bundled logo as icon, and the album_art drawable in the extras
        // under both the album art and display icon keys.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Bitmap bitmap_for_artwork = BitmapFactory.decodeResource(context.getResources(),R.drawable.album_art);
                Bitmap bitmap_for_logo = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_full_logo);
                Bundle bundle  = new Bundle();
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap_for_artwork);
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap_for_artwork);
                return new MediaDescriptionCompat.Builder()
                        .setMediaId(String.valueOf(radioStation.getId()))
                        .setIconBitmap(bitmap_for_logo)
                        .setTitle(radioStation.getName())
                        .setDescription(radioStation.getBand())
                        .setExtras(bundle)
                        .build();
            }
        });

        // Connecting the player lets the session reflect playback and pass controller commands to
        // it.
        mediaSessionConnector.setPlayer(player);
        }catch (NullPointerException e){
            // Failure path: release whatever player exists, leave the foreground and stop, so a
            // half-built setup does not keep running.
            if (player != null) {
                player.release();
            }
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // service can get a null intent, which reaches the NullPointerException catch above.
        return START_STICKY;
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one.
     */
    public void setCallBack(CallBack callBack){
        mCallBack = callBack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Tears down in order: session, connector, notification manager, then player; the service then
     * leaves the foreground and stops itself. onStartCommand also calls it directly for the "stop"
     * extra.
     */
    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
        } //Notification metadata

        if(mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null); //Notification player controls
        }
        if(playerNotificationManager != null) {
            playerNotificationManager.setPlayer(null); //Notification object
        }
        if(player != null) {
            player.release(); // Player engine and sources
            player = null;
        }
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the URI's extension or path; any value outside the four
        // handled types throws IllegalStateException.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming read media chunks through the shared factory and the
                // manifest through a separate factory with its own bandwidth meter.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory())
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory())
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory() {
        // Each call builds a new bandwidth meter, so no bandwidth estimate carries over between
        // sources.
        return buildDataSourceFactory(new DefaultBandwidthMeter.Builder(context).build());
    }

    /**
     * Returns a new DataSource factory.
     *
     * @return A new DataSource factory.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Wraps the HTTP factory so that non-HTTP URIs, such as local files or assets, are also
        // served.
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory());
    }

    /**
     * Returns a new HttpDataSource factory.
     *
     * @return A new HttpDataSource factory.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        // The trailing true allows redirects between HTTP and HTTPS; the connect and read timeouts
        // are the library defaults.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)), DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }
}
