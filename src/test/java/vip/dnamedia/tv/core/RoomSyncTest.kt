/*
 * Tests RoomSync.decide, which maps a room row and the viewer's position, play state and clock to
 * one SyncAction. The room helper builds a WatchRoom by position: 100 s synced at clock 1,000,000,
 * with the 42.0 slot showing up as 42,000 ms in Hold.
 */
package vip.dnamedia.tv.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RoomSyncTest {
    private fun room(
        playing: Boolean = true, position: Double = 100.0, syncAt: Long = 1_000_000L,
        prepPhase: String? = "started", startAt: Long? = null,
    ) = WatchRoom(
        "r", "host", "CODE", if (playing) "playing" else "paused", "link", "host", false, "i", "Movie", "T",
        null, null, null, null, null, position, playing, 1, syncAt, prepPhase, null, 42.0, startAt,
        null, null, null, null, null, null,
    )

    /**
     * now defaults to the room's syncAt, so no room time has passed unless a case sets it.
     */
    private fun decide(room: WatchRoom, localMs: Long, now: Long = 1_000_000L, playing: Boolean = true) =
        RoomSync.decide(room, ViewerState(localMs, playing, now))

    @Test
    fun holdingAndWaitingForTheStartComeBeforePlayState() {
        // In preparing the viewer is held at 42,000, and its second field is 42,000 for a viewer
        // at 10,000.
        assertEquals(SyncAction.Hold(42_000, 42_000), decide(room(prepPhase = "preparing"), 10_000))
        // In countdown with the viewer at 42,500, the second field of Hold is null.
        assertEquals(SyncAction.Hold(42_000, null), decide(room(prepPhase = "countdown"), 42_500))
        // A startAt 5 s after now gives WaitForStart at the room's 100,000 position, before any
        // play state is looked at.
        assertEquals(SyncAction.WaitForStart(100_000, null, 1_005_000), decide(room(startAt = 1_005_000), 100_000))
        // A paused room pauses the viewer at 100,000 from 98,000.
        assertEquals(SyncAction.Paused(100_000, 100_000), decide(room(playing = false), 98_000))
    }

    @Test
    fun aPlayingViewerFollowsTheRoomByRateOrBySeek() {
        // The room has played 2 s since its last sync at 100 s.
        val r = room()
        // Worked: 2 s after the sync the room is at 102,000. 102,400 is 400 ahead: normal rate;
        // 100,500 is 1,500 behind: catch-up speed; 104,000 is 2,000 ahead: ease-off speed; 90,000
        // is 12,000 behind: seek to 102,000; a paused viewer in place gets the last field true.
        val now = 1_002_000L
        assertEquals(SyncAction.Play(null, 1f, false), decide(r, 102_400, now))
        assertEquals(SyncAction.Play(null, RoomSync.CATCH_UP_SPEED, false), decide(r, 100_500, now))
        assertEquals(SyncAction.Play(null, RoomSync.EASE_OFF_SPEED, false), decide(r, 104_000, now))
        assertEquals(SyncAction.Play(102_000, 1f, false), decide(r, 90_000, now))
        assertEquals(SyncAction.Play(102_000, 1f, true), decide(r, 102_000, now, playing = false))
    }
}
