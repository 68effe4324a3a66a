/*
 * Exercises the Together screen for a signed-in user: listing invitations and public rooms,
 * accepting an invite, joining by code and starting rooms. Sign-in happens in @Before, each test
 * opens the screen with open(), and after an action roomId reads the RoomActivity intent that was
 * started. The test then checks that room through the app's cloud client. SocialKit provides the
 * readers of shown text, a second member signed in outside the app, and picking from the list
 * dialog.
 */
package vip.dnamedia.tv.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import vip.dnamedia.tv.core.RoomVisibility
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class TogetherTest {
    /**
     * One rule for the whole class, set up before the first test and torn down after the last.
     */
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    @Before
    fun signIn() = StandIns.signIn()

    /**
     * Builds a new TogetherActivity on each call, so a second call shows the lists as loaded after
     * an earlier change.
     */
    private fun open() = Robolectric.buildActivity(TogetherActivity::class.java).setup().get()

    /**
     * Waits for the next started screen, asserts it is RoomActivity, and returns its room_id; the
     * !! throws if that extra is missing.
     */
    private fun roomId(a: TogetherActivity) = a.waitForStart().also {
        assertEquals(RoomActivity::class.java.name, it.component!!.className)
    }.getStringExtra("room_id")!!

    @Test
    fun listsInvitationsAndPublicRoomsAndAnAcceptedInviteBecomesYourRoom() {
        val a = open()
        val b = a.findViewById<LinearLayout>(R.id.invites)
        waitUntil { b.childCount > 0 }
        // texts skips views that are not shown, so this is the invite row's visible text in layout
        // order.
        val invite = SocialKit.texts(b.getChildAt(0))
        assertEquals(listOf("Room invitation", "Sunday Carousel", "Hosted by Ben Okafor  ·  Room code SUNDAY", "Accept"), invite)
        assertTrue(SocialKit.texts(a.findViewById(R.id.publicRooms)).containsAll(listOf("Sunday Carousel", "Join room")))

        b.getChildAt(0).performClick()
        val id = roomId(a)
        assertEquals("SUNDAY", runBlocking { app.cloud.room(id) }!!.code)
        // A fresh screen must now list the accepted room among the user's own rooms and show no
        // invitations, and its public entry must offer Open instead of Join.
        val again = open()
        val rooms = again.findViewById<LinearLayout>(R.id.rooms)
        waitUntil { SocialKit.texts(rooms).contains("Sunday Carousel") }
        assertTrue(SocialKit.texts(rooms).contains("Open room"))
        assertEquals(0, again.findViewById<LinearLayout>(R.id.invites).childCount)
        assertTrue(SocialKit.texts(again.findViewById(R.id.publicRooms)).contains("Open"))
    }

    @Test
    fun joinsByCodeAndSaysSoForAWrongOne() {
        val cleo = SocialKit.Member("cleo@dnamedia.test", "cleo-password")
        // The room belongs to the other member, so joining it by code links two different users.
        val room = runBlocking { cleo.cloud.createRoom(null, null, null) }
        val a = open()
        val code = a.findViewById<EditText>(R.id.code)
        val message = a.findViewById<TextView>(R.id.message)
        code.setText("NOPE99")
        a.findViewById<View>(R.id.join).performClick()
        waitUntil { message.text.isNotEmpty() }
        assertEquals(a.getString(R.string.together_code_failed), message.text.toString())

        // Surrounding spaces and lower case are sent on purpose; the test expects the join to
        // succeed regardless.
        code.setText(" ${room.code.lowercase()} ")
        a.findViewById<View>(R.id.join).performClick()
        assertEquals(room.id, roomId(a))
        // Checked from the host's client: the app's signed-in user must be among the room's
        // participants.
        assertTrue(runBlocking { cleo.cloud.participants(room.id) }.any { it.userId == app.session.cloud()!!.userId })
    }

    @Test
    fun startsAPublicAndAPrivateRoom() {
        val a = open()
        val start = a.findViewById<View>(R.id.startRoom)
        // Pairs dialog choices 0 and 1 with the visibility each should create.
        for ((choice, visibility) in listOf(0 to RoomVisibility.PUBLIC, 1 to RoomVisibility.PRIVATE)) {
            start.performClick()
            SocialKit.pick(choice)
            val room = runBlocking { app.cloud.room(roomId(a)) }!!
            assertEquals(app.session.cloud()!!.userId, room.hostId)
            // A public room is expected to carry access mode "public", a private one "link".
            assertEquals(if (visibility == RoomVisibility.PUBLIC) "public" else "link", room.accessMode)
            // Waits for the start button's label to return to its idle text before the next round
            // clicks it again.
            waitUntil { a.findViewById<TextView>(R.id.startRoom).text == a.getString(R.string.together_start) }
        }
        // Neither start may leave any message text behind.
        assertEquals("", a.findViewById<TextView>(R.id.message).text.toString())
    }
}
