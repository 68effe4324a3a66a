package vip.dnamedia.tv.core

/** Keeps one item per title (canonicalKey); the first occurrence wins. */
fun oneCopyPerTitle(items: List<EmbyItem>): List<EmbyItem> =
    items.distinctBy { it.canonicalKey }
