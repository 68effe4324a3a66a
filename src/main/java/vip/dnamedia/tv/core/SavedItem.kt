package vip.dnamedia.tv.core

/** One saved title. */
data class SavedItem(
    val embyItemId: String,
    val itemType: String,
    val title: String?,
    val posterUrl: String?,
    val createdAt: Long?,
)
