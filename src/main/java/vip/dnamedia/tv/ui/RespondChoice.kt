/*
 * Answers an incoming request: option 0 accepts and passes a message, option 1 declines, and
 * option 2 asks before blocking.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal class RespondChoice(
    private val member: Member,
    private val activity: FriendsActivity,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // Accept and decline are skipped when the request id is null, but blocking still runs.
        val id = member.requestId
        when (which) {
            0 -> if (id != null) activity.act("You and ${member.name} are now friends", {
                activity.friendsApi.respond(id, true)
            })
            1 -> if (id != null) activity.act {
                activity.friendsApi.respond(id, false)
            }
            2 -> activity.confirmBlock(member)
        }
    }
}
