package vip.dnamedia.tv

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import vip.dnamedia.tv.ui.MainActivity

/**
 * The app's start, with Robolectric as its Android host: launches MainActivity as the launcher
 * does, then reads lines from standard input (a remote key, `type <text>`, `wait <seconds>`,
 * `shot <file.png>`, `quit`) and after each prints the front screen, the focused view and the
 * visible texts in screen order. Not a test: the README says how to run it.
 */
object Remote {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Request.method(RemoteSession::class.java, "run"))
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteSession {
    private val app = RuntimeEnvironment.getApplication()
    // The task's activities, the front one last: the host's part of Android.
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var lastToast: CharSequence? = null

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "enter" to KeyEvent.KEYCODE_ENTER, "back" to KeyEvent.KEYCODE_BACK,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "rewind" to KeyEvent.KEYCODE_MEDIA_REWIND,
        "forward" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "menu" to KeyEvent.KEYCODE_MENU,
    )

    @Test
    fun run() {
        // A TV has no touch screen: its windows are not in touch mode, so focus goes to any focusable view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Robolectric's Activity.getCurrentFocus answers only what was set on it: the host keeps it
        // on the view that has the focus, as Android's window does.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: Activity, state: Bundle?) =
                a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
                    shadowOf(a).setCurrentFocus(now)
                }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        settle(500)
        report()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            when {
                cmd == "quit" -> break
                cmd == "type" -> (focused() as? EditText)?.let { it.text.insert(it.selectionStart.coerceAtLeast(0), arg) }
                    ?: println("(no text field has the focus)")
                cmd == "wait" -> settle(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                cmd == "shot" -> screenshot(File(arg.ifEmpty { "screen.png" }))
                cmd in keys -> press(keys.getValue(cmd))
                else -> println("? keys: ${keys.keys.joinToString(" ")}; type <text>; wait <seconds>; shot <file.png>; quit")
            }
            settle(300)
            report()
        }
        stack.reversed().forEach(::close)
    }

    private fun front(): Activity? = stack.lastOrNull()?.get()

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The root of the window that has the keys: an open dialog's, else the front screen's. */
    private fun window(): View? = (dialog()?.window ?: front()?.window)?.decorView

    private fun focused(): View? = window()?.findFocus()

    /** A key as the remote sends it, down then up, to the open dialog or the front screen. */
    private fun press(code: Int) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(now, now, action, code, 0)
            val d = dialog()
            val handled = d?.dispatchKeyEvent(event) ?: front()?.dispatchKeyEvent(event) ?: return
            // A direction key no view takes moves the focus, as Android's window does.
            val dir = when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                else -> null
            }
            if (!handled && dir != null && action == KeyEvent.ACTION_DOWN) {
                focused()?.let { it.focusSearch(dir)?.requestFocus(dir) }
            }
        }
    }

    // ---- the host's part: the task's screens, the front one resumed, the others stopped ----

    private var resumed: ActivityController<out Activity>? = null

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        resumed?.pause()?.stop()
        resumed = Robolectric.buildActivity(cls, intent).also { stack += it }.setup()
    }

    private fun close(c: ActivityController<out Activity>) {
        stack.remove(c)
        if (c === resumed) {
            c.pause().stop()
            resumed = null
        }
        c.destroy()
    }

    private fun closeFinished() = stack.filter { it.get().isFinishing }.forEach(::close)

    private fun toFront() {
        val top = stack.lastOrNull() ?: return
        if (top === resumed) return
        resumed?.pause()?.stop()
        resumed = top.restart().resume()
    }

    /** Lets the app's clock and its network work run for [ms], starting and finishing screens as Android would. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            while (true) {
                start(shadowOf(app).nextStartedActivity ?: break)
                shadowOf(Looper.getMainLooper()).idle()
            }
            closeFinished()
            toFront()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className ?: return
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.get().finish() }
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfLast { it.get().javaClass.name == name }
            if (i >= 0) {
                stack.drop(i + 1).forEach { it.get().finish() }
                if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                    // The screen stays and gets the new intent.
                    closeFinished()
                    stack[i].newIntent(intent)
                    // Android recreates a screen with the intent it holds, which onNewIntent may have set.
                    ReflectionHelpers.setField(stack[i], "intent", stack[i].get().intent)
                    toFront()
                    return
                }
                stack[i].get().finish()
            }
        }
        closeFinished()
        launch(intent)
    }

    private fun report() {
        val a = front() ?: return println("(no screen)")
        val root = window() ?: return
        val focus = root.findFocus()
        println("== ${a.javaClass.simpleName}${if (dialog() != null) " + dialog" else ""}")
        println("focus: ${focus?.let(::describe) ?: "none"}")
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
        texts(root).sortedWith(compareBy({ it.first.top }, { it.first.left })).forEach { println("  ${it.second}") }
    }

    private fun describe(v: View): String {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        return listOfNotNull(v.javaClass.simpleName, id?.let { "#$it" }, text?.let { "\"$it\"" }).joinToString(" ")
    }

    /** The shown texts under [v] with where they are on screen. */
    private fun texts(v: View): List<Pair<Rect, String>> {
        if (!v.isShown) return emptyList()
        val rect = Rect()
        if (v is TextView) {
            val text = v.text?.toString()?.takeIf { it.isNotBlank() }
                ?: (v as? EditText)?.hint?.let { "[$it]" }
            return if (text != null && v.getGlobalVisibleRect(rect)) listOf(rect to text.replace('\n', ' ')) else emptyList()
        }
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
    }

    private fun screenshot(file: File) {
        val root = front()?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // An open dialog is drawn over the screen, where it stands.
        dialog()?.window?.decorView?.let { d ->
            val at = IntArray(2).also(d::getLocationOnScreen)
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            d.draw(canvas)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
