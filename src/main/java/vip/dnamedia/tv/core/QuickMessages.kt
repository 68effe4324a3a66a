/*
 * Holds the fixed list of preset quick messages in a set order, and every preset here has kind
 * chat.
 */
package vip.dnamedia.tv.core

object QuickMessages {
    val PRESETS = listOf(
        QuickMessage("pause", "chat"),
        QuickMessage("break5", "chat"),
        QuickMessage("brb", "chat"),
        QuickMessage("restroom", "chat"),
        QuickMessage("smoke", "chat"),
        QuickMessage("snack", "chat"),
        QuickMessage("doorbell", "chat"),
        QuickMessage("ready", "chat"),
    )
}
