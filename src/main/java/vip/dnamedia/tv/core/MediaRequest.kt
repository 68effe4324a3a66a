package vip.dnamedia.tv.core

/** A piece of content the user asked to have added. */
data class MediaRequest(
    val id: String,
    val kind: String,
    val title: String,
    val year: Int?,
    val notes: String?,
    val status: String,
    val adminNote: String?,
    val createdAt: Long?,
)
