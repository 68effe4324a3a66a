package vip.dnamedia.tv.ui

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import vip.dnamedia.tv.R
import vip.dnamedia.tv.waitUntil

/** The root of the layout an activity set as its content, for a binding's `bind`. */
val Activity.content: View get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** Waits for the next screen [this] starts, and returns its intent. */
fun Activity.waitForStart(): Intent {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    return shadowOf(this).nextStartedActivity
}

/** The class name of the screen an intent opens. */
val Intent.screen: String get() = component!!.className

/** Item [position] of a list, made and bound by the list's own adapter (off screen, so any position). */
fun RecyclerView.bound(position: Int): View {
    @Suppress("UNCHECKED_CAST") val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return a.createViewHolder(this, a.getItemViewType(position)).also { a.bindViewHolder(it, position) }.itemView
}

/** The label of each item of a list: a chip's text, a card's or a rail's title. */
fun RecyclerView.labels(): List<String> = (0 until (adapter?.itemCount ?: 0)).map { i ->
    val v = bound(i)
    (v.findViewById<TextView>(R.id.title) ?: v.findViewById(R.id.rowTitle) ?: v as TextView).text.toString()
}

/** Clicks the item of a list labelled [label], as OK on it does. */
fun RecyclerView.click(label: String) {
    val i = labels().indexOf(label)
    check(i >= 0) { "no \"$label\" in ${labels()}" }
    bound(i).performClick()
}

/** The names of the items of a card grid or rail, in order. */
fun RecyclerView.cardNames(): List<String> = (adapter as CardAdapter).let { a -> (0 until a.itemCount).map { a.item(it)!!.name } }

/** A remote key, down then up, to [this] screen; a direction no view takes moves the focus, as the window does. */
fun Activity.press(code: Int) {
    val direction = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    )[code]
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        val handled = dispatchKeyEvent(KeyEvent(action, code))
        if (!handled && direction != null && action == KeyEvent.ACTION_DOWN) {
            focused?.let { it.focusSearch(direction)?.requestFocus(direction) }
        }
        ShadowLooper.idleMainLooper()
    }
}

/** The focused view of the screen's window. */
val Activity.focused: View? get() = window.decorView.findFocus()

/** The text of the focused view, when it is a text (a chip, a button). */
val Activity.focusedText: String? get() = (focused as? TextView)?.text?.toString()
