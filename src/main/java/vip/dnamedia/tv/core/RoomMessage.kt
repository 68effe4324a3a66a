/*
 * Immutable room message value; createdAt is nullable, so a timestamp may be absent.
 */
package vip.dnamedia.tv.core

data class RoomMessage(
    val id: String,
    val userId: String,
    val body: String,
    val kind: String,
    val createdAt: Long?,
)
