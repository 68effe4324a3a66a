/*
 * Blocks the given member through friendsApi, using their user id.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal suspend fun blockFriend(activity: FriendsActivity, member: Member) {
    activity.friendsApi.block(member.userId)
}
