package vip.dnamedia.tv.core

/**
 * A tiny resolver for building Emby image URLs. The same class decides which
 * image to use for a poster card (series art as fallback for episodes), and which
 * for the wide "thumb" card.
 */
class ImageUrls(private val baseUrl: String) {

    companion object {
        const val POSTER_WIDTH = 320
        const val THUMB_WIDTH = 480
        const val BACKDROP_WIDTH = 1280
        const val LOGO_WIDTH = 500
        const val QUALITY = 85
    }

    private fun url(itemId: String, kind: String, tag: String?, maxWidth: Int, index: Int? = null): String {
        val sb = StringBuilder(baseUrl.trimEnd('/'))
        sb.append("/Items/").append(itemId).append("/Images/").append(kind)
        // The index becomes a path segment, e.g. ".../Images/Backdrop/0".
        if (index != null) sb.append('/').append(index)
        sb.append("?maxWidth=").append(maxWidth).append("&quality=").append(QUALITY)
        // Item "42", Primary, tag "abc", width 320 gives
        // "/Items/42/Images/Primary?maxWidth=320&quality=85&tag=abc"; with no tag the query ends
        // at quality.
        if (tag != null) sb.append("&tag=").append(tag)
        return sb.toString()
    }

    /** Portrait poster — episodes without their own Primary fall back to the series poster (never the wide Thumb). */
    fun poster(item: EmbyItem, maxWidth: Int = POSTER_WIDTH): String? {
        item.imageTags["Primary"]?.let { return url(item.id, "Primary", it, maxWidth) }
        // The series fallback needs both the series id and its tag; if either is missing the
        // result is null.
        if (item.isEpisode && item.seriesId != null && item.seriesPrimaryImageTag != null) {
            return url(item.seriesId, "Primary", item.seriesPrimaryImageTag, maxWidth)
        }
        return null
    }

    /**
     * Wide card — an episode's own Primary, else Thumb, else the parent's Thumb,
     * else the first backdrop, else the poster.
     */
    fun thumb(item: EmbyItem, maxWidth: Int = THUMB_WIDTH): String? {
        if (item.isEpisode) {
            item.imageTags["Primary"]?.let { return url(item.id, "Primary", it, maxWidth) }
        }
        item.imageTags["Thumb"]?.let { return url(item.id, "Thumb", it, maxWidth) }
        if (item.parentThumbItemId != null && item.parentThumbImageTag != null) {
            return url(item.parentThumbItemId, "Thumb", item.parentThumbImageTag, maxWidth)
        }
        // Both fallbacks get the thumb's width, not their own defaults.
        return backdrop(item, maxWidth) ?: poster(item, maxWidth)
    }

    /** Backdrop, own first then parent fallback. */
    fun backdrop(item: EmbyItem, maxWidth: Int = BACKDROP_WIDTH): String? {
        item.backdropImageTags.firstOrNull()?.let { return url(item.id, "Backdrop", it, maxWidth, 0) }
        if (item.parentBackdropItemId != null) {
            val parentTag = item.parentBackdropImageTags.firstOrNull()
            // Index 0 pairs with the first tag. A parent id with no tags gives null.
            if (parentTag != null) return url(item.parentBackdropItemId, "Backdrop", parentTag, maxWidth, 0)
        }
        return null
    }

    fun logo(item: EmbyItem, maxWidth: Int = LOGO_WIDTH): String? =
        item.imageTags["Logo"]?.let { url(item.id, "Logo", it, maxWidth) }
}
