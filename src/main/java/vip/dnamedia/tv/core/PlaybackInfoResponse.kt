/*
 * Decodes a playback-info reply with kotlinx.serialization, mapping its PascalCase keys onto
 * Kotlin properties.
 */
package vip.dnamedia.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing key decodes as an empty list or null.
 */
@Serializable
data class PlaybackInfoResponse(
    @SerialName("MediaSources") val mediaSources: List<MediaSource> = emptyList(),
    @SerialName("PlaySessionId") val playSessionId: String? = null,
    @SerialName("ErrorCode") val errorCode: String? = null,
)
