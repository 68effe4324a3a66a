/*
 * Holds a snapshot of a shared watch room's state, with derived flags and a position estimate
 * computed from the stored fields.
 */
package vip.dnamedia.tv.core

data class WatchRoom(
    val id: String,
    val hostId: String,
    val code: String,
    val status: String,
    val accessMode: String,
    val controlMode: String,
    val locked: Boolean,
    val embyItemId: String?,
    val itemType: String?,
    val title: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val seriesId: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val positionSeconds: Double,
    val isPlaying: Boolean,
    val stateVersion: Long,
    val lastSyncAt: Long?,
    val prepPhase: String?,
    val prepGeneration: Long?,
    val prepTargetSeconds: Double?,
    val startAtMs: Long?,
    val transitionKind: String?,
    val transitionVersion: Long?,
    val transitionPositionSeconds: Double?,
    val resumeAtMs: Long?,
    val expiresAt: Long?,
    val updatedAt: Long?,
) {
    val isEnded: Boolean get() = status == "ended"
    /**
     * The room counts as public when its access mode is one of the entries in
     * DnaCloud.PUBLIC_MODES.
     */
    val isPublic: Boolean get() = accessMode in DnaCloud.PUBLIC_MODES

    /** Extrapolated position at [nowMs] when playing, based on the last synced position. */
    fun expectedPositionSeconds(nowMs: Long = System.currentTimeMillis()): Double {
        if (!isPlaying) return positionSeconds
        // Without a sync timestamp there is nothing to extrapolate from, so the stored position is
        // returned.
        val sync = lastSyncAt ?: return positionSeconds
        // A clock behind the sync time would give negative elapsed time, so the stored position is
        // kept instead.
        if (nowMs < sync) return positionSeconds
        // Example: positionSeconds 100 with nowMs 5000 past lastSyncAt gives 105.0.
        return positionSeconds + (nowMs - sync) / 1000.0
    }

    /**
     * Holding covers the preparing and countdown prep phases and any non-null transitionKind,
     * regardless of status or isPlaying.
     */
    val isHolding: Boolean get() = prepPhase == "preparing" || prepPhase == "countdown" || transitionKind != null
}
