/*
 * Drives BrowseActivity's movie and show grids, sorting by chips, filtering by genre chips, and
 * opening a title. open signs in, starts the screen from the given intent factory, binds the
 * content view and waits until the grid has items. chooseChip moves focus right along the chip row
 * with D-pad presses, so it needs touch mode off; the @After hook turns touch mode back on for the
 * next test.
 */
package vip.dnamedia.tv.ui

import android.content.Intent
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.databinding.ActivityBrowseBinding
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private fun open(intent: (android.content.Context) -> Intent): Pair<BrowseActivity, ActivityBrowseBinding> {
        StandIns.signIn()
        val browse = Robolectric.buildActivity(BrowseActivity::class.java, intent(RuntimeEnvironment.getApplication())).setup().get()
        // The binding is made on the activity's `content` view, so tests reach the grid, count and
        // chips through it.
        val b = ActivityBrowseBinding.bind(browse.content)
        waitUntil { b.grid.adapter!!.itemCount > 0 }
        return browse to b
    }

    @After
    fun backToTouchMode() = InstrumentationRegistry.getInstrumentation().setInTouchMode(true)

    /** Moves right along the chips to [label] and presses OK on it. */
    private fun BrowseActivity.chooseChip(label: String) {
        // Moves right at most 20 times and stops as soon as the label is focused; the assertion
        // fails if the label is never reached.
        repeat(20) { if (focusedText != label) press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(label, focusedText)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test
    fun moviesAreSortedByTheSortChipsAndNarrowedByAGenreChip() {
        // Touch mode is off so the D-pad moves focus between the grid and the chips.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (browse, b) = open { BrowseActivity.movies(it) }
        assertEquals("11 titles", b.count.text.toString())
        // With no sort chosen, the newest title comes first.
        assertEquals("Quiet Hours", b.grid.cardNames().first())  // newest first
        // The grid must hold focus and the genre chips must have loaded before any D-pad
        // navigation.
        waitUntil { b.grid.hasFocus() && "Drama" in b.chips.labels() }
        // Up from the grid's first row reaches the chips.
        browse.press(KeyEvent.KEYCODE_DPAD_UP)
        // The first chip focused from the grid is the default sort.
        assertEquals("Recently added", browse.focusedText)
        browse.chooseChip("A–Z")
        waitUntil { b.grid.cardNames().firstOrNull() == "Echoes Under Ice" }
        browse.chooseChip("Top rated")
        waitUntil { b.grid.cardNames().firstOrNull() == "Paper Foxes" }
        browse.chooseChip("Drama")
        // The count names the genre while it narrows the list, here 4 of the 11 films.
        waitUntil { b.count.text.toString() == "4 titles in Drama" }
        assertEquals(listOf("Orbit of Glass", "The Lantern Keeper", "Harbour Lights", "The Salt Road"), b.grid.cardNames())
        b.grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Clicking the first Drama card starts a screen whose item_id is 2002.
        assertEquals("2002", browse.waitForStart().getStringExtra("item_id"))
    }

    @Test
    fun showsListTheSeriesWithTheirOwnGenres() {
        val (_, b) = open { BrowseActivity.shows(it) }
        assertEquals("2 titles", b.count.text.toString())
        assertEquals(listOf("Skyline Bakery", "Tidewater"), b.grid.cardNames())
        waitUntil { "Crime" in b.chips.labels() }
        // Only genres of the series are offered as chips; the chip labels are the assertion
        // message.
        assertTrue(b.chips.labels().toString(), "Western" !in b.chips.labels())
        b.chips.click("Crime")
        waitUntil { b.grid.cardNames() == listOf("Tidewater") }
    }
}
