/*
 * Saves an edited username through act, after trimming it and dropping one leading "@". Blank or
 * unchanged input is skipped.
 */
package vip.dnamedia.tv.ui

internal class EditUsernameHandler(
    private val current: String,
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val raw = value.trim().removePrefix("@")
        if (raw.isEmpty() || raw == current) return
        // Only the toast uses lowercase; setUsername receives raw.
        val next = raw.lowercase()
        activity.act(success = "Username saved: @$next") {
            activity.friendsApi.setUsername(raw)
        }
    }
}
