/*
 * Drives PlayerActivity against a mock Emby server that answers the item and PlaybackInfo requests
 * normally and sends a non-video body for every other path. The dispatcher logs each request path,
 * without its query, into a shared list that the test reads from another thread. The test checks
 * two things from that log: the order in which the player tries direct play and then transcoding,
 * and the error text shown when both fail. It then checks that Retry goes straight to the
 * transcoded stream.
 */
package vip.dnamedia.tv.player

import android.view.View
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.MockServer
import vip.dnamedia.tv.core.Session
import vip.dnamedia.tv.waitUntil

/** A server whose streams are no video: direct play fails, then the transcode. */
@RunWith(RobolectricTestRunner::class)
class PlayerErrorTest {
    companion object {
        @get:ClassRule @JvmStatic val mock = MockServer("emby")
        private val server get() = mock.server
        /**
         * The list is synchronized because the dispatcher appends from the server's threads while
         * the test reads it on its own thread.
         */
        private val asked = Collections.synchronizedList(ArrayList<String>())

        @BeforeClass @JvmStatic
        fun up() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    // The query is cut off so that paths compare equal whatever parameters the
                    // player adds, such as tokens or stream indexes.
                    asked += path.substringBefore('?')
                    return when {
                        path.startsWith("/Users/u1/Items/m1") -> MockResponse().setBody("""{"Id":"m1","Name":"Film","Type":"Movie"}""")
                        // The single media source offers both direct play and transcoding, so the
                        // player has a second method to fall back on after the first fails.
                        path.startsWith("/Items/m1/PlaybackInfo") -> MockResponse().setBody("""{"PlaySessionId":"ps","MediaSources":
                            [{"Id":"s1","Container":"mp4","SupportsDirectPlay":true,"SupportsTranscoding":true}]}""")
                        else -> MockResponse().setBody("not a video")
                    }
                }
            }
        }
    }

    @Test
    fun aDirectPlayErrorRetriesOnceThroughTranscodingThenOffersRetry() {
        val app = DnaApp.from(RuntimeEnvironment.getApplication())
        app.session.save(Session("tok", "u1", "Ava", null))
        val a = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(app, "m1", 0L)).setup().get()
        // Each step once, however often the player reads a stream.
        fun steps(from: Int) = asked.drop(from).filterIndexed { i, p -> i == 0 || asked[from + i - 1] != p }
        val item = "/Users/u1/Items/m1"
        val info = "/Items/m1/PlaybackInfo"
        waitUntil { a.b.errorPanel.visibility == View.VISIBLE }
        assertEquals("This video’s format can’t be played on this device.", a.b.errorText.text.toString())
        // Expected order: the item, then PlaybackInfo, then the direct mp4 stream, which fails.
        // Then PlaybackInfo is asked again, and the HLS master playlist fails as well.
        assertEquals(listOf(item, info, "/Videos/m1/stream.mp4", info, "/Videos/m1/master.m3u8"), steps(0))

        // The log size before the click marks where the retry's requests begin.
        val before = asked.size
        a.b.btnRetry.performClick()
        // At least three new requests are needed before the check below can see item, info and
        // master; waiting for the panel alone could pass before the retry has started.
        waitUntil { asked.size > before + 2 && a.b.errorPanel.visibility == View.VISIBLE }
        // Retry skips direct play and asks only for the transcoded master playlist.
        assertEquals(listOf(item, info, "/Videos/m1/master.m3u8"), steps(before))
    }
}
