package vip.dnamedia.tv.ext

import vip.dnamedia.tv.core.EmbyItem

/**
 * A catalog title from some [source]; [key] identifies the same title by
 * kind, normalized name and year.
 */
class CatalogTitle(
    val kind: String,
    val title: String,
    val year: Int?,
    val overview: String?,
    val source: String,
    val sourceId: String?,
    val libraryItem: EmbyItem?,
) {
    /**
     * "The Matrix" from 1999 gives "movie|the matrix|1999" when kind is "movie"; a missing year
     * becomes 0.
     */
    val key: String get() = "$kind|${norm(title)}|${year ?: 0}"

    companion object {
        /**
         * Runs of non a-z0-9 characters become one space, so "Spider-Man: Home" gives "spider man
         * home".
         */
        fun norm(s: String?) = s.orEmpty().lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    }
}
