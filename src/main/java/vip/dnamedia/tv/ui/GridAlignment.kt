package vip.dnamedia.tv.ui

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView

/**
 * Pins a [BaseGridView]'s scroll window to the start of its viewport at [keylinePx], instead of the
 * default Leanback centering (which keeps the focused item mid-view).
 */
fun BaseGridView.alignToStart(keylinePx: Int) {
    windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
    windowAlignmentOffset = keylinePx
    // With the percent disabled, only the pixel offset places the keyline.
    windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
    itemAlignmentOffset = 0
    itemAlignmentOffsetPercent = 0f
    setItemAlignmentOffsetWithPadding(false)
}

/**
 * Fixes the row to [cardHeightPx]: sets the row height AND the view height (card height plus
 * vertical padding).
 */
fun HorizontalGridView.fixRowHeight(cardHeightPx: Int) {
    setRowHeight(cardHeightPx)
    // Needs existing layoutParams. Padding is added: a 200px card with 16px top and bottom padding
    // gives a 232px view.
    layoutParams = layoutParams.apply { height = paddingTop + cardHeightPx + paddingBottom }
}
