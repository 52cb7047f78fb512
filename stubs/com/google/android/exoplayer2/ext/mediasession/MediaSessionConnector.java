// Stand-in for ExoPlayer's extension-mediasession (not served at 2.14.2): keeps a media session's
// playback state and queue in step with a player; setPlayer(null) lets the player go.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;

public class MediaSessionConnector implements Player.EventListener {

    private final MediaSessionCompat mediaSession;
    private TimelineQueueNavigator queueNavigator;
    private Player player;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setQueueNavigator(TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    public void setPlayer(Player player) {
        if (this.player != null)
            this.player.removeListener(this);
        this.player = player;
        if (player != null) {
            player.addListener(this);
            update();
        }
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        update();
    }

    private void update() {
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        // Unlike the library, this sets no session callback and publishes no metadata, so
        // transport controls never reach the player; the speed is fixed at 1 and the active queue
        // item is the window index.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(state, player.getCurrentPosition(), 1f)
                .setActiveQueueItemId(player.getCurrentWindowIndex())
                .build());
        if (queueNavigator != null)
            queueNavigator.publishQueue(player);
    }
}
