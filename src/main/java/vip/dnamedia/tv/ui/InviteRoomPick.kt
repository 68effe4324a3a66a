/*
 * Invites the member to the room picked by index, launching the call on activity.scope and
 * toasting the outcome. Failures are toasted through errorText, while cancellation propagates.
 * Busy and refresh are not touched.
 */
package vip.dnamedia.tv.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.ext.Member
import vip.dnamedia.tv.ext.Ui

internal class InviteRoomPick(
    private val rooms: List<WatchRoom>,
    private val activity: FriendsActivity,
    private val member: Member,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An index outside rooms throws here, before anything is launched.
        val room = rooms[index]
        activity.scope.launch {
            try {
                val outcome = activity.friendsApi.inviteToRoom(room.id, member.userId)
                // Only the exact result "already_invited" gives this message; any other result
                // counts as sent.
                val message = if (outcome == "already_invited")
                    "${member.name} already has an invite to this room."
                else
                    "Invite sent to ${member.name}."
                Ui.toast(activity, message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Ui.toast(activity, activity.errorText(e))
            }
        }
    }
}
