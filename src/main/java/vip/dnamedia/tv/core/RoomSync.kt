package vip.dnamedia.tv.core

import kotlin.math.abs

/**
 * Decides how this viewer's player should follow the shared room timeline.
 *
 * Only the host controls playback; every other viewer converges on the room
 * position, predicting it forward while the room is playing.
 */
object RoomSync {
    /** A catch-up/ease-off rate that nudges drift toward zero without a visible jump. */
    const val CATCH_UP_SPEED: Float = 1.08f
    /**
     * Applied when the local player is ahead of the room, slowing it 6%.
     */
    const val EASE_OFF_SPEED: Float = 0.94f

    /** Drift still considered "in sync" that needs no intervention while playing. */
    const val SYNC_TOLERANCE_MS = 1_000L
    /** Tolerance while holding or waiting for the shared start time. */
    const val HOLD_TOLERANCE_MS = 750L
    /** Drift resolved with ease-off/catch-up rather than a hard seek. */
    const val SOFT_DRIFT_MS = 2_500L
    /** Tolerance when paused before snapping to the room position. */
    const val PAUSED_TOLERANCE_MS = 1_000L

    /** Whether this viewer may control playback; always true outside a room. */
    fun canControlPlayback(room: WatchRoom?, userId: String?): Boolean =
        room == null || (userId != null && room.hostId == userId)

    /**
     * Priority: holding, waiting for start, paused, then drift correction while playing.
     */
    fun decide(room: WatchRoom, viewer: ViewerState): SyncAction {
        // Negative player positions count as zero when measuring drift.
        val localMs = viewer.positionMs.coerceAtLeast(0L)

        if (room.isHolding) {
            val targetSeconds = room.transitionPositionSeconds
                ?: room.prepTargetSeconds
                ?: room.positionSeconds
            // Seconds to milliseconds, truncated: 12.3456 s gives 12345 ms.
            val target = (targetSeconds * 1_000).toLong()
            return SyncAction.Hold(target, seekToMs = seekIfBeyond(localMs, target, HOLD_TOLERANCE_MS))
        }

        // Wait for the room's shared start time, falling back to its resume time.
        val startAt = room.startAtMs ?: room.resumeAtMs
        // Once nowMs reaches startAt, falls through to the paused or playing checks.
        if (startAt != null && viewer.nowMs < startAt) {
            val target = (room.positionSeconds * 1_000).toLong()
            return SyncAction.WaitForStart(
                target,
                seekToMs = seekIfBeyond(localMs, target, HOLD_TOLERANCE_MS),
                startAtMs = startAt,
            )
        }

        if (!room.isPlaying) {
            val target = (room.positionSeconds * 1_000).toLong()
            return SyncAction.Paused(target, seekToMs = seekIfBeyond(localMs, target, PAUSED_TOLERANCE_MS))
        }

        val target = (room.expectedPositionSeconds(viewer.nowMs) * 1_000).toLong()
        // Positive means ahead of the room: local 10500, target 10000 gives 500.
        val drift = localMs - target

        // The local player isn't set to play; seek to the expected position and resume.
        if (!viewer.playWhenReady) return SyncAction.Play(target, 1f, resume = true)

        // Up to 1 s keeps rate, up to 2.5 s adjusts rate, beyond that seeks.
        return when {
            abs(drift) <= SYNC_TOLERANCE_MS -> SyncAction.Play(null, 1f, resume = false)
            abs(drift) <= SOFT_DRIFT_MS -> {
                val rate = if (drift < 0) CATCH_UP_SPEED else EASE_OFF_SPEED
                SyncAction.Play(null, rate, resume = false)
            }
            else -> SyncAction.Play(target, 1f, resume = false)
        }
    }

    /**
     * Drift exactly equal to tolerance does not seek.
     */
    private fun seekIfBeyond(localMs: Long, target: Long, tolerance: Long): Long? {
        return if (abs(localMs - target) > tolerance) target else null
    }
}
