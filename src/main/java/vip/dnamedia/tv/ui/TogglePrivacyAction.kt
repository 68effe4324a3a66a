package vip.dnamedia.tv.ui

// Flips the user's visibility: hides it while showing, shows it otherwise.
internal class TogglePrivacyAction(private val activity: FriendsActivity, private val showing: Boolean) {
    /**
     * showing is the state when this action was built; it is not re-read here.
     */
    suspend fun invoke() { activity.friendsApi.setVisible(!showing) }
}
