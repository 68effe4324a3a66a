/*
 * Checks that RoomGuard.mine returns only rooms that the signed-in member hosts or has joined and
 * that have not ended, newest first. It also checks that mine returns nothing once the session's
 * cloud is cleared.
 */
package vip.dnamedia.tv.ext

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.ui.SocialKit

@RunWith(RobolectricTestRunner::class)
class RoomGuardTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    @Test
    fun mineIsTheRoomsYouHostOrJoinedThatHaveNotEndedNewestFirst() = runBlocking {
        StandIns.signIn()
        val cloud = DnaApp.from(RuntimeEnvironment.getApplication()).cloud
        val ben = SocialKit.Member("ben@dnamedia.test", "ben-password").cloud
        // SUNDAY is a room that already exists and is looked up by its code; joining it makes it
        // one of this member's rooms.
        val sunday = cloud.roomByCode("SUNDAY")!!.also { cloud.joinRoom(it) }
        // Ben hosts this room and this member joins it, but Ben then ends it, so mine must leave
        // it out.
        ben.createRoom(null, null, null).also { cloud.joinRoom(it); ben.endRoom(it) }
        // This member never joins this room of Ben's, so it must not be listed either.
        ben.createRoom(null, null, null)
        // This room is created last, so newest-first ordering puts it ahead of SUNDAY in the
        // expected list.
        val own = cloud.createRoom(null, null, null)
        assertEquals(listOf(own.id, sunday.id), RoomGuard.mine(cloud).map { it.id })

        // The same cloud object is queried again, so the empty result depends only on the cleared
        // session state.
        DnaApp.from(RuntimeEnvironment.getApplication()).session.clearCloud()
        assertEquals(emptyList<String>(), RoomGuard.mine(cloud).map { it.id })
    }
}
