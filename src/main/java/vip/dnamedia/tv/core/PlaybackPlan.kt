package vip.dnamedia.tv.core

/**
 * A fully resolved plan for playing one media source: a plain URL (direct file
 * or HLS master) plus the audio / subtitle track inventory.
 */
data class PlaybackPlan(
    val url: String,
    val method: PlayMethod,
    val mediaSourceId: String,
    val playSessionId: String?,
    /** Direct-play container (e.g. "mkv"), lowercased; null for transcode. */
    val container: String?,
    val audioTracks: List<MediaStream>,
    val subtitleTracks: List<MediaStream>,
    val defaultAudioIndex: Int?,
    val defaultSubtitleIndex: Int?,
    /**
     * Text subtitles with a direct file URL. For `PlayMethod.Transcode`,
     * `PlayerTracks.enhancePlan` adds a WebVTT sidecar per text subtitle.
     */
    val externalSubtitles: List<ExternalSubtitle>,
) {
    val isHls: Boolean get() = method == PlayMethod.Transcode
}
