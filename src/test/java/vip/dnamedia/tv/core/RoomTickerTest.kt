/*
 * Tests RoomTicker's pure helpers: line builds one display line from sender and body, and baseline
 * with newMessages choose which messages are shown.
 */
package vip.dnamedia.tv.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RoomTickerTest {
    @Test
    fun aLineNamesTheSenderOnOneShortLine() {
        // Sender and body are trimmed and inner whitespace becomes single spaces; a blank sender
        // leaves only the body.
        assertEquals("Ava  ·  Popcorn ready", RoomTicker.line(" Ava ", " Popcorn\n\tready "))
        assertEquals("Popcorn", RoomTicker.line(" ", "Popcorn"))
        // Worked: 78 x's and a 16-character tail, 94 in all, become the 78 x's plus an ellipsis,
        // while 80 y's are kept whole.
        val long = "x".repeat(78) + " yes, it goes on"
        assertEquals("x".repeat(78) + "…", RoomTicker.line(null, long))
        assertEquals("y".repeat(80), RoomTicker.line(null, "y".repeat(80)))
    }

    @Test
    fun onlyUnseenMessagesWithABodyComeOldestFirstAndAtMostFour() {
        fun m(id: String, at: Long?, body: String = "hi $id") = RoomMessage(id, "u", body, "chat", at)
        val said = listOf(m("a", 1), m("", 2))
        // The baseline holds the ids already on screen; the message with an empty id is not in it.
        assertEquals(setOf("a"), RoomTicker.baseline(said))
        val now = said + listOf(m("f", 9), m("b", null), m("blank", 3, " "), m("c", 5), m("d", 6), m("e", 7))
        // Dropped: a, which is in the baseline, b with no time and blank with only a space; c, d,
        // e, f come back ordered by time, f last though it was listed first.
        assertEquals(listOf("c", "d", "e", "f"), RoomTicker.newMessages(RoomTicker.baseline(said), now).map { it.id })
    }
}
