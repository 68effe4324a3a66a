/*
 * Checks the home screen for the account signed in through StandIns: the hero block, the order of
 * its rails, and what a click on the first card of three different rails starts. Both tests go
 * through open(), which waits until the rail list has items and the state overlay is hidden, so no
 * assertion reads a view before the asynchronous load has finished.
 */
package vip.dnamedia.tv.ui

import androidx.leanback.widget.HorizontalGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import vip.dnamedia.tv.R
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.databinding.ActivityHomeBinding
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    /**
     * Signs in before building the activity so that home loads that account's layout. Binding over
     * home.content reads the views already on screen rather than inflating new ones. The wait
     * covers the load that setup() leaves still running.
     */
    private fun open(): Pair<HomeActivity, ActivityHomeBinding> {
        StandIns.signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val b = ActivityHomeBinding.bind(home.content)
        waitUntil { (b.rows.adapter?.itemCount ?: 0) > 0 && !b.state.root.isShown }
        return home to b
    }

    @Test
    fun homeShowsTheHeroAndTheRailsOfTheHomeLayout() {
        val (home, b) = open()
        assertEquals("The Lantern Keeper", b.heroTitle.text.toString())
        assertEquals(home.getString(R.string.hero_featured_film), b.heroKicker.text.toString())
        // Only the prefix is fixed, so whatever the meta line adds after the year and rating does
        // not fail the test. The full text is passed as the failure message.
        assertTrue(b.heroMeta.text.toString(), b.heroMeta.text.startsWith("2019  ·  PG-13"))
        val rails = b.rows.labels()
        assertEquals("Continue Watching", rails.first())
        assertTrue(rails.toString(), rails.containsAll(listOf("Browse by Service", "Explore by Genre")))
        // Position 0 is the rail the line above asserts is Continue Watching, and its inner grid
        // must hold these three cards in this order.
        assertEquals(listOf("The Lantern Keeper", "Skyline Bakery", "Tidewater"), b.rows.bound(0).findViewById<HorizontalGridView>(R.id.rowGrid).labels())
    }

    @Test
    fun aCardAGenreAndAServiceOpenTheirScreens() {
        val (home, b) = open()
        /** Selects the rail called [title] as the remote does, and clicks its first card. */
        fun openFirstOf(title: String): android.content.Intent {
            val position = b.rows.labels().indexOf(title)
            // Setting selectedPosition moves the outer list to the rail the way a remote would,
            // which gets the rail and then its cards bound. Until that happens,
            // findViewHolderForAdapterPosition returns null, which is why both waits are needed.
            b.rows.selectedPosition = position
            waitUntil { b.rows.findViewHolderForAdapterPosition(position) != null }
            val grid = b.rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<HorizontalGridView>(R.id.rowGrid)
            waitUntil { grid.childCount > 0 }
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // The started intent is what each caller checks for screen and extras.
            return home.waitForStart()
        }
        val card = openFirstOf("Continue Watching")
        assertEquals(DetailsActivity::class.java.name, card.screen)
        assertEquals("2001", card.getStringExtra("item_id"))

        val genre = openFirstOf("Explore by Genre")
        assertEquals(BrowseActivity::class.java.name, genre.screen)
        assertEquals("genre", genre.getStringExtra("mode"))
        assertEquals("Action", genre.getStringExtra("genre"))

        val service = openFirstOf("Browse by Service")
        assertEquals(ServiceActivity::class.java.name, service.screen)
        assertEquals("4001", service.getStringExtra("collection"))
    }
}
