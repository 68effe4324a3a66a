/*
 * Exercises watch-together rooms in PlayerActivity, from the host's side and from a viewer's side.
 * Host builds a second, independent client signed in as another member, creates and publishes a
 * room on film 2008, and has this app's cloud join it. Host.set then writes raw columns on the
 * room row to act out the host's transitions. cloudShows polls the shared cloud at most twice a
 * second until a condition holds, while the activity polls the same row and reacts to it.
 */
package vip.dnamedia.tv.player

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vip.dnamedia.tv.BuildConfig
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.RoomSync
import vip.dnamedia.tv.core.SupabaseApi
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.waitUntil

/** Watching together: Ava hosts a room on the film 2008, Ben views it. */
@RunWith(RobolectricTestRunner::class)
class PlayerRoomTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    /**
     * A getter, so each access looks up the application of the test that is running now.
     */
    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    /**
     * Sends a full press, key down and then key up, the way a remote does.
     */
    private fun key(a: PlayerActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Every room in these tests is opened on film "2008", whatever item the room itself records.
     */
    private fun open(room: WatchRoom) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.room(app, "2008", room.id)).setup().get()

    /**
     * Reads the room fresh from the cloud on each call; the `!!` fails the test if the room no
     * longer exists.
     */
    private fun read(room: WatchRoom) = runBlocking { app.cloud.room(room.id)!! }

    /** Waits until the cloud shows [cond], asking it twice a second so that the app's clock keeps pace. */
    private fun cloudShows(cond: suspend () -> Boolean) {
        // `asked` is when the cloud was last queried; 0 makes the first check run at once.
        var asked = 0L
        waitUntil(20_000) {
            // Returns false without any network call until 500 ms have passed since the last
            // query. This spaces the queries out while waitUntil keeps the main looper running.
            System.currentTimeMillis() - asked > 500 && runBlocking { asked = System.currentTimeMillis(); cond() }
        }
    }

    /** Ava on her own device opens a paused room on the film, and Ben (this app) joins it. */
    private class Host(app: DnaApp) {
        /**
         * Signs in as Ava through this app's supabase client to get her session; this app keeps
         * its own signed-in member, Ben in the tests that use Host.
         */
        val session = runBlocking { app.supabase.signIn(StandIns.AVA, StandIns.AVA_PASSWORD) }
        /**
         * A separate SupabaseApi carries Ava's access token, so writes through it count as hers
         * and not as this app's member's. Its URL comes from the `dna.supabase.url` system
         * property.
         */
        val api = SupabaseApi(System.getProperty("dna.supabase.url"), BuildConfig.SUPABASE_KEY, OkHttpClient()) { session.accessToken }
        val cloud = DnaCloud(api) { session.userId }
        /**
         * The film is fetched through this app's Emby API under the current member's id. The room
         * is created on it and published paused at 0 s, and then this app's cloud joins the room.
         * The `!!` fails if publishState returns null.
         */
        val room = runBlocking {
            val film = app.api.item(app.session.current()!!.userId, "2008")
            cloud.publishState(cloud.createRoom(film, null, null), 0.0, false)!!.also { app.cloud.joinRoom(it) }
        }

        /**
         * Writes the given columns straight to this room's watch_rooms row. Booleans and numbers
         * keep their JSON type, and everything else is cast to String?, so null clears a column. A
         * value of any other type would fail the cast.
         */
        fun set(vararg values: Pair<String, Any?>) = runBlocking {
            api.update("watch_rooms", buildJsonObject {
                values.forEach { (k, v) ->
                    when (v) {
                        is Boolean -> put(k, v)
                        is Number -> put(k, v)
                        else -> put(k, v as String?)
                    }
                }
            }, "id" to "eq.${room.id}")
        }
    }

    @Test
    fun theHostsPlayPauseAndSeekBecomeTheRoomsState() {
        StandIns.signIn()
        val room = runBlocking { app.cloud.createRoom(null, null, null) }
        val a = open(room)
        // reportedStart is awaited before any assertion, so the Together button and the room
        // status are checked only after playback has begun.
        waitUntil { a.reportedStart }
        assertEquals(View.VISIBLE, a.b.btnTogether.visibility)
        // Opening the room as its host is expected to start it playing in the cloud.
        cloudShows { read(room).isPlaying }
        waitUntil { a.b.roomStatus.text.isNotEmpty() }
        assertEquals("You control playback for the room.", a.b.roomStatus.text.toString())

        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // The position is read right after pausing, so the cloud should hold this value converted
        // to seconds; for example, 1234 ms is 1.234 s, with 1 ms of tolerance.
        val pausedAt = a.player!!.currentPosition
        cloudShows { !read(room).isPlaying }
        assertEquals(pausedAt / 1000.0, read(room).positionSeconds, 0.001)

        // Rewind is expected to land at 0 and to leave the room paused.
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND)
        cloudShows { read(room).positionSeconds == 0.0 }
        assertFalse(read(room).isPlaying)
    }

    @Test
    fun aViewerFollowsTheRoomAndCannotControlIt() {
        StandIns.signIn("ben@dnamedia.test", "ben-password")
        val host = Host(app)
        val a = open(host.room)
        waitUntil { a.player != null }
        val exo = a.player!!
        fun status() = a.b.roomStatus.text.toString()
        waitUntil { status() == "The host paused" }
        // The viewer's play/pause key is refused with a toast, and the player stays paused.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("Only the host controls playback.", ShadowToast.getTextOfLatestToast())
        assertFalse(exo.playWhenReady)

        // The host seeks: the room holds while everyone prepares at 1 s, and Ben reports his player.
        host.set("prep_phase" to "preparing", "prep_generation" to 1, "prep_target_seconds" to 1.0,
            "transition_kind" to "seek", "transition_version" to 1, "transition_position_seconds" to 1.0)
        // The host's client must see a participant whose load and acknowledgement are both
        // "ready", which means Ben's player reported back.
        cloudShows { host.cloud.participants(host.room.id).any { it.loadState == "ready" && it.ackState == "ready" } }
        // While preparing, Ben's player sits at exactly 1 s and stays paused.
        assertEquals(listOf(1_000L, false), listOf(exo.currentPosition, exo.playWhenReady))
        waitUntil { status() == "Waiting for everyone…" }

        // Everyone is ready: the room starts together from 0 in 6 s. The host's clock runs a minute
        // ahead, so the room's position stays at its last value.
        val startAt = System.currentTimeMillis() + 6_000
        // last_sync_at is set one minute ahead, so the room's position is treated as its last
        // written value and is not extrapolated from the time that has passed.
        host.set("prep_phase" to "started", "transition_kind" to null, "transition_version" to null,
            "start_at_ms" to startAt, "is_playing" to true, "position_seconds" to 0.0, "last_sync_at" to inAMinute())
        // The player seeks to 0 at once but stays paused until start_at_ms; playing is observed
        // only once the wall clock has reached startAt.
        waitUntil { exo.currentPosition == 0L }
        assertFalse(exo.playWhenReady)
        waitUntil { exo.playWhenReady }
        assertTrue(System.currentTimeMillis() >= startAt)

        // Ben's film has ended; the room is 1.5 s further on: he plays faster to catch up.
        waitUntil { exo.playbackState == Player.STATE_ENDED }
        // After Ben's copy ends, the room is put 1.5 s past his player's position; for example,
        // 2000 ms becomes 3.5 s. The player must then switch to RoomSync.CATCH_UP_SPEED and show
        // "Catching up…".
        host.set("position_seconds" to (exo.currentPosition + 1_500) / 1000.0, "last_sync_at" to inAMinute())
        waitUntil { exo.playbackParameters.speed == RoomSync.CATCH_UP_SPEED }
        assertEquals("Catching up…", status())
    }

    /**
     * An ISO-8601 instant 60 seconds from now, the form in which last_sync_at is written.
     */
    private fun inAMinute() = Instant.now().plusSeconds(60).toString()

    @Test
    fun aViewerSeesTheChatInTheTickerAndSendsQuickMessages() {
        StandIns.signIn("ben@dnamedia.test", "ben-password")
        val host = Host(app)
        // Sent before the activity opens, so it belongs to the history that the first poll takes
        // as already read.
        runBlocking { host.cloud.sendMessage(host.room.id, "Said before") }
        val a = open(host.room)
        // The first poll takes what was said so far as read; only later lines reach the ticker.
        val seen = PlayerActivity::class.java.getDeclaredField("seen").apply { isAccessible = true }
        waitUntil { seen.get(a) != null }
        runBlocking { host.cloud.sendMessage(host.room.id, "Popcorn\nready") }
        waitUntil { a.b.ticker.visibility == View.VISIBLE }
        // The message's line break is shown as a space, and lines are joined by "  ·  ", so only
        // the end of the ticker text is checked.
        assertTrue(a.b.ticker.text.endsWith("  ·  Popcorn ready"))

        // The Together button opens a list of quick messages, and row 2 is "Be right back".
        a.b.btnTogether.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Be right back", d.listView.getItemAtPosition(2))
        d.listView.performItemClick(d.listView, 2, 2)
        // Three messages are expected: the one sent before opening, "Popcorn\nready", and the
        // quick message.
        cloudShows { host.cloud.messages(host.room.id).size == 3 }
        val sent = runBlocking { host.cloud.messages(host.room.id) }.last()
        assertEquals(listOf("Be right back", "chat"), listOf(sent.body, sent.kind))
    }
}
