/*
 * Opens TogetherActivity. The flags reuse an existing instance and close the activities above it
 * instead of stacking a new copy.
 */
package vip.dnamedia.tv.ui

import android.content.Intent

internal class OpenTogether(
    private val activity: FriendsActivity,
) : (() -> Unit) {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, TogetherActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }
}
