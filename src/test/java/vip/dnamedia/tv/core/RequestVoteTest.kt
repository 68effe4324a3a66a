/*
 * Tests DnaCloud.voteRequest on five queued replies, one per call in order. A JSON false or a
 * quoted "true" is taken as the answer, while an empty body, an object or the quoted "yes" leave
 * the vote that was asked.
 */
package vip.dnamedia.tv.core

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestVoteTest {
    private val server = MockWebServer().apply { start() }
    private val cloud = DnaCloud(SupabaseApi(server.url("/").toString(), "key", OkHttpClient()) { "tok" }) { "me" }

    @After
    fun down() = server.shutdown()

    @Test
    fun voteRequestTakesTheServersAnswerElseTheVoteAsked() = runBlocking {
        for (body in listOf("false", "\"true\"", "", "{\"voted\":false}", "\"yes\"")) server.enqueue(MockResponse().setBody(body))
        val votes = listOf(true, false, true, true, false)
        // Worked: false overrides a true vote, "true" overrides a false one, and the last three
        // answers match the votes asked.
        assertEquals(listOf(false, true, true, true, false), votes.map { cloud.voteRequest("r1", it) })
        val first = server.takeRequest()
        assertEquals("/rest/v1/rpc/vote_media_request", first.path)
        // The function's parameters are sent with leading underscores.
        assertEquals("""{"_request_id":"r1","_vote":true}""", first.body.readUtf8())
    }
}
