/*
 * Returns a view's parent as a View, or null when that parent is not a View.
 */
package vip.dnamedia.tv.ui

import android.view.View

internal val View.parentView: View?
    get() {
        return parent as? View
    }
