/*
 * Drives the search, browse, services, service and account screens under Robolectric: it signs in,
 * builds each activity, binds its layout from the content root, and waits until its lists fill
 * before asserting. Each test follows one path a user takes. A result, genre, collection or card
 * starts the next screen, and the test reads that intent with waitForStart. Where the next screen
 * is checked too, the test builds it from the same intent. The StandIns class rule is shared by
 * every test here, and the titles, counts and ids the assertions expect depend on it.
 */
package vip.dnamedia.tv.ui

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.databinding.ActivityAccountBinding
import vip.dnamedia.tv.databinding.ActivityBrowseBinding
import vip.dnamedia.tv.databinding.ActivitySearchBinding
import vip.dnamedia.tv.databinding.ActivityServiceBinding
import vip.dnamedia.tv.databinding.ActivityServicesBinding
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class SearchServicesAccountTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    /**
     * A getter rather than a stored value, so each access looks up the application of the test now
     * running.
     */
    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    private fun search(): Pair<SearchActivity, ActivitySearchBinding> {
        // Sign-in has to come first, because setup() takes the activity through create, start and
        // resume in one call.
        StandIns.signIn()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        return search to ActivitySearchBinding.bind(search.content)
    }

    @Test
    fun searchByTextFindsTitlesAndNoResultLeadsToRequests() {
        val (search, b) = search()
        b.query.setText("lantern")
        // Results arrive after typing, not at once, so the test polls until the grid has items
        // before reading names.
        waitUntil { b.grid.adapter!!.itemCount > 0 }
        assertEquals(listOf("The Lantern Keeper"), b.grid.cardNames())
        b.grid.bound(0).performClick()
        // A click only starts the next screen, so the item_id extra on the started intent is what
        // gets checked.
        assertEquals("2001", search.waitForStart().getStringExtra("item_id"))

        b.query.setText("moonlit harbor")
        // With no match the message group appears in place of cards, while the genre row stays
        // visible.
        waitUntil { b.messageGroup.visibility == View.VISIBLE }
        assertEquals("No results for “moonlit harbor”", b.message.text.toString())
        assertEquals(View.VISIBLE, b.genres.visibility)
        // Down from the genre row passes the empty grid to Open Requests.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        waitUntil { b.genres.childCount > 0 }
        b.genres.getChildAt(0).requestFocus()
        // press dispatches the key and, if nothing handles it, moves focus with focusSearch;
        // landing on openRequests shows the empty grid was passed over.
        search.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertSame(b.openRequests, search.focused)
        b.openRequests.performClick()
        assertEquals(RequestsActivity::class.java.name, search.waitForStart().screen)
    }

    @Test
    fun searchByGenreBrowsesThatGenreBestRatedFirst() {
        val (search, b) = search()
        // Genres load on their own, so the chip labels are polled until Drama is among them.
        waitUntil { "Drama" in b.genres.labels() }
        b.genres.click("Drama")
        val intent = search.waitForStart()
        // The intent Search started is handed to a new BrowseActivity, so Browse sees the same
        // extras Search put on it.
        val browse = Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
        val g = ActivityBrowseBinding.bind(browse.content)
        waitUntil { g.grid.adapter!!.itemCount > 0 }
        assertEquals("Drama", g.title.text.toString())
        assertEquals("6 titles in Drama", g.count.text.toString())
        // Only the first card is checked, the one the test expects to head the best-rated order.
        assertEquals("Tidewater", g.grid.cardNames().first())
    }

    @Test
    fun servicesOpenAServiceWithItsRails() {
        StandIns.signIn()
        val services = Robolectric.buildActivity(ServicesActivity::class.java).setup().get()
        val b = ActivityServicesBinding.bind(services.content)
        waitUntil { b.grid.adapter!!.itemCount > 0 }
        // labels binds each item off screen, so this is the adapter's order, not only what is
        // visible.
        assertEquals(listOf("Crunchyroll", "Award Winners", "Family Night"), b.grid.labels())
        b.grid.click("Award Winners")
        val intent = services.waitForStart()
        assertEquals("4002", intent.getStringExtra("collection"))

        val service = Robolectric.buildActivity(ServiceActivity::class.java, intent).setup().get()
        val s = ActivityServiceBinding.bind(service.content)
        // Both are awaited because the rails and the count text can fill at different moments.
        waitUntil { s.rows.adapter!!.itemCount > 0 && s.serviceCount.text.isNotEmpty() }
        assertEquals("Award Winners", s.serviceTitle.text.toString())
        assertEquals("4 movies · 1 shows", s.serviceCount.text.toString())
        assertTrue(s.rows.labels().toString(), s.rows.labels().isNotEmpty())
        // Binds the first rail, then the first card of that rail's own inner list found by
        // rowGrid, and clicks it.
        s.rows.bound(0).findViewById<RecyclerView>(R.id.rowGrid).bound(0).performClick()
        assertEquals(DetailsActivity::class.java.name, service.waitForStart().screen)
    }

    @Test
    fun accountShowsTheListsAndSignsOutToLogin() {
        StandIns.signIn()
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val b = ActivityAccountBinding.bind(account.content)
        waitUntil { b.favorites.adapter!!.itemCount > 0 }
        assertEquals(StandIns.AVA, b.email.text.toString())
        // Both lists are sorted, so the check does not depend on the order My List comes back in.
        assertEquals(listOf("The Last Cartographer", "Tidewater").sorted(), b.myList.cardNames().sorted())
        assertEquals("My List  ·  2 items", b.myListTitle.text.toString())
        assertEquals(listOf("Paper Foxes"), b.favorites.cardNames())
        b.favorites.bound(0).performClick()
        assertEquals("2003", account.waitForStart().getStringExtra("item_id"))

        b.signOut.performClick()
        val login = account.waitForStart()
        assertEquals(LoginActivity::class.java.name, login.screen)
        // Sign-out must clear both the session and its cloud sign-in, and the account screen must
        // finish.
        assertNull(app.session.current())
        assertNull(app.session.cloud())
        assertTrue(account.isFinishing)
    }
}
