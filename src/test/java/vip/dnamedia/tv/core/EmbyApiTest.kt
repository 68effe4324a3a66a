/*
 * Tests EmbyApi's request building and response reading against a MockWebServer, with a token
 * supplier fixed at "tok". One case checks how a 401 is mapped by the call it answers, one checks
 * the query parameters of an item page and the fields derived from a returned episode, and one
 * checks that a lookup by ids keeps the order asked for.
 */
package vip.dnamedia.tv.core

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmbyApiTest {
    private val server = MockWebServer().apply { start() }
    private val api = EmbyApi(
        server.url("/").toString(), ClientIdentity("DNA Media TV", "1.0.11", "TV", "dev"), OkHttpClient(),
    ) { "tok" }

    @After
    fun down() = server.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun a401AtSignInIsAWrongPasswordAndElsewhereAnEndedSession() = runBlocking {
        // Two 401s are queued: the first answers the sign-in, the second the views call.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        assertTrue(runCatching { api.authenticate("ava@dnamedia.test", "nope") }.exceptionOrNull() is AppError.InvalidCredentials)
        assertTrue(runCatching { api.views("u1") }.exceptionOrNull() is AppError.Unauthorized)

        val login = server.takeRequest()
        assertEquals("/Users/AuthenticateByName", login.path)
        assertEquals("""{"Username":"ava@dnamedia.test","Pw":"nope"}""", login.body.readUtf8())
        // The sign-in header carries no token, while the later call's header ends with the
        // supplier's Token="tok".
        assertFalse(login.getHeader("X-Emby-Authorization")!!.contains("Token="))
        assertTrue(server.takeRequest().getHeader("X-Emby-Authorization")!!.endsWith("Token=\"tok\""))
    }

    @Test
    fun anItemsQuerySendsItsParametersAndReadsThePage() = runBlocking {
        server.enqueue(json("""{"Items":[{"Id":"7","Name":"Pilot","Type":"Episode","ParentIndexNumber":1,"IndexNumber":3,
            "UserData":{"PlaybackPositionTicks":600000000,"PlayedPercentage":12.6}}],"TotalRecordCount":61}"""))
        val page = api.items("u1", ItemQuery(parentId = "lib", types = "Series", startIndex = 60, genres = "Drama"))

        val url = server.takeRequest().requestUrl!!
        assertEquals("/Users/u1/Items", url.encodedPath)
        // Limit comes back as 60 though ItemQuery was given no limit, and Recursive=true is sent
        // as well.
        assertEquals(listOf("60", "60", "lib", "Series", "Drama", "true"),
            listOf("StartIndex", "Limit", "ParentId", "IncludeItemTypes", "Genres", "Recursive").map { url.queryParameter(it) })
        assertEquals(61, page.totalRecordCount)
        val item = page.items.single()
        // Worked: 600,000,000 ticks at 10,000 ticks per millisecond give 60,000 ms, 12.6 percent
        // rounds to 13, and season 1 episode 3 reads "S1 E3".
        assertEquals(listOf<Any?>("S1 E3", 60_000L, 13), listOf(item.episodeCode, item.resumePositionMs, item.progressPercent))
    }

    @Test
    fun itemsByIdsAsksForTheIdsAndKeepsTheirOrder() = runBlocking {
        server.enqueue(json("""{"Items":[{"Id":"a","Name":"A"},{"Id":"b","Name":"B"}]}"""))
        // The server answers a then b, yet the result is b then a: items are put back in the order
        // of the ids asked for, which are sent joined by commas.
        val items = api.itemsByIds("u1", listOf("b", "a"))
        assertEquals("b,a", server.takeRequest().requestUrl!!.queryParameter("Ids"))
        assertEquals(listOf("b", "a"), items.map { it.id })
    }
}
