/*
 * Bundles a rail's items with its display style and optional browse and genre settings.
 */
package vip.dnamedia.tv.core

/** A titled rail of items. */
data class HomeRow(
    val key: String,
    val title: String,
    val kicker: String?,
    val items: List<EmbyItem>,
    val style: RailStyle = RailStyle.POSTER,
    val browseParentId: String? = null,
    val browseTypes: String? = null,
    val browseTitle: String? = null,
    val genres: List<String> = emptyList(),
) {
    /**
     * False for the POSTER default and any style other than WIDE.
     */
    val wide get() = style == RailStyle.WIDE
}
