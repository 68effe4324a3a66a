/*
 * Tests how FriendsApi maps the error replies of the supabase mock, with a cloud session saved
 * first so that each call can be sent. The queued replies are served in the order of the calls
 * below, and each call's exception is collected. The test expects the first three to end in
 * FriendsNotInstalled, a missing table to stay a Rejected with the server's message, and an
 * expired token to become Unauthorized.
 */
package vip.dnamedia.tv.ext

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.MockServer
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.CloudSession

@RunWith(RobolectricTestRunner::class)
class FriendsApiTest {
    companion object {
        @get:ClassRule @JvmStatic val mock = MockServer("supabase")
        private val server get() = mock.server
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun aMissingFunctionIsNotInstalledAndOtherErrorsStayTheirOwn() = runBlocking {
        val app = DnaApp.from(RuntimeEnvironment.getApplication())
        // The expiry is in epoch seconds, an hour from now.
        app.session.saveCloud(CloudSession("tok", "r", System.currentTimeMillis() / 1000 + 3600, "u1", "a@b.test"))
        val friends = FriendsApi(app)
        // The first two replies report a missing function, one with 404 and one with 400.
        reply(404, """{"code":"PGRST202","message":"Could not find the function public.dna_block(target) in the schema cache"}""")
        reply(400, """{"code":"42883","message":"function public.dna_unblock(target => uuid) does not exist"}""")
        reply(200, "[]")
        // This reply names a missing table, not a function.
        reply(400, """{"code":"42P01","message":"relation \"blocks\" does not exist"}""")
        reply(401, """{"code":"PGRST303","message":"JWT expired"}""")
        // Each call is wrapped on its own so one failure does not stop the rest, and the
        // exceptions are kept in call order.
        val errors = listOf<suspend () -> Unit>(
            { friends.block("u2") }, { friends.unblock("u2") }, { friends.overview() }, { friends.remove("u2") },
            { friends.request("u2") },
        ).map { runCatching { it() }.exceptionOrNull() }
        assertTrue(errors.take(3).all { it is FriendsNotInstalled })
        // The Rejected message is the server's own message text.
        assertEquals("relation \"blocks\" does not exist", (errors[3] as AppError.Rejected).message)
        assertTrue(errors[4] is AppError.Unauthorized)
    }
}
