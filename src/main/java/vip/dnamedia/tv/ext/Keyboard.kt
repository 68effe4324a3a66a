package vip.dnamedia.tv.ext

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** The on-screen keyboard on a TV: opened by selecting a field, closed when its action runs. */
object Keyboard {
    /** Opens the keyboard on select; the keyboard's action key or Enter hides it and runs [onAction]. */
    fun prepare(field: EditText, onAction: () -> Unit) {
        openOnSelect(field)
        field.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (enter || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO
            ) {
                hide(field)
                onAction()
                true
            } else false
        }
    }

    fun openOnSelect(field: EditText) {
        field.showSoftInputOnFocus = false
        field.setOnClickListener { imm(field).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun hide(field: EditText) {
        imm(field).hideSoftInputFromWindow(field.windowToken, 0)
    }

    private fun imm(field: EditText) =
        field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
