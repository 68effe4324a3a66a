/*
 * Handles the option picked from the menu for members with no other relation.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal class NewRelationChoice(
    private val activity: FriendsActivity,
    private val member: Member,
) : (Int) -> Unit {
    /**
     * Option 0 sends a request along with a success message, option 1 asks before blocking, and
     * any other option does nothing.
     */
    override fun invoke(which: Int) = when (which) {
        0 -> activity.act("Friend request sent to ${member.name}", { activity.friendsApi.request(member.userId) })
        1 -> activity.confirmBlock(member)
        else -> Unit
    }
}
