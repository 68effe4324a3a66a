package vip.dnamedia.tv.ext

/** A cloud member as the Friends functions list them; [relation] is how they relate to the viewer. */
data class Member(
    val userId: String,
    val displayName: String?,
    val username: String?,
    val relation: String,
    val requestId: String?,
    val presence: String?,
    val lastSeenAt: String?,
) {
    /** The name shown: the display name, else the username. */
    val name: String get() = displayName ?: username ?: "Member"

    /** "@username", or null without one. */
    val handle: String? get() = username?.let { "@$it" }
}
