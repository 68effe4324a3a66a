/*
 * Drives the requests screen through SocialKit, which yields every shown text in screen order and
 * clicks by text, so assertions compare positions in that flat list. A search merges library hits
 * with both catalogues, library first. Picking a result sends a request. Below that sit the user's
 * own requests and a board of requested titles whose vote badge toggles. Each test opens the
 * screen as a StandIns account and waits for both lists before acting.
 */
package vip.dnamedia.tv.ui

import android.net.ConnectivityManager
import android.view.inputmethod.EditorInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.ui.SocialKit.click
import vip.dnamedia.tv.ui.SocialKit.shown
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    /** The screen for [name], once both lists are loaded. */
    private fun open(name: String = "ava"): RequestsActivity {
        StandIns.signIn("$name@dnamedia.test", "$name-password")
        // The wait ends when no list still shows Loading… and the board's first numbered row, the
        // one starting with "1. ", is shown.
        return Robolectric.buildActivity(RequestsActivity::class.java).setup().get()
            .also { a -> waitUntil { shown(a).let { it.none { t -> t == "Loading…" } && it.any { t -> t.startsWith("1. ") } } } }
    }

    /**
     * Sets the query and fires the keyboard's search action, the way a remote submits a search.
     */
    private fun search(a: RequestsActivity, q: String) = SocialKit.field(a).run {
        setText(q)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The texts of the row whose title ends with [title]. */
    private fun row(a: RequestsActivity, title: String) =
        shown(a).run { val i = indexOfFirst { it.endsWith(title) }; subList(i, i + 3) }

    @Test
    fun searchesTheLibraryAndBothCataloguesLibraryFirst() {
        val a = open()
        search(a, "lantern")
        waitUntil { shown(a).contains("2 results. Select one to request it.") }
        var t = shown(a)
        // A film held both in the library and in a catalogue is listed only once.
        assertEquals(1, t.count { it == "The Lantern Keeper" })
        // "On DNA Media" marks the library hit, so it must sit after that title and before the
        // catalogue's Paper Lanterns.
        assertTrue(t.indexOf("On DNA Media") in t.indexOf("The Lantern Keeper") until t.indexOf("Paper Lanterns"))
        assertTrue(t.contains("Request “lantern” as a TV series"))

        search(a, "harbo")
        waitUntil { shown(a).contains("4 results. Select one to request it.") }
        t = shown(a)
        // Mapping the titles to their indices and comparing against the sorted list checks that
        // the four appear in exactly this order.
        val order = listOf("Harbour Lights", "Harbor Nights", "Moonlit Harbor", "Harbour Street Kitchen").map(t::indexOf)
        assertEquals(order.sorted(), order)
        // Between Moonlit Harbor and the next title lie its kind and year and the status of a
        // request already made for it.
        assertTrue(t.subList(order[2], order[3]).containsAll(listOf("TV show · 2022", "Pending")))

        search(a, "h")
        waitUntil { shown(a).contains("Type at least two letters of the title.") }
        // A query too short to search leaves the previous results on screen beside the hint.
        assertTrue(shown(a).contains("Harbour Lights"))

        // Offline, a search that finds nothing says so, and still offers the typed title.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        search(a, "zzqx")
        waitUntil { shown(a).contains(a.getString(R.string.state_offline)) }
        assertTrue(shown(a).contains("Request “zzqx” as a movie"))
    }

    @Test
    fun sendsARequestAndSaysSoForAnEmptyTitle() {
        val a = open()
        search(a, " ")
        // Checked without waiting, because a blank query is rejected on the spot.
        assertTrue(shown(a).contains("Type at least two letters of the title."))
        search(a, "lantern")
        waitUntil { shown(a).contains("Paper Lanterns") }
        click(a, "Paper Lanterns")
        // pick(0) chooses the first option the click offers, which the final assertion shows is
        // sent as a movie request.
        SocialKit.pick(0)
        waitUntil { shown(a).contains("Request sent: Paper Lanterns") }
        // Its result now carries the request's status, and the list has it.
        assertEquals("Pending", shown(a).run { get(indexOf("Paper Lanterns") + 3) })
        assertTrue(shown(a).contains("2 requests"))
        // Of the two requests now listed, the one just sent comes first.
        val sent = runBlocking { app.cloud.myRequests() }.first()
        assertEquals(listOf("movie", "Paper Lanterns", "2014", "[iTunes #880004 · sent from TV]"),
            listOf(sent.kind, sent.title, "${sent.year}", sent.notes))
    }

    @Test
    fun listsYourRequestsWithTheirStatus() {
        val a = open("cleo")
        // For cleo, the header is followed by five texts in all: the header itself, then the
        // title, kind and year, the library's note and the status.
        assertEquals(listOf("1 requests", "Garden of Rust", "Movie · 2021", "DNA Media: Coming this week", "Approved"),
            shown(a).run { subList(indexOf("1 requests"), indexOf("1 requests") + 5) })
    }

    @Test
    fun theBoardShowsVotesAndTakesAVoteBack() {
        val a = open()
        assertEquals(listOf("1. Garden of Rust", "Movie · 2021 · Requested by 1 member", "Backed"), row(a, ". Garden of Rust").take(3))
        assertEquals(listOf("2. Moonlit Harbor", "TV show · 2022 · Requested by 2 members including you", "Pending"),
            row(a, ". Moonlit Harbor").take(3))
        for (badge in listOf("Backed", "Back this")) {
            // The row is found by suffix because its number depends on its place on the board.
            click(a, shown(a).first { it.endsWith(". The Velvet Signal") })
            // Two clicks flip the vote twice: the first must end on Backed, the second on Back
            // this.
            waitUntil { row(a, ". The Velvet Signal")[2] == badge }
        }
    }
}
