package vip.dnamedia.tv.core

/** What this viewer's player is doing, as [RoomSync.decide] needs it. */
data class ViewerState(
    val positionMs: Long,
    val playWhenReady: Boolean,
    val nowMs: Long = System.currentTimeMillis(),
)
