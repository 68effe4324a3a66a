/*
 * When invoked, removes the member through friendsApi by user id, running inside activity.act.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal class FriendRemove(
    private val activity: FriendsActivity,
    private val member: Member,
) : (() -> Unit) {
    override fun invoke() {
        activity.act {
            activity.friendsApi.remove(member.userId)
        }
    }
}
