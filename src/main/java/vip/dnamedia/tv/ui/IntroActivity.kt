package vip.dnamedia.tv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.databinding.ActivityIntroBinding

/**
 * Brand identity gate — the first screen on every launch.
 *
 * Plays the identity film (raw resource "dna_ident") without controls.
 * Any key press or end-of-film or a watchdog timeout hands off to
 * [HomeActivity] when signed in, otherwise to [LoginActivity].
 *
 * When the session is already signed in, the home preload is started here
 * so it can run while the film plays.
 */
class IntroActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityIntroBinding
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var finished = false

    private val watchdog = Runnable { proceed() }   // never trap the user on the intro

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        val app = DnaApp.from(this)
        if (app.session.isSignedIn()) {
            app.startHomePreload()
        }

        // The ident film resolves by name at runtime. If it's missing from
        // the build, skip straight in.
        val id = identResource()
        // getIdentifier returns 0 when no such resource exists.
        if (id == 0) { proceed(); return }

        val exo = ExoPlayer.Builder(this).build()
        player = exo
        viewBinding.introView.player = exo
        viewBinding.introView.useController = false

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) proceed()
                if (state == Player.STATE_READY) {
                    // Length isn't known until READY; fall back to 4.5s if unknown.
                    handler.removeCallbacks(watchdog)
                    // Re-arms the watchdog for the film's length plus 1.5 s of grace, e.g. a 6000
                    // ms film gives 7500 ms. An unknown duration gives 4500 + 1500 = 6000 ms.
                    handler.postDelayed(watchdog, (exo.duration.takeIf { it > 0 } ?: 4500L) + 1500L)
                }
            }
            override fun onPlayerError(error: PlaybackException) = proceed()
        })
        exo.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://$packageName/$id")))
        exo.prepare()
        exo.playWhenReady = true

        // This initial 7 s limit covers a player that never reaches READY.
        handler.postDelayed(watchdog, 7000L)
    }

    private fun identResource(): Int =
        resources.getIdentifier("dna_ident", "raw", packageName)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any remote key skips the ident film.
        if (event.action == KeyEvent.ACTION_DOWN) { proceed(); return true }
        // Every key event is consumed, including key-up, so nothing reaches other views.
        return true
    }

    private fun proceed() {
        // Key press, end of film, error and watchdog can all call this, so only the first call
        // hands off.
        if (finished) return
        finished = true
        handler.removeCallbacks(watchdog)
        val next = if (DnaApp.from(this).session.isSignedIn()) HomeActivity::class.java
                    else LoginActivity::class.java
        // Clearing the task makes the next screen its root, so Back never returns to the intro.
        startActivity(
            Intent(this, next).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        )
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onStop() {
        super.onStop()
        player?.release(); player = null
        // Leaving the screen before hand-off finishes the intro without starting another screen.
        if (!finished) { finished = true; handler.removeCallbacks(watchdog); finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        player?.release(); player = null
    }
}
