package vip.dnamedia.tv.core

/**
 * The action the player should take to follow the authoritative playback state.
 */
sealed class SyncAction {
    /** Play at [speed], seeking first when [seekToMs] is set. */
    data class Play(val seekToMs: Long?, val speed: Float, val resume: Boolean) : SyncAction()

    /** Hold at (or settle to) the authoritative position. */
    data class Hold(val targetMs: Long, val seekToMs: Long?) : SyncAction()

    /** Pause, optionally settling at the authoritative position. */
    data class Paused(val targetMs: Long, val seekToMs: Long?) : SyncAction()

    /**
     * A group start is still held until the scheduled [startAtMs].
     */
    data class WaitForStart(val targetMs: Long, val seekToMs: Long?, val startAtMs: Long) : SyncAction()
}
