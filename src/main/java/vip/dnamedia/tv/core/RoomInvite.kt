/*
 * Immutable invite record whose embedded room is nullable, while roomId is always present.
 */
package vip.dnamedia.tv.core

data class RoomInvite(
    val id: String,
    val roomId: String,
    val inviterId: String,
    val status: String,
    val room: WatchRoom?,
)
