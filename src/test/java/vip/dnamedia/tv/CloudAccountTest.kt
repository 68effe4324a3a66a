/*
 * Tests cloud sign-in and token refresh under Robolectric, against a MockWebServer that stands in
 * for the supabase address. Each test queues replies in the order the app's requests will use
 * them, then reads the recorded requests back with takeRequest to check their paths and bodies.
 */
package vip.dnamedia.tv

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.CloudSession

@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    companion object {
        /**
         * One server serves the whole class, so its reply queue and recorded requests are shared
         * between the tests.
         */
        @get:ClassRule @JvmStatic val mock = MockServer("supabase")
        private val server get() = mock.server
    }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    /**
     * MockWebServer answers requests in the order their replies were queued.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun signInTellsAWrongPasswordAnUnconfirmedEmailAndOtherRefusalsApart() = runBlocking {
        reply(400, """{"error":"invalid_grant","error_description":"Invalid login credentials"}""")
        reply(400, """{"msg":"Email not confirmed"}""")
        reply(422, """{"msg":"Signups not allowed for this instance"}""")
        // The three sign-ins use the three queued replies in turn. The email is passed with spaces
        // around it.
        val errors = List(3) { runCatching { app.supabase.signIn(" ava@dnamedia.test ", "pw") }.exceptionOrNull() }
        assertTrue(errors[0] is AppError.InvalidCredentials)
        assertEquals("Email not confirmed", (errors[1] as AppError.Forbidden).message)
        assertEquals("Signups not allowed for this instance", (errors[2] as AppError.Rejected).message)
        // The earliest recorded request shows that the email was sent trimmed.
        assertEquals("""{"email":"ava@dnamedia.test","password":"pw"}""", server.takeRequest().body.readUtf8())
    }

    @Test
    fun ensureAccountRefreshesAnExpiredTokenAndEndsARefusedOne() = runBlocking {
        // With no cloud session saved, there is no account.
        assertFalse(app.ensureAccount())
        val now = System.currentTimeMillis() / 1000
        // The session expired ten seconds ago, so ensureAccount must refresh it first.
        val expired = CloudSession("old", "r1", now - 10, "u1", "ava@dnamedia.test")
        app.session.saveCloud(expired)
        reply(200, """{"access_token":"new","refresh_token":"r2","expires_in":3600,"user":{"id":"u1","email":"ava@dnamedia.test"}}""")
        assertTrue(app.ensureAccount())
        val refresh = server.takeRequest()
        assertEquals("/auth/v1/token?grant_type=refresh_token", refresh.path)
        assertEquals("""{"refresh_token":"r1"}""", refresh.body.readUtf8())
        assertEquals("new", app.session.cloud()!!.accessToken)
        // The new expiry is at least now plus expires_in. For example, with now at 1000 it is at
        // least 4600.
        assertTrue(app.session.cloud()!!.expiresAt >= now + 3600)

        // A fresh token is used as it is; a refresh the cloud refuses ends the cloud session.
        val before = server.requestCount
        assertTrue(app.ensureAccount())
        // An unchanged request count shows that no refresh went out for the fresh token.
        assertEquals(before, server.requestCount)
        app.session.saveCloud(expired)
        reply(400, """{"error":"invalid_grant","error_description":"Invalid Refresh Token"}""")
        assertFalse(app.ensureAccount())
        assertEquals("""{"refresh_token":"r1"}""", server.takeRequest().body.readUtf8())
        // A refused refresh clears the saved cloud session, so hasAccount turns false.
        assertNull(app.session.cloud())
        assertFalse(app.hasAccount)
    }
}
