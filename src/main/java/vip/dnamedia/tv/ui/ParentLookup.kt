/*
 * Returns a view's parent, or null if that parent isn't a View.
 */
package vip.dnamedia.tv.ui

import android.view.View

internal object ParentLookup : (View) -> View? {
    override fun invoke(view: View): View? = view.parent as? View
}
