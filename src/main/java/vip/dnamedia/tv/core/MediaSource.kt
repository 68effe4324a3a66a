/*
 * Decodes a playable file and its streams from Emby JSON, and sorts the streams by kind through
 * getters that filter the decoded list again on each read. Every field has a default, so a source
 * or stream with missing keys still decodes. ExternalSubtitle carries no @Serializable, so it is
 * built in code rather than decoded from a reply.
 */
package vip.dnamedia.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One playable file of an item, with what the server allows for it. */
@Serializable
data class MediaSource(
    @SerialName("Id") val id: String = "",
    @SerialName("Container") val container: String? = null,
    @SerialName("SupportsDirectPlay") val supportsDirectPlay: Boolean = false,
    @SerialName("SupportsDirectStream") val supportsDirectStream: Boolean = false,
    @SerialName("SupportsTranscoding") val supportsTranscoding: Boolean = false,
    @SerialName("TranscodingUrl") val transcodingUrl: String? = null,
    @SerialName("DefaultAudioStreamIndex") val defaultAudioStreamIndex: Int? = null,
    @SerialName("DefaultSubtitleStreamIndex") val defaultSubtitleStreamIndex: Int? = null,
    @SerialName("MediaStreams") val mediaStreams: List<MediaStream> = emptyList(),
) {
    /**
     * Null when no stream has type "Video"; the test is exact and case-sensitive, so "video" would
     * not match.
     */
    val videoStream: MediaStream? get() = mediaStreams.firstOrNull { it.type == "Video" }
    /**
     * Recomputed on each read and kept in the server's order; it goes through isAudio, so the
     * audio test lives in one place.
     */
    val audioStreams: List<MediaStream> get() = mediaStreams.filter { it.isAudio }
    /**
     * Embedded and external subtitles alike; this list does not separate them by IsExternal or
     * IsTextSubtitleStream.
     */
    val subtitleStreams: List<MediaStream> get() = mediaStreams.filter { it.type == "Subtitle" }
}

/** A video, audio or subtitle stream of a [MediaSource]. */
@Serializable
data class MediaStream(
    @SerialName("Index") val index: Int = 0,
    @SerialName("Type") val type: String? = null,
    @SerialName("Codec") val codec: String? = null,
    @SerialName("Language") val language: String? = null,
    @SerialName("Title") val title: String? = null,
    @SerialName("DisplayTitle") val displayTitle: String? = null,
    @SerialName("IsDefault") val isDefault: Boolean = false,
    @SerialName("IsForced") val isForced: Boolean = false,
    @SerialName("IsExternal") val isExternal: Boolean = false,
    @SerialName("IsTextSubtitleStream") val isTextSubtitleStream: Boolean = false,
    @SerialName("DeliveryUrl") val deliveryUrl: String? = null,
    @SerialName("Channels") val channels: Int? = null,
    @SerialName("Height") val height: Int? = null,
) {
    /**
     * Exact, case-sensitive match on Type; a stream with no Type is never audio.
     */
    val isAudio: Boolean get() = type == "Audio"

    /** The server's display title, else the title, else the language. */
    val label: String? get() = displayTitle ?: title ?: language
}

/** A text subtitle the player loads as a separate file. */
data class ExternalSubtitle(
    val streamIndex: Int,
    val url: String,
    val format: String,
    val label: String?,
    val language: String?,
)
