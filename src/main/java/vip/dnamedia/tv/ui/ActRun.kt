/*
 * Runs a suspending action for FriendsActivity and toasts either the success text or the
 * activity's error text. It then clears busy, waits for refresh to finish, and moves focus back
 * near the view that had it.
 */
package vip.dnamedia.tv.ui

import android.view.View
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import vip.dnamedia.tv.ext.Ui

internal suspend fun actRun(
    activity: FriendsActivity,
    success: String?,
    focusedTag: Any?,
    box: LinearLayout?,
    block: suspend () -> Unit,
) {
    try {
        try {
            block()
            if (success != null) Ui.toast(activity, success)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it never shows an error toast, but finally still clears
            // busy.
            throw e
        } catch (e: Throwable) {
            Ui.toast(activity, activity.errorText(e))
        }
    } finally {
        activity.busy = false
    }

    activity.refresh().join()

    // Restore focus: the tagged view, else its "s:"/"m:" counterpart, else the first focusable child of box.
    val root = activity.window.decorView
    val target = focusedTag?.let { root.findViewWithTag<View>(it) }
        ?: (focusedTag as? String)?.let {
            // Swaps the prefix, so "s:42" becomes "m:42". Any other string gets "s:" before its
            // text from index 2.
            val alternate = if (it.startsWith("s:")) "m:" + it.substring(2) else "s:" + it.substring(2)
            root.findViewWithTag<View>(alternate)
        }
        ?: (0 until (box?.childCount ?: 0)).map { box!!.getChildAt(it) }.firstOrNull { it.isFocusable }
    (target ?: activity.searchField).requestFocus()
}
