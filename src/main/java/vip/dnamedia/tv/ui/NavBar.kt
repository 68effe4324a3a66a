package vip.dnamedia.tv.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.databinding.ViewNavBinding
import vip.dnamedia.tv.ext.NavExt

/**
 * Top bar shared by the top-level screens: one button per [NavDest], with the
 * button of the current destination marked selected.
 */
class NavBar(
    private val activity: Activity,
    private val b: ViewNavBinding,
    private val current: NavDest?,
) {

    /**
     * A null current matches no key here, so the lookups below fall back to Home.
     */
    private val tabs = mapOf(
        NavDest.HOME to b.navHome,
        NavDest.MOVIES to b.navMovies,
        NavDest.SHOWS to b.navShows,
        NavDest.SERVICES to b.navServices,
        NavDest.TOGETHER to b.navTogether,
        NavDest.REQUESTS to b.navRequests,
        NavDest.SEARCH to b.navSearch,
        NavDest.ACCOUNT to b.navAccount,
    )

    init {
        // At most one tab is selected, and none is when current is null.
        tabs.forEach { (dest, btn) ->
            btn.isSelected = dest == current
            btn.setOnClickListener { go(dest) }
        }
        // The signed-in name (the part before any '@', at most 24 characters)
        // labels the Account tab.
        val app = DnaApp.from(activity)
        // The display name wins over the session user name; if both are null or blank, the
        // layout's label stays.
        val who = app.session.displayName ?: app.session.current()?.userName
        // A 30-character name with no '@' shows only its first 24 characters.
        if (!who.isNullOrBlank()) b.navAccount.text = who.substringBefore('@').take(24)
        NavExt.install(this, activity)
    }

    /** Links the bar and the content below it for D-pad focus. */
    fun contentView(view: View) {
        // Every tab steps down onto the given view.
        tabs.values.forEach { it.nextFocusDownId = view.id }
        // UP from the content returns to the current tab (Home if there is none).
        val currentTab = tabs[current] ?: b.navHome
        // If the view has no id (View.NO_ID), these links leave UP and DOWN to default focus
        // search.
        view.nextFocusUpId = currentTab.id
    }

    /** Moves focus to the current tab, or to Home if there is none. */
    fun focusCurrent() {
        (tabs[current] ?: b.navHome).requestFocus()
    }

    /** The bar's root view. */
    val root: View
        get() = b.root

    /** Move to the destination, or refocus the current tab if already there. */
    private fun go(dest: NavDest) {
        // Re-selecting the current tab never relaunches its screen.
        if (dest == current) {
            focusCurrent()
            return
        }
        activity.startActivity(intentFor(activity, dest))
    }

    companion object {
        /** Build the intent for a [NavDest], reusing an existing instance (clear top, single top). */
        fun intentFor(activity: Activity, dest: NavDest): Intent {
            // Exhaustive when: a new NavDest needs a branch here and in label. MOVIES and SHOWS
            // share BrowseActivity, and the mode is set on the intent below.
            val target = when (dest) {
                NavDest.HOME -> HomeActivity::class.java
                NavDest.MOVIES -> BrowseActivity::class.java
                NavDest.SHOWS -> BrowseActivity::class.java
                NavDest.SERVICES -> ServicesActivity::class.java
                NavDest.TOGETHER -> TogetherActivity::class.java
                NavDest.REQUESTS -> RequestsActivity::class.java
                NavDest.SEARCH -> SearchActivity::class.java
                NavDest.ACCOUNT -> AccountActivity::class.java
            }
            // Both flags reuse an instance already in the task: the activities above it finish and
            // it receives the intent in onNewIntent.
            return Intent(activity, target)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .also { intent ->
                    when (dest) {
                        NavDest.MOVIES -> BrowseActivity.movies(activity, intent)
                        NavDest.SHOWS -> BrowseActivity.shows(activity, intent)
                        else -> Unit
                    }
                }
        }

        fun label(activity: Activity, dest: NavDest): String = activity.getString(
            when (dest) {
                NavDest.HOME -> R.string.nav_home
                NavDest.MOVIES -> R.string.nav_movies
                NavDest.SHOWS -> R.string.nav_shows
                NavDest.SERVICES -> R.string.nav_services
                NavDest.TOGETHER -> R.string.nav_together
                NavDest.REQUESTS -> R.string.nav_requests
                NavDest.SEARCH -> R.string.nav_search
                NavDest.ACCOUNT -> R.string.nav_account
            },
        )
    }
}
