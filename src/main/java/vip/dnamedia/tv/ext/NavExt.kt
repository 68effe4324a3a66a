package vip.dnamedia.tv.ext

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import vip.dnamedia.tv.R
import vip.dnamedia.tv.ui.FriendsActivity
import vip.dnamedia.tv.ui.NavBar

/** What the Friends feature adds to the top bar: its own entry, and the presence ping. */
object NavExt {
    fun install(navBar: NavBar, activity: Activity) {
        Presence.install(activity)
        val bar = navBar.root as ViewGroup
        val together = bar.findViewById<View>(R.id.navTogether)
        val friends = Button(activity, null, 0, R.style.Widget_DnaTv_NavItem).apply {
            id = View.generateViewId()
            text = "Friends"
            // Friends has no NavDest, so the bar leaves this entry to mark itself.
            isSelected = activity is FriendsActivity
            setOnClickListener {
                if (activity !is FriendsActivity) activity.startActivity(
                    Intent(activity, FriendsActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            }
        }
        // Next to Together, sized like the tabs around it.
        bar.addView(
            friends, bar.indexOfChild(together) + 1,
            LinearLayout.LayoutParams(together.layoutParams as LinearLayout.LayoutParams),
        )
    }
}
