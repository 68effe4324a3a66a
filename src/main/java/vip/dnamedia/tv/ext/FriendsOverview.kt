package vip.dnamedia.tv.ext

/** The user's own Friends names and settings together with their member lists. */
class FriendsOverview(
    val myUsername: String?,
    val myDisplayName: String?,
    val showOnline: Boolean,
    val friends: List<Member>,
    val incoming: List<Member>,
    val outgoing: List<Member>,
    val blocked: List<Member>,
)
