/*
 * Walks the app's entry path. The launcher screen hands over to the intro film and finishes. The
 * intro leaves for login on a key press or, when signed in, for home once its watchdog fires. The
 * login screen either stores the account or says what is wrong. Intro and login are built with the
 * intents the earlier screen started, and every check reads a started intent, focus or the saved
 * session.
 */
package vip.dnamedia.tv.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.StandIns
import vip.dnamedia.tv.databinding.ActivityLoginBinding
import vip.dnamedia.tv.waitUntil

@RunWith(RobolectricTestRunner::class)
class LaunchAndSignInTest {
    companion object { @get:ClassRule @JvmStatic val stubs = StandIns() }

    /**
     * A getter, so each use resolves the application Robolectric set up for the test now running.
     */
    private val app get() = DnaApp.from(RuntimeEnvironment.getApplication())

    @Test
    fun launcherOpensTheIntroFilmWhichAKeySkipsToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toIntro = shadowOf(main).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, toIntro.screen)
        assertTrue(main.isFinishing)

        val intro = Robolectric.buildActivity(IntroActivity::class.java, toIntro).setup().get()
        // Before any key the intro has started nothing, so the key below is what causes the move
        // on.
        assertNull(shadowOf(intro).nextStartedActivity)
        intro.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.screen)
        // With the task cleared, back from login cannot return to the intro.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun aStalledIntroFilmIsLeftByItsWatchdogForHomeWhenSignedIn() {
        StandIns.signIn()
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // The film is held still once loaded: only the watchdog (its length + 1.5 s) moves on.
        val player = IntroActivity::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(intro) as ExoPlayer
        player.playWhenReady = false
        // ExoPlayer only knows the film's duration once it is ready, so the idle below must wait
        // for that state.
        waitUntil { player.playbackState == Player.STATE_READY }
        // At duration + 1000 ms the watchdog is still 500 ms away, so nothing may have started
        // yet.
        ShadowLooper.idleMainLooper(player.duration + 1000, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(intro).nextStartedActivity)
        // 600 ms more reaches duration + 1600 ms, 100 ms past the watchdog, and the signed-in
        // account is sent to home.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(HomeActivity::class.java.name, shadowOf(intro).nextStartedActivity.screen)
    }

    /**
     * Fills both fields and presses sign in, then returns at once. Callers wait for whatever the
     * press leads to, since a sign-in result may arrive later.
     */
    private fun login(email: String, password: String): Pair<LoginActivity, ActivityLoginBinding> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = ActivityLoginBinding.bind(login.content)
        b.email.setText(email)
        b.password.setText(password)
        b.signIn.performClick()
        return login to b
    }

    @Test
    fun signInWithGoodCredentialsSavesBothSessionsAndOpensHome() {
        // The spaces around the address show that it is trimmed: the saved user name, the cloud
        // email and the remembered email all equal the bare address.
        val (login, _) = login(" ${StandIns.AVA} ", StandIns.AVA_PASSWORD)
        assertEquals(HomeActivity::class.java.name, login.waitForStart().screen)
        assertEquals(StandIns.AVA, app.session.current()!!.userName)
        assertEquals(StandIns.AVA, app.session.cloud()!!.email)
        assertEquals("Ava Martin", app.session.displayName)
        assertEquals(StandIns.AVA, app.session.rememberedEmail)
    }

    @Test
    fun signInTellsAnEmptyFieldOrAWrongPasswordAndStays() {
        val (login, b) = login("", "pw")
        assertEquals(login.getString(R.string.login_missing_email), b.error.text.toString())
        // A missing email is caught before any request, so the message and focus are checked right
        // after the click with no wait.
        assertTrue(b.email.hasFocus())
        // Down from the email reaches the password, wherever the cursor stands in the address.
        b.email.setText("cleo@dnamedia.test")
        assertSame(b.password, b.email.focusSearch(View.FOCUS_DOWN))
        b.email.setText(StandIns.AVA)
        b.password.setText("")
        b.signIn.performClick()
        assertEquals(login.getString(R.string.login_missing_password), b.error.text.toString())
        assertEquals(View.VISIBLE, b.error.visibility)

        b.password.setText("not-her-password")
        b.signIn.performClick()
        // The button is disabled while the request is out. Its return means the server's refusal
        // has been handled and the error text is final.
        waitUntil { b.signIn.isEnabled }
        assertEquals("That email or password isn't right. Please try again.", b.error.text.toString())
        assertEquals(View.VISIBLE, b.error.visibility)
        // Focus lands on the password for retyping, and the refusal neither starts a screen nor
        // signs in.
        assertTrue(b.password.hasFocus())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(app.session.isSignedIn())
    }
}
