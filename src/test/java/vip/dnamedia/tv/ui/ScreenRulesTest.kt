/*
 * Runs the browse, search, details and login screens against one MockWebServer. Its dispatcher
 * records each request and returns whatever the current test's answer function gives, so a test
 * sets answer, opens a screen, then checks both the screen and the seen list. Each test starts
 * from an empty seen list and freshly saved Emby and cloud sessions for the same address. The
 * cases cover an ended session, offline and server errors with retry, paging to the end, chips and
 * searches that replace requests still under way, and a toggle whose save fails.
 */
package vip.dnamedia.tv.ui

import android.content.Context
import android.net.ConnectivityManager
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.MockServer
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.CloudSession
import vip.dnamedia.tv.core.Session
import vip.dnamedia.tv.databinding.ActivityBrowseBinding
import vip.dnamedia.tv.databinding.ActivityDetailsBinding
import vip.dnamedia.tv.databinding.ActivityLoginBinding
import vip.dnamedia.tv.databinding.ActivitySearchBinding
import vip.dnamedia.tv.waitUntil

/** The rules the screens rest on, against a MockWebServer standing for Emby and the cloud at once. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    companion object {
        @get:ClassRule @JvmStatic val mock = MockServer("emby", "supabase")
        private val server get() = mock.server
        /** How the server answers a request; each test sets its own. */
        @Volatile private var answer: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
        /**
         * Appended on the server's threads and read by the test thread, hence synchronized. Each
         * entry reads as the method, a space, then the path with its query.
         */
        private val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())

        @BeforeClass @JvmStatic
        fun up() {
            // Installed once for the class. Each request is recorded before answer runs, so it
            // shows in seen even while its response is still delayed.
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    seen += "${request.method} ${request.path}"
                    return answer(request)
                }
            }
        }

        fun json(body: String) = MockResponse().setBody(body).setHeader("Content-Type", "application/json")

        /** A page of [total] films named [name] from [start], at most [limit] of them. */
        fun films(start: Int, limit: Int, total: Int, name: String = "Film") = json(
            (start until minOf(start + limit, total)).joinToString(",", "{\"Items\":[", "],\"TotalRecordCount\":$total}") {
                """{"Id":"f$it","Name":"$name $it","Type":"Movie"}"""
            }
        )
    }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    @Before
    fun signedIn() {
        seen.clear()
        // Both sessions are saved directly, so tests begin signed in without a login request. The
        // user id u1 is why answers match paths under /Users/u1/Items.
        app.session.save(Session("token", "u1", "ava@dnamedia.test", "s1"))
        // The third value is the current time in epoch seconds plus 3600, one hour ahead.
        app.session.saveCloud(CloudSession("cloud", "refresh", System.currentTimeMillis() / 1000 + 3600, "c1", "ava@dnamedia.test"))
    }

    private fun browseMovies(): Pair<BrowseActivity, ActivityBrowseBinding> {
        val browse = Robolectric.buildActivity(BrowseActivity::class.java, BrowseActivity.movies(app)).setup().get()
        return browse to ActivityBrowseBinding.bind(browse.content)
    }

    /**
     * Reads an integer query parameter, or 0 when it is absent, so a request without StartIndex
     * counts as the first page.
     */
    private fun query(r: RecordedRequest, name: String) = r.requestUrl!!.queryParameter(name)?.toInt() ?: 0

    /** A query parameter of a request [seen]. */
    private fun param(seen: String, name: String) = server.url(seen.substringAfter(' ')).queryParameter(name)

    @Test
    fun anEndedSessionGoesBackToLoginWithTheMessage() {
        // Only the item list is refused with 401; every other path answers an empty object, so the
        // ended session comes from that single call.
        answer = { if (it.path!!.startsWith("/Users/u1/Items")) MockResponse().setResponseCode(401) else json("{}") }
        val (browse, _) = browseMovies()
        val intent = browse.waitForStart()
        assertEquals(LoginActivity::class.java.name, intent.screen)
        assertTrue(browse.isFinishing)
        // The saved session is cleared on the way out.
        assertNull(app.session.current())

        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // The login screen, built from the intent browse started, shows the unauthorized error's
        // message.
        assertEquals(AppError.Unauthorized().message, ActivityLoginBinding.bind(login.content).error.text.toString())
    }

    @Test
    fun errorsShowOfflineOrTheirMessageWithARetryThatLoadsAgain() {
        @Suppress("DEPRECATION")
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The connected network info is kept so it can be restored after the offline part.
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network and every connection dropped, the screen must report being
        // offline rather than a server error.
        network.setActiveNetworkInfo(null)
        answer = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        val (browse, b) = browseMovies()
        val message = b.state.root.findViewById<android.widget.TextView>(R.id.stateMessage)
        waitUntil { message.isShown }
        assertEquals(browse.getString(R.string.state_offline), message.text.toString())

        // Back online, the server fails: its error is told, and Retry then loads the page.
        network.setActiveNetworkInfo(online)
        answer = { MockResponse().setResponseCode(500) }
        b.state.stateRetry.performClick()
        // The message must now be the one for a server error with code 500, not the offline text.
        waitUntil { message.isShown && message.text.toString() == AppError.ServerUnavailable(500).message }
        // The third answer is one page of three films; the retry must show all three and hide the
        // state view.
        answer = { if (it.path!!.startsWith("/Users/u1/Items")) films(0, 60, 3) else json("{}") }
        b.state.stateRetry.performClick()
        waitUntil { b.grid.adapter!!.itemCount == 3 }
        assertTrue(!b.state.root.isShown)
    }

    @Test
    fun pagingAsksForTheNextPagesAndStopsAtTheEnd() {
        answer = {
            if (it.path!!.startsWith("/Users/u1/Items")) films(query(it, "StartIndex"), query(it, "Limit"), 130)
            else json("{}")
        }
        val (_, b) = browseMovies()
        waitUntil { b.grid.adapter!!.itemCount == 60 }
        // Selecting the last loaded card, position 59, asks for the next page at StartIndex 60;
        // 119 then asks for 120.
        b.grid.selectedPosition = 59
        waitUntil { b.grid.adapter!!.itemCount == 120 }
        b.grid.selectedPosition = 119
        // The third page holds only f120 to f129, ten films, bringing the total to 130.
        waitUntil { b.grid.adapter!!.itemCount == 130 }
        assertEquals("Film 129", b.grid.cardNames().last())
        // At the end nothing more is asked for: the next request is the A–Z chip's first page.
        b.grid.selectedPosition = 129
        // Waiting until the last card is bound gives any further page request time to go out
        // before A–Z is clicked.
        waitUntil { b.grid.findViewHolderForAdapterPosition(129) != null }
        b.chips.click("A–Z")
        waitUntil { seen.any { param(it, "SortBy") == "SortName" } && b.grid.adapter!!.itemCount == 60 }
        val pages = seen.filter { it.startsWith("GET /Users/u1/Items?") }.map { param(it, "StartIndex") }
        // Three pages of the default order, then A–Z's first page from 0; no fourth page at 130 is
        // requested.
        assertEquals(listOf("0", "60", "120", "0"), pages)
    }

    @Test
    fun aChipDropsTheFetchesUnderWayForTheOldFilter() {
        answer = {
            val sort = it.requestUrl!!.queryParameter("SortBy").orEmpty()
            when {
                !it.path!!.startsWith("/Users/u1/Items") -> json("{}")
                // The next page comes back after 2 s and A–Z's first page after 1 s, while Top
                // rated answers at once, so answers arrive in the reverse order of the requests.
                query(it, "StartIndex") > 0 -> films(60, 60, 130).setHeadersDelay(2, TimeUnit.SECONDS)
                sort == "SortName" -> films(0, 60, 130, "Named").setHeadersDelay(1, TimeUnit.SECONDS)
                sort.startsWith("CommunityRating") -> films(0, 60, 130, "Rated")
                else -> films(0, 60, 130)
            }
        }
        val (_, b) = browseMovies()
        waitUntil { b.grid.adapter!!.itemCount == 60 }
        // The next page is under way when A–Z is chosen, and A–Z's first page when Top rated is.
        b.grid.selectedPosition = 59
        waitUntil { seen.any { param(it, "StartIndex") == "60" } }
        b.chips.click("A–Z")
        waitUntil { seen.any { it.startsWith("GET /Users/u1/Items?") && param(it, "SortBy") == "SortName" } }
        b.chips.click("Top rated")
        waitUntil { b.grid.cardNames().firstOrNull() == "Rated 0" }
        // The older answers arrive after Top rated's, the next page last, and land nowhere.
        Thread.sleep(2500)
        // After 2.5 s both delayed answers have arrived, and idling the main looper runs whatever
        // they queued; the grid must still hold only Top rated's 60 films.
        ShadowLooper.idleMainLooper()
        assertEquals((0 until 60).map { "Rated $it" }, b.grid.cardNames())
    }

    @Test
    fun aNewerSearchReplacesOneUnderWayWithNoErrorAndKeepsItsSpinner() {
        answer = {
            when (val term = it.requestUrl!!.queryParameter("SearchTerm")) {
                null -> json("{}")
                else -> films(0, 1, 1, term).setHeadersDelay(2, TimeUnit.SECONDS)
            }
        }
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val b = ActivitySearchBinding.bind(search.content)
        b.query.setText("lan")
        waitUntil { seen.any { param(it, "SearchTerm") == "lan" } }
        // "lantern" is typed while "lan" is still waiting for its delayed answer.
        b.query.setText("lantern")
        waitUntil { seen.any { param(it, "SearchTerm") == "lantern" } }
        ShadowLooper.idleMainLooper()
        // Once the first call is replaced, the spinner stays and no message appears, so the
        // dropped call is not reported as an error.
        assertTrue(b.progress.isShown && !b.messageGroup.isShown)
        waitUntil { b.grid.adapter!!.itemCount > 0 }
        // Only the newer term's result is shown.
        assertEquals(listOf("lantern 0"), b.grid.cardNames())
        assertTrue(!b.progress.isShown && !b.messageGroup.isShown)
    }

    @Test
    fun aToggleThatFailsLeavesTheButtonAsItWas() {
        // The film and the empty saved lists load, while every other call, the watchlist save
        // included, fails with 500.
        answer = {
            when {
                it.path!!.startsWith("/Users/u1/Items/f1") -> json("""{"Id":"f1","Name":"Film 1","Type":"Movie"}""")
                it.path!!.startsWith("/rest/v1/watchlist") && it.method == "GET" -> json("[]")
                it.path!!.startsWith("/rest/v1/favorites") && it.method == "GET" -> json("[]")
                else -> MockResponse().setResponseCode(500)
            }
        }
        val details = Robolectric.buildActivity(DetailsActivity::class.java, DetailsActivity.intent(app, "f1")).setup().get()
        val b = ActivityDetailsBinding.bind(details.content)
        // The click waits until the favorites read has gone out and the button is enabled.
        waitUntil { seen.any { it.startsWith("GET /rest/v1/favorites") } && b.listButton.isEnabled }
        b.listButton.performClick()
        // The failed save puts a note in playHint, and the button keeps the label it had before.
        waitUntil { seen.any { it.startsWith("POST /rest/v1/watchlist") } && b.playHint.text.isNotEmpty() }
        assertEquals("My List", b.listButton.text.toString())

        // Still not saved: the next press saves again rather than removing.
        waitUntil { b.listButton.isEnabled }
        // Cleared so that the first entry recorded after the press is that press's own request.
        seen.clear()
        b.listButton.performClick()
        waitUntil { seen.isNotEmpty() }
        assertTrue(seen.toString(), seen.first().startsWith("POST /rest/v1/watchlist"))
    }
}
