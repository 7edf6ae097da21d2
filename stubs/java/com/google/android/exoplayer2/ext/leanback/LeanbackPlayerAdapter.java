/*
 * Stand-in for LeanbackPlayerAdapter of ExoPlayer's leanback extension
 * (com.google.android.exoplayer:extension-leanback), which no registry serves to this build.
 * Written from its callers: the constructor PlaybackVideoFragment calls, and the PlayerAdapter
 * members that PlaybackTransportControlGlue calls. It bridges the ExoPlayer to the glue: play,
 * pause and seek go to the player; player state, errors, video size and a periodic position
 * update go back to the glue's callback; the glue host's surface is handed to the player.
 */
package com.google.android.exoplayer2.ext.leanback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;

public final class LeanbackPlayerAdapter extends PlayerAdapter {

    private final Player player;
    private final int updatePeriodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            getCallback().onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            getCallback().onBufferedPositionChanged(LeanbackPlayerAdapter.this);
            handler.postDelayed(this, updatePeriodMs);
        }
    };
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Callback callback = getCallback();
            callback.onPreparedStateChanged(LeanbackPlayerAdapter.this);
            callback.onBufferingStateChanged(LeanbackPlayerAdapter.this, playbackState == Player.STATE_BUFFERING);
            callback.onPlayStateChanged(LeanbackPlayerAdapter.this);
            if (playbackState == Player.STATE_ENDED) {
                callback.onPlayCompleted(LeanbackPlayerAdapter.this);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            getCallback().onPlayStateChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Callback callback = getCallback();
            callback.onDurationChanged(LeanbackPlayerAdapter.this);
            callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            getCallback().onCurrentPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            getCallback().onVideoSizeChanged(LeanbackPlayerAdapter.this, videoSize.width, videoSize.height);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            getCallback().onError(LeanbackPlayerAdapter.this, error.errorCode, error.getMessage());
        }
    };
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            player.clearVideoSurfaceHolder(holder);
        }
    };

    /**
     * The context argument is ignored here, while the real adapter keeps it to build the error
     * message it reports. This stub reports the exception's own message instead.
     */
    public LeanbackPlayerAdapter(Context context, Player player, int updatePeriodMs) {
        this.player = player;
        this.updatePeriodMs = updatePeriodMs;
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            ((SurfaceHolderGlueHost) host).setSurfaceHolderCallback(surfaceCallback);
        }
        player.addListener(listener);
        getCallback().onPreparedStateChanged(this);
        getCallback().onPlayStateChanged(this);
    }

    @Override
    public void onDetachedFromHost() {
        // Detaching leaves the surface callback set on the host and tells the glue nothing. The
        // real adapter removes that callback and reports buffering, play and prepared state when
        // it detaches.
        player.removeListener(listener);
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        handler.removeCallbacks(updateProgress);
        if (enabled) {
            handler.post(updateProgress);
        }
    }

    @Override
    public void play() {
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
        }
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public boolean isPrepared() {
        // Only the playback state counts here. When attached to a SurfaceHolderGlueHost, the real
        // adapter also waits for a surface before it reports prepared.
        return player.getPlaybackState() != Player.STATE_IDLE;
    }

    @Override
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.getPlayWhenReady();
    }

    @Override
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getCurrentPosition() {
        return player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }
}
