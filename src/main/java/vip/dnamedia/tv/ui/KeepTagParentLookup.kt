package vip.dnamedia.tv.ui

import android.view.View

internal object KeepTagParentLookup : (View) -> View? {
    /**
     * Returns null when the parent is not a View, as at the hierarchy root or when detached.
     */
    override fun invoke(view: View): View? = view.parent as? View
}
