/*
 * Tests DnaCloud against a MockWebServer that serves queued replies in order, so each case queues
 * one reply per request it expects and reads the recorded requests back with takeRequest in that
 * same order. The client's token supplier returns "tok" and its user supplier returns "me", which
 * is why the room rows and insert bodies name "me" as host. The cases cover the three ways room
 * creation ends with a code, the version-keyed state publish, and timestamp parsing.
 */
package vip.dnamedia.tv.core

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DnaCloudTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing lambda gives the current user id; the insert body asserted below takes its
     * host_id from it.
     */
    private val cloud = DnaCloud(SupabaseApi(server.url("/").toString(), "key", OkHttpClient()) { "tok" }) { "me" }

    @After
    fun down() = server.shutdown()

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * A one-row array as a returning write answers; a null access renders as JSON null, and
     * state_version is fixed at 4 so the publish test can check that 4 becomes 5.
     */
    private fun room(code: String, access: String? = null) =
        """[{"id":"r1","host_id":"me","code":"$code","status":"lobby","access":${access?.let { "\"$it\"" }},"state_version":4}]"""

    @Test
    fun createRoomTakesTheServersCodeElseMakesOneElsePatchesOneIn() = runBlocking {
        // The server's code; the private room becomes joinable by link.
        reply(room("SRV234")); reply(room("SRV234", "link")); reply("[]")
        // One creation makes three requests: the insert, the access patch and the participant
        // upsert, which is the order the takeRequest calls below read them in.
        val a = cloud.createRoom(null, null, null)
        assertEquals(listOf("SRV234", "link"), listOf(a.code, a.accessMode))
        assertEquals("""{"host_id":"me","control_mode":"host"}""", server.takeRequest().body.readUtf8())
        assertEquals("""{"access":"link"}""", server.takeRequest().body.readUtf8())
        // The participant row is upserted with on_conflict naming both columns, the comma
        // percent-encoded as %2C.
        assertEquals("/rest/v1/watch_room_participants?on_conflict=room_id%2Cuser_id", server.takeRequest().path)

        // The first insert refused: the second carries a code made here.
        reply("""{"message":"null value in column code"}""", 400)
        // Only three replies here: the refused insert, the retry and the upsert; a public room's
        // row already carries its access, so no patch request follows.
        reply(room("OWN234", "public")); reply("[]")
        assertEquals("OWN234", cloud.createRoom(null, null, null, RoomVisibility.PUBLIC).code)
        server.takeRequest()
        // The code made here is six characters drawn from A–H, J–N, P–Z and 2–9.
        assertTrue(Regex(""""code":"[A-HJ-NP-Z2-9]{6}"""").containsMatchIn(server.takeRequest().body.readUtf8()))
        // roomCreationPath records the route that produced the code; after a refused insert it
        // starts with "ours".
        assertTrue(cloud.roomCreationPath.startsWith("ours"))
        server.takeRequest()

        // A row back without a code gets one patched in.
        reply(room("")); reply(room("PAT234", "link")); reply("[]")
        assertEquals("PAT234", cloud.createRoom(null, null, null).code)
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().startsWith("""{"code":"""))
        assertTrue(cloud.roomCreationPath.endsWith("+code-patched"))
    }

    @Test
    fun publishStateIsKeyedOnTheVersionAndAnswersNullOnAConflict() = runBlocking {
        reply(room("R"))
        // The row is read first so that publishState has the version it saw (4) to key its update
        // on.
        val seen = cloud.room("r1")!!
        server.takeRequest()
        reply("[]")
        // An empty array means the conditional patch matched no row, so the version had already
        // moved; publishState answers null for that.
        assertNull(cloud.publishState(seen, 12.5, isPlaying = true))
        val patch = server.takeRequest()
        // The patch is filtered on state_version=eq.4 and writes 5, so a writer who already raised
        // the version makes this update match nothing.
        assertEquals("eq.4", patch.requestUrl!!.queryParameter("state_version"))
        val body = patch.body.readUtf8()
        assertTrue(body.contains(""""state_version":5""") && body.contains(""""status":"playing""""))
    }

    @Test
    fun parseTimestampReadsZonesAndFractionsAndRejectsOtherText() {
        val base = DnaCloud.parseTimestamp("2026-01-02T10:00:00Z")!!
        // Worked: +05:30 is 19,800,000 ms ahead of UTC, so the same wall time is that much
        // earlier, and ".5" adds 500 ms.
        assertEquals(base + 500 - 19_800_000, DnaCloud.parseTimestamp("2026-01-02 10:00:00.5+05:30"))
        // The fraction is cut to milliseconds (.123999 gives 123), and an offset without a colon,
        // -0100, adds 3,600,000 ms.
        assertEquals(base + 123 + 3_600_000, DnaCloud.parseTimestamp("2026-01-02T10:00:00.123999-0100"))
        // Text with no zone reads as UTC, the same instant as the Z base.
        assertEquals(base, DnaCloud.parseTimestamp("2026-01-02T10:00:00"))
        assertNull(DnaCloud.parseTimestamp("yesterday"))
    }
}
