/*
 * Exercises the watch-room screen as the app's signed-in user, with a second member, ben, acting
 * through his own cloud client. That way each change made on screen is confirmed from another
 * account, and each change ben makes is seen arriving on screen. Rooms come either from the SUNDAY
 * code, where ben hosts and the app joins as a guest, or from createRoom, where the app hosts.
 * open() waits for the people list, and later steps wait on texts because the screen updates
 * asynchronously.
 */
package vip.dnamedia.tv.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.player.PlayerActivity
import vip.dnamedia.tv.ui.SocialKit.texts
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())
    /**
     * The app's own cloud user id, used to find its row in the lists ben reads.
     */
    private val me get() = app.session.cloud()!!.userId
    /**
     * Lazy, so only tests that use ben create him.
     */
    private val ben by lazy { SocialKit.Member("ben@dnamedia.test", "ben-password") }

    @Before
    fun signIn() = StandIns.signIn()

    /** The room screen for [room], once its people are shown. */
    private fun open(room: WatchRoom) =
        Robolectric.buildActivity(RoomActivity::class.java, RoomActivity.intent(app, room.id)).setup().get()
            .also { a -> waitUntil { a.findViewById<LinearLayout>(R.id.people).childCount > 0 } }

    /** Ben's room SUNDAY, with Ava (the app) in it. */
    private fun sunday() = runBlocking { app.cloud.roomByCode("SUNDAY")!!.also { app.cloud.joinRoom(it) } }

    private fun RoomActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsPeopleAndTheirReadyStatesAndTogglesReady() {
        val room = sunday()
        val a = open(room)
        val people = a.findViewById<LinearLayout>(R.id.people)
        // The app's user has joined but is not yet ready, so the host is listed first and "You" is
        // still getting ready.
        assertEquals(listOf("•  Host  ·  Host", "•  You  ·  Getting ready"), texts(people))
        assertEquals("2 watching  ·  Public  ·  IN THE LOBBY", a.text(R.id.meta))
        val ready = a.findViewById<Button>(R.id.ready)
        assertEquals(a.getString(R.string.room_ready), ready.text)
        ready.performClick()
        // The label flips as soon as the button is pressed, while the people list only changes
        // after the update goes through, which is why that list is waited for.
        assertEquals(a.getString(R.string.room_not_ready), ready.text)
        waitUntil { texts(people).contains("•  You  ·  Ready") }
        // Read through ben's client, so the flag is stored in the room and not only drawn on
        // screen.
        assertTrue(runBlocking { ben.cloud.participants(room.id) }.first { it.userId == me }.isReady)
    }

    @Test
    fun chatsAndSendsQuickMessages() {
        val room = sunday()
        val a = open(room)
        val chat = a.findViewById<LinearLayout>(R.id.chat)
        assertTrue(texts(chat).contains("Host  ·  Popcorn ready? Starting in five."))
        a.findViewById<EditText>(R.id.chatInput).setText("  Hi all ")
        a.findViewById<Button>(R.id.send).performClick()
        // The spaces around the typed text are trimmed in the sent message.
        waitUntil { texts(chat).contains("You  ·  Hi all") }
        a.findViewById<Button>(R.id.quick1).performClick()
        waitUntil { texts(chat).contains("You  ·  Pause please") }
        // The quick button's message is stored with its own kind, and as the last message ben
        // reads it is the one just sent.
        assertEquals("pause_request", runBlocking { ben.cloud.messages(room.id) }.last().kind)
    }

    @Test
    fun theHostPicksATitleAndStarts() {
        // Created by the app's user, so the app is the host; with the null arguments the room
        // starts with nothing loaded.
        val room = runBlocking { app.cloud.createRoom(null, null, null) }
        val a = open(room)
        val primary = a.findViewById<Button>(R.id.primary)
        assertEquals(a.getString(R.string.room_nothing_loaded), a.text(R.id.upNext))
        // With no title picked, the start button stays disabled.
        assertFalse(primary.isEnabled)
        a.findViewById<Button>(R.id.pick).performClick()
        val search = a.waitForStart()
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // The room id travels in the pick_room extra, which puts search into pick mode for this
        // room.
        assertEquals(room.id, search.getStringExtra("pick_room"))
        // Picked in search, a film goes into the room playing from its start, and the room opens again.
        val s = Robolectric.buildActivity(SearchActivity::class.java, search).setup().get()
        val results = s.findViewById<RecyclerView>(R.id.grid)
        s.findViewById<EditText>(R.id.query).setText("lantern")
        waitUntil { results.adapter!!.itemCount > 0 }
        results.bound(0).performClick()
        // Clicking the first result in pick mode sends the user back to the room instead of
        // opening the film.
        assertEquals(room.id, s.waitForStart().getStringExtra("room_id"))
        val picked = runBlocking { app.cloud.room(room.id)!! }
        // The room now holds item 2001, playing, at position 0.0 seconds.
        assertEquals(listOf("2001", true, 0.0), listOf(picked.embyItemId, picked.isPlaying, picked.positionSeconds))

        // Picked on a film's page in pick mode, which publishes it into the room and goes back there.
        val d = Robolectric.buildActivity(DetailsActivity::class.java, DetailsActivity.intent(a, "2010", room.id)).setup().get()
        val play = d.findViewById<Button>(R.id.playButton)
        // In pick mode the play button takes the room_pick label once details have loaded, so the
        // label is waited for before the click.
        waitUntil { play.text == d.getString(R.string.room_pick) }
        play.performClick()
        assertEquals(room.id, d.waitForStart().getStringExtra("room_id"))
        // The room screen opened earlier is still alive and shows the newly published title from
        // the room.
        waitUntil { a.text(R.id.title) == "The Last Cartographer" }
        assertEquals(a.getString(R.string.room_start_watching), primary.text)

        // As host, pressing start opens the player for the picked title and marks the room as
        // playing.
        primary.performClick()
        val player = a.waitForStart()
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals(listOf("2010", room.id), listOf(player.getStringExtra("item_id"), player.getStringExtra("room_id")))
        assertTrue(runBlocking { app.cloud.room(room.id) }!!.isPlaying)
    }

    @Test
    fun aViewerJoinsPlaybackOnceTheHostStarts() {
        val room = sunday()
        val a = open(room)
        val primary = a.findViewById<Button>(R.id.primary)
        // A guest's button reads join playback but stays disabled until the host starts.
        assertEquals(a.getString(R.string.room_join_playback), primary.text)
        assertFalse(primary.isEnabled)
        // Ben, as host, publishes position 42.0 seconds and playing; that change reaches the app's
        // screen.
        runBlocking { ben.cloud.publishState(ben.cloud.room(room.id)!!, 42.0, true) }
        // The player opens by itself once for the new state, and the button joins it again.
        for (open in listOf({}, { primary.performClick() })) {
            open()
            val player = a.waitForStart()
            assertEquals(PlayerActivity::class.java.name, player.component!!.className)
            // Each pass expects a started player carrying the room's title, 2006, and the room id,
            // and leaves the button enabled.
            assertEquals(listOf("2006", room.id), listOf(player.getStringExtra("item_id"), player.getStringExtra("room_id")))
            assertTrue(primary.isEnabled)
        }
    }

    @Test
    fun aGuestLeaves() {
        val room = sunday()
        val a = open(room)
        val leave = a.findViewById<Button>(R.id.leave)
        // As a guest, the button is labelled leave rather than end.
        assertEquals(a.getString(R.string.room_leave), leave.text)
        leave.performClick()
        waitUntil { a.isFinishing }
        // Leaving keeps the participant's row and records when it left, as ben sees it.
        assertNotNull(runBlocking { ben.cloud.participants(room.id) }.first { it.userId == me }.leftAt)
    }

    @Test
    fun theHostEndsTheRoomAndGuestsSeeItEnded() {
        val mine = runBlocking { app.cloud.createRoom(null, null, null) }
        val a = open(mine)
        // For the host, the same button is labelled end.
        assertEquals(a.getString(R.string.room_end), a.text(R.id.leave))
        a.findViewById<Button>(R.id.leave).performClick()
        waitUntil { a.isFinishing }
        // Ending is stored on the room, so ben's read shows it ended.
        assertTrue(runBlocking { ben.cloud.room(mine.id) }!!.isEnded)

        // Ben hosts this room and the app joins it, so the app's screen is a guest's.
        val bens = runBlocking { ben.cloud.createRoom(null, null, null).also { app.cloud.joinRoom(it) } }
        val guest = open(bens)
        runBlocking { ben.cloud.endRoom(bens) }
        val ended = a.getString(R.string.together_ended) + "\n" + a.getString(R.string.together_ended_body)
        // The ended title and body are joined by a line break in one state message, and that
        // message must be visible.
        waitUntil { guest.text(R.id.stateMessage) == ended && guest.findViewById<TextView>(R.id.stateMessage).isShown }
    }
}
