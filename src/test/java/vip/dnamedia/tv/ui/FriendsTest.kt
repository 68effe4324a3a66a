/*
 * Drives FriendsActivity for several members: the overview, search, requests (sent, accepted and
 * declined), blocking, the online-status toggle, usernames, room invites and presence pings. open
 * signs in as the named member, ensures the app account, starts the screen and waits for its
 * "Signed in as" row. Other members act directly through their own cloud RPCs, and friendOf reads
 * what one member sees of another. The SocialKit helpers read the visible texts, click rows, pick
 * dialog rows and confirm prompts.
 */
package vip.dnamedia.tv.ui

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.ext.Presence
import vip.dnamedia.tv.ui.SocialKit.click
import vip.dnamedia.tv.ui.SocialKit.confirm
import vip.dnamedia.tv.ui.SocialKit.pick
import vip.dnamedia.tv.ui.SocialKit.shown
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    companion object {
        @get:ClassRule @JvmStatic val stubs = StandIns()
        /**
         * Each name is the local part of a member's email and the start of their password.
         */
        const val AVA = "ava"
        const val BEN = "ben"
        const val CLEO = "cleo"
    }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    private fun member(name: String) = SocialKit.Member("$name@dnamedia.test", "$name-password")

    /** The screen for [name], as when the app starts with their session stored. */
    private fun open(name: String): FriendsActivity {
        StandIns.signIn("$name@dnamedia.test", "$name-password")
        // The account must exist before the screen loads, or the overview has no profile to show.
        runBlocking { app.ensureAccount() }
        return Robolectric.buildActivity(FriendsActivity::class.java).setup().get()
            .also { a -> waitUntil { shown(a).any { it.startsWith("Signed in as") } } }
    }

    /**
     * Fires the IME search action, since setting the text alone does not run the search.
     */
    private fun search(a: FriendsActivity, q: String) = SocialKit.field(a).run {
        setText(q)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** [who] as a friend of [viewer] sees them, from the cloud. */
    private fun friendOf(viewer: SocialKit.Member, who: String) =
        (viewer.rpc("dna_friends_overview") as JsonObject)["friends"]!!.jsonArray.map { it.jsonObject }
            .first { it["user_id"]!!.jsonPrimitive.content == who }

    @Test
    fun overviewShowsYouYourRequestsAndYourFriends() {
        // Ben pings presence first, so Ava's overview counts him as online.
        member(BEN).rpc("dna_presence_ping")
        val t = shown(open(AVA))
        assertTrue(t.toString(), t.containsAll(listOf(
            "Signed in as Ava Martin · @ava", "Username: @ava", "Online status: shown", "Blocked (0)",
            "Cleo Durand", "Respond", "1 friend · 1 online", "Ben Okafor", "@ben.okafor · Online",
        )))
        // Cleo's request is checked only by its ending, because the text before it is not fixed
        // here.
        assertTrue(t.any { it.endsWith(" · wants to be friends") })
    }

    @Test
    fun searchesAMemberSendsARequestAndCancelsIt() {
        val a = open(CLEO)
        // The search term is a fragment of Ben's handle, given with a leading @.
        search(a, "@okafor")
        waitUntil { shown(a).contains("Add friend") }
        click(a, "Ben Okafor")
        // Row 0 on a member who is not yet a friend sends a request.
        pick(0)
        waitUntil { shown(a).containsAll(listOf("Requested", "@ben.okafor · request sent")) }
        assertEquals("Friend request sent to Ben Okafor", toast())

        click(a, "@ben.okafor · request sent")
        // Row 0 on a sent request cancels it, and Add friend returns.
        pick(0)
        waitUntil { shown(a).contains("Add friend") && !shown(a).contains("@ben.okafor · request sent") }
    }

    @Test
    fun acceptsARequestThenRemovesTheFriend() {
        val a = open(CLEO)
        // The request comes from Ben's own client to this member's user id, so the screen learns
        // of it only on refresh.
        member(BEN).rpc("dna_friend_request", "target" to app.session.cloud()!!.userId)
        a.refresh()
        waitUntil { shown(a).contains("@ben.okafor · wants to be friends") }
        click(a, "@ben.okafor · wants to be friends")
        // Row 0 accepts; row 1 declines, as in declinesARequest.
        pick(0)
        waitUntil { shown(a).any { it.startsWith("1 friend · ") } }
        assertEquals("You and Ben Okafor are now friends", toast())

        click(a, "Ben Okafor")
        // Row 1 on a friend removes them, after a confirmation.
        pick(1)
        confirm()
        waitUntil { shown(a).contains("0 friends · 0 online") }
        assertEquals("Ben Okafor was removed", toast())
    }

    @Test
    fun declinesARequest() {
        val a = open(CLEO)
        val ben = member(BEN)
        ben.rpc("dna_friend_request", "target" to app.session.cloud()!!.userId)
        a.refresh()
        waitUntil { shown(a).contains("@ben.okafor · wants to be friends") }
        click(a, "@ben.okafor · wants to be friends")
        pick(1)
        waitUntil { !shown(a).contains("@ben.okafor · wants to be friends") }
        // After the decline, Ben's outgoing list is empty as well.
        assertEquals("[]", (ben.rpc("dna_friends_overview") as JsonObject)["outgoing"].toString())
    }

    @Test
    fun blocksAndUnblocksAMember() {
        val a = open(CLEO)
        search(a, "okafor")
        waitUntil { shown(a).contains("Add friend") }
        click(a, "Ben Okafor")
        // Row 1 on a search result blocks the member, after a confirmation.
        pick(1)
        confirm()
        waitUntil { shown(a).containsAll(listOf("Blocked (1)", "Blocked")) }
        assertEquals("Ben Okafor is blocked", toast())

        click(a, "Blocked (1)")
        // Row 0 in the Blocked list unblocks, and the member can be added again.
        pick(0)
        confirm()
        waitUntil { shown(a).containsAll(listOf("Blocked (0)", "Add friend")) }
    }

    @Test
    fun hidesAndShowsOnlineStatusToFriends() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val a = open(BEN)
        // Right from Search passes Ben's empty requests column to his friends.
        SocialKit.field(a).focusSearch(View.FOCUS_RIGHT)!!.requestFocus()
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Ava Martin", SocialKit.texts(a.focused!!).first())
        val ben = app.session.cloud()!!.userId
        val ava = member(AVA)
        click(a, "Online status: shown")
        confirm()
        waitUntil { shown(a).contains("Online status: hidden") }
        // Hiding is read back from Ava's side of the friendship.
        assertEquals("hidden", friendOf(ava, ben)["presence"]!!.jsonPrimitive.content)
        click(a, "Online status: hidden")
        confirm()
        waitUntil { shown(a).contains("Online status: shown") }
        assertTrue(friendOf(ava, ben)["presence"]!!.jsonPrimitive.content != "hidden")
    }

    @Test
    fun setsAUsername() {
        val a = open(CLEO)
        click(a, "Username: @cleo_d")
        // The entry is trimmed, loses its @ and is lowercased, so " @Cleo.Durand " is saved as
        // "cleo.durand".
        confirm(" @Cleo.Durand ")
        waitUntil { shown(a).contains("Username: @cleo.durand") }
        assertEquals("Username saved: @cleo.durand", toast())
    }

    @Test
    fun invitesAFriendToARoomOnce() {
        val a = open(AVA)
        val room = runBlocking { app.cloud.createRoom(null, null, null) }
        // The same invite is sent twice: the first time it succeeds, and the second time the toast
        // says Ben already has an invite.
        for (said in listOf("Invite sent to Ben Okafor.", "Ben Okafor already has an invite to this room.")) {
            click(a, "Ben Okafor")
            pick(0)
            // The first pick chooses the action and the second chooses the room from the next
            // dialog.
            pick(0)
            waitUntil { toast() == said }
        }
        // Only one invite reaches Ben, for the room just created.
        assertEquals(listOf(room.id), runBlocking { member(BEN).cloud.myInvites() }.map { it.roomId })
    }

    @Test
    fun pingsPresenceWhileTheAppIsInFront() {
        // Presence lives as long as the process, which under Robolectric outlives each test's application.
        Presence::class.java.run {
            // Presence keeps its state in static fields that survive from one test to the next, so
            // they are reset: installed cleared, the loop job cancelled and the resumed set
            // emptied.
            getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
            (getDeclaredField("loop").apply { isAccessible = true }.get(null) as Job?)?.cancel()
            (getDeclaredField("resumed").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        }
        Presence.available = true
        // The start time is taken one second back, so a ping stored within a second of this moment
        // still counts.
        val since = System.currentTimeMillis() - 1000
        open(AVA)
        val ben = member(BEN)
        val ava = app.session.cloud()!!.userId
        // Waits until Ben sees Ava's last_seen_at at or after `since`, which shows the app pinged
        // presence while it was in front.
        waitUntil { DnaCloud.parseTimestamp(friendOf(ben, ava)["last_seen_at"]!!.jsonPrimitive.content)!! >= since }
    }
}
