package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member
import vip.dnamedia.tv.ext.Ui

// Confirms unblocking a person picked from the blocked list; the
// affirmative action unblocks them.
internal class BlockedItemClick(private val blocked: List<Member>,
                               private val activity: FriendsActivity) : (Int) -> Unit {
    override fun invoke(pos: Int) {
        // pos must index into blocked; the member is read now, so the confirmation unblocks
        // exactly this one.
        val m = blocked[pos]
        Ui.confirm(activity, "Unblock ${m.name}?", null, "Unblock") {
            activity.act { activity.friendsApi.unblock(m.userId) }
        }
    }
}
