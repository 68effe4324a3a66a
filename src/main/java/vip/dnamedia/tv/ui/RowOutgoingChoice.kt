/*
 * Cancels the member's request when option 0 is picked from the row menu; a null request id skips
 * the call.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal class RowOutgoingChoice(
    private val activity: FriendsActivity,
    private val member: Member,
) : (Int) -> Unit {
    override fun invoke(which: Int) { if (which == 0) activity.act { activity.friendsApi.cancel(member.requestId ?: return@act) } }
}
