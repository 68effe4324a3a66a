/*
 * Switches one shared layout between a loading spinner and an error panel by toggling visibility;
 * callers show loading first, then either hide it or show an error.
 */
package vip.dnamedia.tv.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import vip.dnamedia.tv.R

/**
 * Drives the shared "state" layout: a loading spinner, or an error message with
 * Retry and an optional secondary (Back) button.
 */
class StateView(root: View) {
    private val container: View = root
    private val progress: View = root.findViewById(R.id.stateProgress)
    private val errorGroup: View = root.findViewById(R.id.stateErrorGroup)
    private val message: TextView = root.findViewById(R.id.stateMessage)
    private val retry: Button = root.findViewById(R.id.stateRetry)
    private val secondary: Button = root.findViewById(R.id.stateSecondary)
    /** The layout's own label, put back when a call gives none. */
    private val secondaryLabel: CharSequence = secondary.text

    val isVisible: Boolean get() = container.visibility == View.VISIBLE
    /**
     * Reports false when the container is hidden, even though hide leaves the error group visible.
     */
    val isShowingError: Boolean get() = isVisible && errorGroup.visibility == View.VISIBLE

    fun showLoading() {
        container.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        errorGroup.visibility = View.GONE
    }

    fun showError(text: String, onRetry: () -> Unit, onBack: (() -> Unit)?, backLabel: String? = null) {
        container.visibility = View.VISIBLE
        progress.visibility = View.GONE
        errorGroup.visibility = View.VISIBLE
        message.text = text
        // Each call replaces the listeners, so only the latest callbacks run.
        retry.setOnClickListener { onRetry() }
        if (onBack != null) {
            secondary.visibility = View.VISIBLE
            // With no label, this restores the layout's original text, so a custom label from an
            // earlier call does not stick.
            secondary.text = backLabel ?: secondaryLabel
            secondary.setOnClickListener { onBack() }
        } else secondary.visibility = View.GONE
        // Posted so focus is requested after the newly shown views are laid out.
        retry.post { retry.requestFocus() }
    }

    /**
     * Hides only the container; the next show call resets the inner visibility.
     */
    fun hide() { container.visibility = View.GONE }
}
