package vip.dnamedia.tv.core

/** A streaming service shown on the Services grid, backed by an Emby collection. */
data class Service(
    val id: String,         // Emby collection id
    val name: String,       // Emby collection name
    val count: Int,
    val overview: String?,  // may be null
    val item: EmbyItem,     // the collection item
) {
    /** Name to show for this service, see [ServiceBrands.displayName]. */
    val displayName: String get() = ServiceBrands.displayName(name)
}
