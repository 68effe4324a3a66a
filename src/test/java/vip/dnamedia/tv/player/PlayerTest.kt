/*
 * Drives PlayerActivity against the StandIns services: direct and transcoded plans, resume
 * positions, episode chaining, remote-key and seek-bar control, track menus with language memory,
 * and progress reports. A @Before hook signs in before each test, which the `user` getter
 * requires. Helpers send full key presses, read the saved resume position back from the server,
 * and pick rows of the latest dialog. Tests wait on the activity's plan, player and report fields,
 * because loading and reporting happen asynchronously.
 */
package vip.dnamedia.tv.player

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.core.LanguagePrefs
import vip.dnamedia.tv.core.PlayMethod
import vip.dnamedia.tv.waitUntil

/** The player against the stand-ins, whose every film is the same 2 s clip. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())
    private val user get() = app.session.current()!!.userId

    @Before
    fun signIn() = StandIns.signIn()

    /**
     * Returns the controller and not the activity, so a test can run pause, stop and destroy
     * itself.
     */
    private fun open(itemId: String, startMs: Long) =
        Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(app, itemId, startMs)).setup()

    private fun key(a: PlayerActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Reads the resume position from the server, so it reflects what the player has reported, not
     * local state.
     */
    private fun savedMs(id: String) = runBlocking { app.api.item(user, id).resumePositionMs }

    /** Picks [row] of the dialog on screen and returns all its rows. */
    private fun pick(row: Int): List<String> {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The rows are read before the click, because the click may dismiss or replace the dialog.
        val rows = (0 until d.listView.count).map { d.listView.getItemAtPosition(it).toString() }
        d.listView.performItemClick(d.listView, row, row.toLong())
        return rows
    }

    @Test
    fun playsAFilmFromTheStartAndResumesItWhereItWasLeft() {
        // Ava left The Lantern Keeper at 41 min; she starts it over.
        assertEquals(41 * 60_000L, savedMs("2001"))
        val c = open("2001", 0L)
        val a = c.get()
        waitUntil { a.plan != null }
        // A start of 0 plays from the beginning despite the saved 41 minutes.
        assertTrue(a.player!!.currentPosition < 500)
        assertEquals(PlayMethod.DirectPlay, a.plan!!.method)
        assertEquals("The Lantern Keeper", a.b.playerTitle.text.toString())
        assertEquals("Direct play", a.b.streamInfo.text.toString())
        waitUntil { a.player!!.currentPosition >= 500 }
        // Back leaves once the stop report has left her where she stopped, so Details reads it.
        key(a, KeyEvent.KEYCODE_BACK)
        waitUntil { a.isFinishing }
        val left = savedMs("2001")!!
        // She stops somewhere in the 2 s clip after at least 500 ms, so the saved position must
        // fall within 500–1999 ms.
        assertTrue(left in 500L..1_999L)
        // The first activity is torn down fully before the second one opens.
        c.pause().stop().destroy()

        // A start of -1 means resume from the saved position; the Details screen sends -1 for
        // Resume.
        val resumed = open("2001", -1L).get()
        waitUntil { resumed.plan != null }
        // The resumed player starts at the saved position or at most half a second past it.
        assertTrue(resumed.player!!.currentPosition in left until left + 500)
    }

    @Test
    fun anEpisodeEndsOnUpNextAndNextPlaysTheFollowingOne() {
        val a = open("30010103", 0L).get()
        waitUntil { a.reportedStart }
        assertEquals("Skyline Bakery", a.b.playerTitle.text.toString())
        assertEquals("S1 E3 · Burnt Edges", a.b.playerSubtitle.text.toString())
        assertEquals(View.VISIBLE, a.b.btnNext.visibility)
        // Once playback ends, the subtitle switches to the next episode, which here is in the
        // following season.
        waitUntil { a.player!!.playbackState == Player.STATE_ENDED }
        assertEquals("Up next · S2 E1 · New Ovens", a.b.playerSubtitle.text.toString())

        a.b.btnNext.performClick()
        waitUntil { a.reportedStart }
        assertEquals("S2 E1 · New Ovens", a.b.playerSubtitle.text.toString())
        // Next loads a new plan whose URL points at the following episode's id.
        assertTrue(a.plan!!.url.contains("/Videos/30010201/"))
    }

    @Test
    fun theRemoteAndTheSeekBarDriveTheControlsAndBackLeaves() {
        // Touch mode is off, so focus follows D-pad keys as it does on a TV remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val a = open("2010", 0L).get()
        // At a fifth of the speed the 2 s film outlasts the controls' 5 s.
        waitUntil { a.player != null }
        // The speed is lowered before playback is reported, so the 10 s of playback at 0.2×
        // outlast the controls' 5 s auto-hide.
        a.player!!.setPlaybackSpeed(0.2f)
        waitUntil { a.reportedStart }
        assertEquals(View.VISIBLE, a.b.controls.visibility)
        assertTrue(a.b.btnPlayPause.isFocused)
        assertEquals("0:02", a.b.duration.text.toString())
        // Advancing the main looper by 5 s triggers the auto-hide while the film is still playing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.GONE, a.b.controls.visibility)

        // Hidden, the remote drives playback.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        // Seeking 10 s back from under two seconds stops at 0:00.
        assertEquals("−10 s  ·  0:00", a.b.seekToast.text.toString())
        // With the controls hidden, OK toggles play and pause.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(a.player!!.playWhenReady)
        assertEquals("Play", a.b.btnPlayPause.text.toString())
        // Paused, the controls stay.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, a.b.controls.visibility)

        a.b.seekBar.requestFocus()
        // With the seek bar focused, one right press moves playback to exactly 1 s.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil { a.b.position.text.toString() == "0:01" }
        assertEquals(1_000L, a.player!!.currentPosition)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(a.player!!.playWhenReady)
        assertEquals("Pause", a.b.btnPlayPause.text.toString())
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // Fast-forward adds 30 s but stops at the clip's 0:02 end.
        assertEquals("+30 s  ·  0:02", a.b.seekToast.text.toString())

        key(a, KeyEvent.KEYCODE_BACK)
        waitUntil { a.isFinishing }
    }

    @Test
    fun theTrackMenusSwitchTracksAndRememberTheLanguage() {
        // Transcode: the forced English PGS is drawn into the picture; a pick asks for a new stream.
        val t = open("2002", 0L).get()
        waitUntil { t.reportedStart }
        // Film 2002 plays by transcoding with audio stream 1 and the forced PGS at index 5, which
        // is burned into the picture.
        assertTrue(t.plan!!.url.contains("AudioStreamIndex=1&SubtitleStreamIndex=5"))
        t.b.btnAudio.performClick()
        // Picking French (row 1) asks for a new stream with audio index 2.
        assertEquals(listOf("English  ·  Dolby Digital+ · 5.1 · Default", "French  ·  AAC · Stereo"), pick(1))
        waitUntil { t.plan!!.url.contains("AudioStreamIndex=2&SubtitleStreamIndex=5") }
        t.b.btnSubtitles.performClick()
        // Row 0 is picked; the PGS is only read as the last row, and the new URL that follows has
        // no subtitle index.
        assertEquals("English  ·  PGS · Forced  (shown in picture)", pick(0).last())
        waitUntil { !t.plan!!.url.contains("SubtitleStreamIndex") }
        // The remembered preferences are French audio with subtitles off.
        assertEquals(LanguagePrefs("fra", LanguagePrefs.OFF), app.session.languagePrefs())
        // Opened again, the title is asked for in the remembered French, with no subtitle.
        val again = open("2002", 0L).get()
        waitUntil { again.plan != null }
        // A new activity starts with the remembered audio, and no subtitle index appears between
        // the audio index and SegmentContainer. The URL is the assertion message.
        assertTrue(again.plan!!.url, again.plan!!.url.contains("AudioStreamIndex=2&SegmentContainer"))
        t.b.btnSubtitles.performClick()
        // Row 2 asks for subtitle index 4; the preference that follows shows it is French.
        pick(2)
        waitUntil { t.plan!!.url.contains("SubtitleStreamIndex=4") }
        // The new stream also puts a selected text track in the player.
        waitUntil { t.player!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected } }
        assertEquals(LanguagePrefs("fra", "fra"), app.session.languagePrefs())

        // Direct play: the English SRT beside the file is a text track of the player, off until picked.
        val a = open("2008", 0L).get()
        fun textOn() = a.player!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        waitUntil { a.player?.currentTracks?.groups?.any { it.type == C.TRACK_TYPE_TEXT } == true }
        assertFalse(textOn())
        a.b.btnSubtitles.performClick()
        assertEquals(listOf("Off", "English  ·  SRT · External"), pick(1))
        waitUntil { textOn() }
        // Picking English subtitles changes only the subtitle preference; French audio is kept.
        assertEquals(LanguagePrefs("fra", "eng"), app.session.languagePrefs())
    }

    @Test
    fun playReportsReachEmbySoResumeFollows() {
        val c = open("2011", 0L)
        val a = c.get()
        waitUntil { a.reportedStart }
        // Playing for 300 ms gives a non-zero position to report when paused.
        waitUntil { a.player!!.currentPosition >= 300 }
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        val paused = a.player!!.currentPosition
        // Pausing reports the exact position, which the server then returns as the resume point.
        waitUntil { savedMs("2011") == paused }

        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitUntil { a.player!!.currentPosition >= paused + 300 }
        // Destroying the activity sends the final report, and lastReportedMs is the position it
        // carried.
        c.pause().stop().destroy()
        waitUntil { savedMs("2011") == a.lastReportedMs }
        assertTrue(a.lastReportedMs >= paused + 300)
        // The film just watched heads the server's resume list, which is asked for with a limit of
        // 12.
        val resume = runBlocking { app.api.resume(user, 12).items }
        assertEquals("2011", resume.first().id)
    }
}
