/*
 * Supplies an abstract base whose every Player.Listener callback, including older overloads kept
 * beside their replacements, has an empty body, so a subclass or anonymous object overrides only
 * the events it handles and all others are ignored.
 */
package vip.dnamedia.tv.ext

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

/**
 * Empty implementation of [Player.Listener] — every callback is a no-op so
 * call sites only override the events they actually care about.
 */
abstract class PlayerListenerAdapter : Player.Listener {

    /**
     * Overriding onEvents lets a subclass react once per batch of player changes instead of per
     * callback; empty here, so nothing extra runs unless overridden.
     */
    override fun onEvents(player: Player, events: Player.Events) {}
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
    /**
     * Both onCues overloads are stubbed; the List form is the older media3 variant, so a subtitle
     * handler normally overrides just the CueGroup one.
     */
    override fun onCues(cueGroup: CueGroup) {}
    override fun onCues(cues: List<Cue>) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(deviceVolume: Int, muted: Boolean) {}
    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
    /**
     * Older counterpart of onIsLoadingChanged above; a subclass normally overrides only one of the
     * two to avoid handling the same change twice.
     */
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onPlaybackStateChanged(playbackState: Int) {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    override fun onPlayerError(error: PlaybackException) {}
    /**
     * Unlike onPlayerError, the error here is nullable, so an override must handle null, which
     * marks the error as cleared.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {}
    /**
     * Older combined form of onPlayWhenReadyChanged and onPlaybackStateChanged; prefer those two
     * separate callbacks in new subclasses.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    /**
     * This overload lacks the old and new PositionInfo values carried by the three-argument
     * version below.
     */
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {}
    override fun onRenderedFirstFrame() {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onVolumeChanged(volume: Float) {}
}
