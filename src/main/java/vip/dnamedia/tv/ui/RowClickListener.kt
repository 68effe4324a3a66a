/*
 * Routes a row click to a dialog based on the member's relation, then builds a fresh handler for
 * the picked option from the activity and the member.
 */
package vip.dnamedia.tv.ui

import android.view.View

import vip.dnamedia.tv.ext.Member
import vip.dnamedia.tv.ext.Ui

// Opens the action dialog that fits the current relation to the member.
internal class RowClickListener(
    private val member: Member,
    private val activity: FriendsActivity,
) : (View) -> Unit {
    /**
     * Relation strings must match exactly. Any other value gets the new-relation menu, where index
     * 2 ("Cancel") falls to the branch that does nothing. "Keep waiting" at index 1 is likewise
     * ignored by RowOutgoingChoice.
     */
    override fun invoke(view: View) { when (member.relation) {
        "friends" -> activity.friendDialog(member)
        "incoming" -> activity.respondDialog(member)
        "outgoing" -> Ui.choose(
            activity,
            member.name,
            listOf("Cancel friend request", "Keep waiting"),
        ) { RowOutgoingChoice(activity, member)(it) }
        "blocked" -> Ui.confirm(
            activity,
            "Unblock ${member.name}?",
            "They'll be able to find you and send requests again.",
            "Unblock",
        ) { UnblockConfirmation(activity, member)() }
        else -> Ui.choose(
            activity,
            member.name,
            listOf("Send friend request", "Block", "Cancel"),
        ) { NewRelationChoice(activity, member)(it) }
    } }
}
