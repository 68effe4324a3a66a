/*
 * Tests CatalogSearch against the Emby library from StandIns plus one MockWebServer answering for
 * both TVmaze and iTunes. The rule chain starts StandIns first and the mock second, so the mock's
 * properties replace the tvmaze and itunes addresses StandIns set; on teardown the mock clears its
 * two before StandIns clears all four. The dispatcher tells the services apart by path and has
 * hits only for queries containing "lantern".
 */
package vip.dnamedia.tv.ext

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.MockServer
import vip.dnamedia.tv.StandIns

/** The library from the Emby stand-in; TVmaze and iTunes answer here, "lantern" only. */
@RunWith(RobolectricTestRunner::class)
class CatalogSearchTest {
    companion object {
        private val catalogues = MockServer("tvmaze", "itunes")
        /**
         * A getter, so the server is always read from the rule that owns it.
         */
        private val server get() = catalogues.server
        /** The stand-ins first, so that TVmaze's and iTunes' addresses then point here. */
        @get:ClassRule @JvmStatic val servers: RuleChain = RuleChain.outerRule(StandIns()).around(catalogues)

        @BeforeClass @JvmStatic
        fun up() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The raw path must contain "=lantern", so a query sent with spaces around it
                    // would find nothing.
                    val hit = request.path!!.contains("=lantern")
                    return MockResponse().setBody(when {
                        // Paths under /search/shows get TVmaze answers; every other path gets
                        // iTunes answers.
                        request.path!!.startsWith("/search/shows") -> if (!hit) "[]" else
                            """[{"show":{"id":7,"name":"Lantern Coast","premiered":"2020-01-01","network":{"name":"N1"}}}]"""
                        // A miss gets an empty result set in the iTunes format.
                        !hit -> """{"results":[]}"""
                        else -> """{"results":[{"trackId":1,"trackName":"The Lantern Keeper","releaseDate":"2001-01-01"},
                            {"trackId":2,"trackName":"Paper Lanterns","releaseDate":"2014-02-21"},
                            {"trackId":3,"trackName":"Paper Lanterns","releaseDate":"2014-02-21"},
                            {"trackId":4,"trackName":"Lantern Road","releaseDate":"2020-05-01"}]}"""
                    })
                }
            }
        }
    }

    /**
     * Fetched on each use, since Robolectric makes a new application for each test.
     */
    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())
    private fun search(q: String, kind: String? = null) =
        runBlocking { CatalogSearch(app).search(q, kind) }.map { "${it.source}:${it.title}" }

    @Test
    fun mergeListsTheLibraryFirstThenFilmsAndShowsInTurnWithoutTheLibrarysTitles() {
        // Signing in gives the search its Emby session, which the library part needs.
        StandIns.signIn()
        // iTunes' own Lantern Keeper (another year) takes the first film's turn, and is dropped.
        assertEquals(listOf("library:The Lantern Keeper", "tvmaze:Lantern Coast", "itunes:Paper Lanterns", "itunes:Lantern Road"),
            search(" lantern "))
        // The request count before the series search: that search asks the mock once, TVmaze only.
        val asked = server.requestCount
        assertEquals(listOf("tvmaze:Lantern Coast"), search("lantern", "series"))
        assertEquals(asked + 1, server.requestCount)
    }

    @Test
    fun nothingFoundIsAnErrorOnlyWhenOfflineAndAOneLetterQueryAsksNobody() {
        // Online, a query nothing matches is an empty list, not an error.
        assertEquals(emptyList<String>(), search("zzqx"))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the same empty search becomes an IOException.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertTrue(runCatching { search("zzqx") }.exceptionOrNull() is IOException)
        // A query of one letter after trimming sends no request at all, so the count stays the
        // same.
        val asked = server.requestCount
        assertEquals(emptyList<String>(), search(" z "))
        assertEquals(asked, server.requestCount)
    }
}
