package vip.dnamedia.tv.core

/** Whether a room is public or private. */
enum class RoomVisibility {
    /**
     * Declaration order sets ordinals: PUBLIC is 0, PRIVATE is 1.
     */
    PUBLIC,
    PRIVATE,
}
