/*
 * Drives DetailsActivity for a film, a series and the list and favourite toggles. open signs in
 * only when no session is stored, builds the screen for an item id, and waits until the title is
 * filled and the state view is hidden. playerStarted reads the next started intent, requires it to
 * target PlayerActivity and returns its item_id and start_ms, which show whether the player
 * resumes or starts over.
 */
package vip.dnamedia.tv.ui

import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.databinding.ActivityDetailsBinding
import vip.dnamedia.tv.player.PlayerActivity
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    private fun open(itemId: String): Pair<DetailsActivity, ActivityDetailsBinding> {
        // Skipping sign-in when a session exists lets a second open in the same test keep the
        // first session.
        if (!app.session.isSignedIn()) StandIns.signIn()
        val details = Robolectric.buildActivity(DetailsActivity::class.java, DetailsActivity.intent(app, itemId)).setup().get()
        val b = ActivityDetailsBinding.bind(details.content)
        // The state view is hidden once loading has finished, and the title is filled when the
        // item has been read.
        waitUntil { b.title.text.isNotEmpty() && !b.state.root.isShown }
        return details to b
    }

    private fun DetailsActivity.playerStarted(): Pair<String?, Long> = waitForStart().let {
        assertEquals(PlayerActivity::class.java.name, it.screen)
        // start_ms defaults to 99, so a missing extra shows up as a mismatch and not as 0.
        it.getStringExtra("item_id") to it.getLongExtra("start_ms", 99)
    }

    @Test
    fun aFilmInProgressResumesOrPlaysFromTheStart() {
        val (details, b) = open("2001")
        assertEquals("The Lantern Keeper", b.title.text.toString())
        assertEquals("Resume", b.playButton.text.toString())
        assertTrue(b.playHint.text.toString(), b.playHint.text.startsWith("Resume from"))
        assertEquals(View.GONE, b.seriesSection.visibility)
        b.playButton.performClick()
        // The main button sends -1, which means resume from the saved position.
        assertEquals("2001" to -1L, details.playerStarted())
        b.secondaryButton.performClick()
        // The secondary button sends 0, which means play from the start.
        assertEquals("2001" to 0L, details.playerStarted())
    }

    @Test
    fun aSeriesShowsItsSeasonsAndEpisodesAndPlaysTheNextOne() {
        val (details, b) = open("3001")
        assertEquals(View.VISIBLE, b.seriesSection.visibility)
        // Episodes load after the series itself, so the episode list is awaited separately.
        waitUntil { b.episodes.adapter!!.itemCount > 0 }
        assertEquals(listOf("Season 1", "Season 2"), b.seasons.labels())
        assertEquals(listOf("Pilot Dough", "Rising Action", "Burnt Edges"), b.episodes.cardNames())
        assertEquals("Play next episode", b.playButton.text.toString())
        b.playButton.performClick()
        // The next episode is S1 E3 and is played with -1, so it resumes.
        assertEquals("30010103" to -1L, details.playerStarted())

        b.seasons.click("Season 2")
        waitUntil { b.episodes.cardNames() == listOf("New Ovens", "Flour Storm", "Sweet Sixteen") }
        // bound(1) is the second card of Season 2, episode 30010202, which also opens with -1.
        b.episodes.bound(1).performClick()
        assertEquals("30010202" to -1L, details.playerStarted())
    }

    @Test
    fun myListAndFavouritesAreToggledAndReadBack() {
        val (_, b) = open("2002")
        // The list button stays disabled until the item's saved state has been read.
        waitUntil { b.listButton.isEnabled }
        assertEquals("My List", b.listButton.text.toString())
        b.listButton.performClick()
        waitUntil { b.listButton.text.toString() == "In My List" }
        b.favoriteButton.performClick()
        waitUntil { b.favoriteButton.text.toString() == "Favourited" }
        // Both toggles must reach the cloud under the "watchlist" and "favorites" lists, not just
        // change the button labels.
        runBlocking { assertTrue(app.cloud.isSaved("watchlist", "2002") && app.cloud.isSaved("favorites", "2002")) }

        // A fresh page reads both back from the cloud, and takes them off again.
        val (_, again) = open("2002")
        waitUntil { again.listButton.text.toString() == "In My List" && again.favoriteButton.text.toString() == "Favourited" }
        again.listButton.performClick()
        waitUntil { again.listButton.text.toString() == "My List" }
        again.favoriteButton.performClick()
        waitUntil { again.favoriteButton.text.toString() == "Favourite" }
        // Both lists are empty again for 2002 after toggling off.
        runBlocking { assertFalse(app.cloud.isSaved("watchlist", "2002") || app.cloud.isSaved("favorites", "2002")) }
    }
}
