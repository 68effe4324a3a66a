/*
 * Tests HomeComposer.compose and orderServices. compose runs against a MockWebServer whose
 * dispatcher answers by path, Ids and SortBy, so each request gets the same answer whatever order
 * the requests arrive in. The compose case checks which rows appear, their order, and that two
 * Emby items sharing a Tmdb id count as one title; orderServices is checked without a server for
 * hiding, pinning and sorting.
 */
package vip.dnamedia.tv.core

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeComposerTest {
    /**
     * tmdb defaults to the id, so an item given another item's tmdb is a copy of that title.
     */
    private fun movie(id: String, name: String, tmdb: String = id, genre: String = "Drama") =
        """{"Id":"$id","Name":"$name","Type":"Movie","Genres":["$genre"],"ProviderIds":{"Tmdb":"$tmdb"}}"""

    private fun page(vararg items: String) = MockResponse().setBody("""{"Items":[${items.joinToString(",")}]}""")

    @Test
    fun composeBuildsTheEnabledRowsInOrderWithOneCopyPerTitle() = runBlocking {
        val alpha = movie("m1", "Alpha", genre = "Action")
        // A second item with alpha's Tmdb id but its own Emby id, so the rows must show only one
        // of the two.
        val alphaCopy = movie("m1b", "Alpha (4K)", tmdb = "m1", genre = "Action")
        val beta = movie("m2", "Beta")
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                return when {
                    url.encodedPath.endsWith("/Items/Resume") -> page(alpha)
                    url.encodedPath == "/Shows/NextUp" -> page("""{"Id":"e1","Name":"Pilot","Type":"Episode","SeriesName":"Tide"}""")
                    url.encodedPath == "/Genres" -> page("""{"Id":"g1","Name":"Drama"}""", """{"Id":"g2","Name":"Action"}""")
                    // Any request carrying Ids is the staff-picks lookup, which lists only m2
                    // here.
                    url.queryParameter("Ids") != null -> page(beta)
                    else -> when (url.queryParameter("SortBy")) {
                        "PlayCount,CommunityRating" -> page(alphaCopy, alpha, beta)
                        "DateCreated" -> page(beta)
                        "CommunityRating,PlayCount" ->
                            if (url.queryParameter("IncludeItemTypes") == "Movie") page(alpha, alphaCopy, beta)
                            else page("""{"Id":"s1","Name":"Tide","Type":"Series"}""")
                        else -> page()
                    }
                }
            }
        }
        server.start()
        val api = EmbyApi(server.url("/").toString(), ClientIdentity("c", "1", "d", "x"), OkHttpClient()) { "t" }
        val views = listOf(EmbyItem("lib1", "Films", collectionType = "movies"))
        // Six rows are enabled; the expected result also holds genres, popular-movies and
        // popular-tv, which are not in this list, and lacks new-releases.
        val config = HomepageConfig.DEFAULT.copy(
            rows = listOf("continue", "trending", "services", "recently-added", "new-releases", "staff-picks"),
            staffPicks = listOf("m2"),
        )
        // A BoxSet with three items, passed to compose as the only service.
        val service = Service("b1", "Award Winners", 3, null, EmbyItem("b1", "Award Winners", type = "BoxSet"))
        val rows = HomeComposer.compose(api, "u", views, config, listOf(service), ServicesConfig.DEFAULT)
        server.shutdown()

        assertEquals(
            listOf("continue", "trending", "services", "genres", "popular-movies", "popular-tv", "recently-added", "staff-picks"),
            rows.map { it.key },
        )
        // The continue row lists the resume items and then the next-up episode.
        assertEquals(listOf("m1", "e1"), rows[0].items.map { it.id })
        // The PlayCount,CommunityRating page lists alphaCopy, alpha, beta: the first copy of a
        // title wins, so m1b stays and m1 is dropped.
        assertEquals(listOf("m1b", "m2"), rows[1].items.map { it.id })
        // The genres come back as Action then Drama, the reverse of the order the server listed
        // them in.
        assertEquals(listOf("Action", "Drama"), rows[3].genres)
        // The Movie page lists alpha before alphaCopy, so here m1 is the copy that stays.
        assertEquals(listOf("m1", "m2"), rows[4].items.map { it.id })
        // The popular-movies row browses the library whose collectionType is movies.
        assertEquals("lib1", rows[4].browseParentId)
    }

    @Test
    fun orderServicesHidesThenSortsByPinCountAndName() {
        fun s(id: String, name: String, count: Int) = Service(id, name, count, null, EmbyItem(id, name))
        val all = listOf(
            s("1", "Zeta", 5), s("2", "Empty", 0), s("3", "Secret", 9), s("4", "Apple TV+", 1),
            s("5", "By Streamer: Best of Anime", 2), s("6", "Alpha", 5), s("7", "Big", 8),
        )
        // Worked: Secret is hidden and Empty has no items, so both go; 5 and 4 lead ahead of
        // higher counts, then the rest sort by count descending and by name on a tie: Big (8),
        // Alpha (5), Zeta (5).
        val config = ServicesConfig("collections", 12, pinned = listOf("crunchyroll", "apple-tv-plus"), hidden = listOf("Secret"))
        assertEquals(listOf("5", "4", "7", "6", "1"), HomeComposer.orderServices(all, config).map { it.id })
    }
}
