/*
 * Carries one playback snapshot and turns it into a JSON report body, converting the millisecond
 * position with Ticks.fromMillis and leaving out the session id and stream indices when they are
 * null.
 */
package vip.dnamedia.tv.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class PlaybackReport(
    val itemId: String,
    val mediaSourceId: String,
    val playSessionId: String?,
    val positionMs: Long,
    val isPaused: Boolean,
    val playMethod: String,
    val audioStreamIndex: Int? = null,
    val subtitleStreamIndex: Int? = null,
) {
    fun toJson(started: Boolean): JsonObject = buildJsonObject {
        put("ItemId", itemId)
        put("MediaSourceId", mediaSourceId)
        playSessionId?.let { put("PlaySessionId", it) }
        put("PositionTicks", Ticks.fromMillis(positionMs))
        put("IsPaused", isPaused)
        put("IsMuted", false)
        put("CanSeek", true)
        put("PlayMethod", playMethod)
        put("RepeatMode", "RepeatNone")
        // When started is false, EventName marks a progress update: pause if paused, otherwise
        // timeupdate. A start report carries no EventName.
        if (!started) put("EventName", if (isPaused) "pause" else "timeupdate")
        audioStreamIndex?.let { put("AudioStreamIndex", it) }
        subtitleStreamIndex?.let { put("SubtitleStreamIndex", it) }
    }
}
