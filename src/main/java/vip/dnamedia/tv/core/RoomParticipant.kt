package vip.dnamedia.tv.core

/**
 * One user's room state; only leftAt decides presence, not lastSeenAt.
 */
data class RoomParticipant(
    val userId: String,
    val isHost: Boolean,
    val isReady: Boolean,
    val muted: Boolean,
    val joinedAt: Long?,
    val lastSeenAt: Long?,
    val leftAt: Long?,
    val loadState: String?,
    val ackState: String?,
) {
    /** A participant is present until they have left the room. */
    val isPresent: Boolean get() = leftAt == null
}
