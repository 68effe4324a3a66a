/*
 * Runs the sign-in screen: it checks the typed email and password, authenticates against the media
 * API, stores the resulting session, then tries a cloud sign-in whose failure is caught and only
 * clears the cloud session. A main-thread handler re-posts the rotate runnable every 9 s to swap
 * images between two stacked backdrop views, and onDestroy drops every pending post. The busy
 * flag, set through setBusy, guards against a second submit and also disables the form while the
 * request runs. On success the Home screen replaces the whole task; on failure a mapped message
 * appears and focus returns to the password.
 */
package vip.dnamedia.tv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.Session
import vip.dnamedia.tv.databinding.ActivityLoginBinding
import vip.dnamedia.tv.ext.AccountGuard

/**
 * Sign-in screen. Three backdrops are crossfaded behind the sign-in form.
 *
 * Successful sign-in persists the Emby token + profile, and silently signs
 * into Supabase with the same credentials. A cloud failure never blocks
 * sign-in.
 */
class LoginActivity : BaseActivity() {

    private lateinit var loginBinding: ActivityLoginBinding
    /**
     * True while a sign-in request is in flight; submit returns early while it is set, so Enter on
     * the password and a button click cannot start two requests.
     */
    private var busy = false
    /**
     * Tracks which input type togglePassword last applied; false matches the masked field at
     * start.
     */
    private var passwordVisible = false

    // Behind-card collage: the three backdrops, crossfaded on a loop.
    private val backdrops = intArrayOf(R.drawable.cine_3, R.drawable.cine_1, R.drawable.cine_2)
    /**
     * Index into backdrops of the image last faded in; 0 at start.
     */
    private var backdropIndex = 0
    /** Which backdrop ImageView is currently on top (the two alternate). */
    private var frontIsA = true
    private val handler = Handler(Looper.getMainLooper())
    private val rotate = object : Runnable {
        override fun run() {
            // Steps through the three drawables in a ring: from index 2 the next is (2 + 1) % 3 =
            // 0.
            backdropIndex = (backdropIndex + 1) % backdrops.size
            val incoming = if (frontIsA) loginBinding.backdropB else loginBinding.backdropA
            val outgoing = if (frontIsA) loginBinding.backdropA else loginBinding.backdropB
            // The image is set on the hidden view before it fades in, so the swap itself is never
            // seen.
            incoming.setImageResource(backdrops[backdropIndex])
            incoming.animate().alpha(1f).setDuration(1000).start()
            outgoing.animate().alpha(0f).setDuration(1000).start()
            frontIsA = !frontIsA
            // Re-posting itself keeps the loop going until the handler's callbacks are removed;
            // each image stays fully shown for about 8 s after its 1 s fade.
            handler.postDelayed(this, 9000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginBinding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(loginBinding.root)
        loginBinding.version.text = "${getString(R.string.app_name)} \u00b7 1.0.14"

        startBackdrops()

        // Callers may pass a message to show when the screen opens.
        intent.getStringExtra(EXTRA_MESSAGE)?.let { showError(it) }

        // Pre-fill the last-used email so returning just asks for the password.
        app.session.rememberedEmail?.let { loginBinding.email.setText(it) }

        loginBinding.email.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || isEnter(event)) {
                loginBinding.password.requestFocus()
                true
            } else false
        }
        loginBinding.password.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || isEnter(event)) {
                hideKeyboard()
                submit()
                true
            } else false
        }

        loginBinding.togglePassword.setOnClickListener { togglePassword() }
        loginBinding.signIn.setOnClickListener { submit() }

        // Focus the empty field (password if the email is pre-filled).
        val first = if (loginBinding.email.text.isNullOrBlank()) loginBinding.email else loginBinding.password
        // Posting defers the focus request until the view has been attached and laid out.
        first.post { first.requestFocus() }
    }

    private fun startBackdrops() {
        // Removing first means a repeat call never leaves two rotate loops running.
        handler.removeCallbacks(rotate)
        handler.postDelayed(rotate, 9000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending rotate post so it cannot touch the views of a destroyed screen.
        handler.removeCallbacksAndMessages(null)
    }

    private fun isEnter(event: KeyEvent?): Boolean {
        // A soft-keyboard action arrives with a null event; that case is handled by the actionId
        // check instead.
        val e = event ?: return false
        // Only key-down counts, so one hardware Enter press does not fire on both down and up.
        return e.action == KeyEvent.ACTION_DOWN &&
            (e.keyCode == KeyEvent.KEYCODE_ENTER || e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
    }

    // ── Password visibility ──────────────────────────────────────────────────

    private fun togglePassword() {
        passwordVisible = !passwordVisible
        // Changing inputType resets the caret, so its position is kept and restored; selectionEnd
        // can be -1 with no selection, hence the clamp to 0.
        val cursor = loginBinding.password.selectionEnd
        loginBinding.password.inputType = if (passwordVisible)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        loginBinding.password.setSelection(cursor.coerceAtLeast(0))
        loginBinding.togglePassword.setImageResource(
            if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
        )
        loginBinding.togglePassword.contentDescription = getString(
            if (passwordVisible) R.string.login_hide_password else R.string.login_show_password,
        )
    }

    // ── Submit ───────────────────────────────────────────────────────────────

    private fun submit() {
        if (busy) return
        // The email is trimmed, but the password is taken exactly as typed.
        val email = loginBinding.email.text?.toString()?.trim().orEmpty()
        val password = loginBinding.password.text?.toString().orEmpty()
        if (email.isEmpty()) {
            showError(getString(R.string.login_missing_email)); loginBinding.email.requestFocus(); return
        }
        if (password.isEmpty()) {
            showError(getString(R.string.login_missing_password)); loginBinding.password.requestFocus(); return
        }
        // This check runs before setBusy, so an offline tap leaves the form enabled.
        if (!app.isOnline()) { showError(getString(R.string.state_offline)); return }
        setBusy(true)
        launchUi {
            try {
                // Scopes the device id to this member before the first call.
                AccountGuard.loginStarting(email)
                val result = api.authenticate(email, password)
                // A disabled account becomes Forbidden, which the catch below shows through its
                // generic branch.
                if (result.user.policy?.isDisabled == true) throw AppError.Forbidden()
                // The display name falls back to the email when blank, and the server id from the
                // result is preferred over the user record's.
                app.session.save(
                    Session(
                        result.accessToken,
                        result.user.id,
                        result.user.name.ifBlank { email },
                        result.serverId ?: result.user.serverId,
                    ),
                )
                // Remember the email for next time.
                app.session.rememberedEmail = email
                // Silent cloud sign-in with the same credentials.
                // Best-effort: a failure here only clears the cloud session.
                runCatching {
                    val cloudSession = app.supabase.signIn(email, password)
                    app.session.saveCloud(cloudSession)
                    // Cache the cloud display name; null when it can't be fetched.
                    app.session.displayName = runCatching { app.cloud.displayName() }.getOrNull()
                }.onFailure {
                    app.session.clearCloud()
                }
                // The password is cleared before leaving so it does not stay in the field.
                loginBinding.password.text?.clear()
                // Clearing the task means Back from Home cannot return to this screen.
                startActivity(
                    Intent(this@LoginActivity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                finish()
            } catch (t: Throwable) {
                // InvalidCredentials and Unauthorized both show the invalid-credentials text; for
                // other errors the network is re-checked, so a dropped connection reads as offline
                // rather than as a raw error.
                val err = AppError.from(t)
                showError(
                    when (err) {
                        is AppError.InvalidCredentials, is AppError.Unauthorized ->
                            AppError.InvalidCredentials().message.orEmpty()
                        is AppError.Offline -> getString(R.string.state_offline)
                        else -> if (!app.isOnline()) getString(R.string.state_offline)
                        else err.message ?: getString(R.string.player_error_generic)
                    },
                )
                // The fields are enabled again first: a disabled field cannot take the focus.
                setBusy(false)
                loginBinding.password.requestFocus()
            } finally {
                setBusy(false)
            }
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        loginBinding.progress.visibility = if (value) View.VISIBLE else View.GONE
        loginBinding.signIn.text = getString(if (value) R.string.login_signing_in else R.string.login_button)
        loginBinding.signIn.isEnabled = !value
        loginBinding.email.isEnabled = !value
        loginBinding.password.isEnabled = !value
        // INVISIBLE rather than GONE keeps the error line's space, so the form does not shift when
        // a message appears.
        if (value) loginBinding.error.visibility = View.INVISIBLE
    }

    private fun showError(text: String) {
        loginBinding.error.text = text
        loginBinding.error.visibility = View.VISIBLE
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(loginBinding.password.windowToken, 0)
    }

    companion object {
        /**
         * Key of the String extra that onCreate passes to showError.
         */
        const val EXTRA_MESSAGE = "message"
    }
}
