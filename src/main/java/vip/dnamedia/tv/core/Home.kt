package vip.dnamedia.tv.core

/** Keeps one item per title (canonicalKey); the first occurrence wins. */
fun List<EmbyItem>.oneCopyPerTitle(): List<EmbyItem> =
    distinctBy { it.canonicalKey }
