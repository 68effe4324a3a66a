/*
 * Unblocks the member by user id through the activity's action wrapper when invoked.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal class UnblockConfirmation(
    private val activity: FriendsActivity,
    private val member: Member,
) : () -> Unit {
    override fun invoke() { activity.act { activity.friendsApi.unblock(member.userId) } }
}
