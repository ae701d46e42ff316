// Stand-in for ExoPlayer's extension-cast CastPlayer, which no registry here serves: a Player that
// reports a cast session only when the CastContext has a current CastSession (none exists here, so
// playback stays local). It records what loadItems queues and otherwise is an idle, empty player.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Imitates the cast extension's Player. It asks the CastContext whether a cast session exists and
 * keeps the queue, start index, position and repeat mode that loadItems gives. Otherwise it acts
 * as an idle, empty player whose registered listeners are never called.
 */
public class CastPlayer extends BasePlayer {

    private final CastContext castContext;
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    private SessionAvailabilityListener sessionAvailabilityListener;
    private MediaQueueItem[] queue = new MediaQueueItem[0];
    private int startIndex;
    private long startPositionMs;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;

    /**
     * Only stores the context. The library's CastPlayer also registers with the SessionManager so
     * that the availability listener hears of sessions starting and ending, which never happens in
     * this stub.
     */
    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
    }

    public boolean isCastSessionAvailable() {
        return castContext.getSessionManager().getCurrentCastSession() != null;
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    /** Records the queue to play from startIndex at positionMs; with no cast session nothing plays. */
    public void loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {
        // Only records the queue. The library's loadItems sends it to the receiver when a cast
        // session exists.
        queue = items;
        this.startIndex = startIndex;
        startPositionMs = positionMs;
        this.repeatMode = repeatMode;
    }

    @Override public void addListener(EventListener listener) { listeners.add(listener); }
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void release() {
        listeners.clear();
        sessionAvailabilityListener = null;
        stop(true);
    }

    @Override public void stop(boolean reset) {
        if (reset) queue = new MediaQueueItem[0];
    }

    /**
     * Only stores the flag, while the library's CastPlayer also sends play or pause to the
     * receiver.
     */
    @Override public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }
    @Override public int getRepeatMode() { return repeatMode; }

    // An idle, empty player from here on.
    @Override public Looper getApplicationLooper() { return Looper.getMainLooper(); }
    @Override public void setMediaItems(List<MediaItem> items, boolean resetPosition) { }
    @Override public void setMediaItems(List<MediaItem> items, int startWindowIndex, long startPositionMs) { }
    @Override public void addMediaItems(int index, List<MediaItem> items) { }
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) { }
    @Override public void removeMediaItems(int fromIndex, int toIndex) { }
    @Override public Commands getAvailableCommands() { return Commands.EMPTY; }
    @Override public void prepare() { }
    @Override public int getPlaybackState() { return STATE_IDLE; }
    @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
    @Override public ExoPlaybackException getPlayerError() { return null; }
    @Override public void setShuffleModeEnabled(boolean enabled) { }
    @Override public boolean getShuffleModeEnabled() { return false; }
    @Override public boolean isLoading() { return false; }
    @Override public void seekTo(int windowIndex, long positionMs) { }
    @Override public void setPlaybackParameters(PlaybackParameters parameters) { }
    @Override public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }
    @Override public TrackGroupArray getCurrentTrackGroups() { return TrackGroupArray.EMPTY; }
    @Override public TrackSelectionArray getCurrentTrackSelections() { return new TrackSelectionArray(); }
    @Override public List<Metadata> getCurrentStaticMetadata() { return Collections.emptyList(); }
    @Override public MediaMetadata getMediaMetadata() { return MediaMetadata.EMPTY; }
    @Override public Timeline getCurrentTimeline() { return Timeline.EMPTY; }
    @Override public int getCurrentPeriodIndex() { return 0; }
    @Override public int getCurrentWindowIndex() { return 0; }
    @Override public long getDuration() { return C.TIME_UNSET; }
    @Override public long getCurrentPosition() { return 0; }
    @Override public long getBufferedPosition() { return 0; }
    @Override public long getTotalBufferedDuration() { return 0; }
    @Override public boolean isPlayingAd() { return false; }
    @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
    @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
    @Override public long getContentPosition() { return 0; }
    @Override public long getContentBufferedPosition() { return 0; }
    @Override public AudioAttributes getAudioAttributes() { return AudioAttributes.DEFAULT; }
    @Override public void setVolume(float volume) { }
    @Override public float getVolume() { return 1f; }
    @Override public void clearVideoSurface() { }
    @Override public void clearVideoSurface(Surface surface) { }
    @Override public void setVideoSurface(Surface surface) { }
    @Override public void setVideoSurfaceHolder(SurfaceHolder holder) { }
    @Override public void clearVideoSurfaceHolder(SurfaceHolder holder) { }
    @Override public void setVideoSurfaceView(SurfaceView view) { }
    @Override public void clearVideoSurfaceView(SurfaceView view) { }
    @Override public void setVideoTextureView(TextureView view) { }
    @Override public void clearVideoTextureView(TextureView view) { }
    @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
    @Override public List<Cue> getCurrentCues() { return Collections.emptyList(); }
    @Override public DeviceInfo getDeviceInfo() { return DeviceInfo.UNKNOWN; }
    @Override public int getDeviceVolume() { return 0; }
    @Override public boolean isDeviceMuted() { return false; }
    @Override public void setDeviceVolume(int volume) { }
    @Override public void increaseDeviceVolume() { }
    @Override public void decreaseDeviceVolume() { }
    @Override public void setDeviceMuted(boolean muted) { }
}
