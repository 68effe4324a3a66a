/*
 * Immutable row value pairing a request's title, status and counts with two per-viewer flags.
 */
package vip.dnamedia.tv.core

data class RequestBoardRow(
    val groupKey: String,
    val requestId: String,
    val title: String,
    val kind: String,
    val year: Int?,
    val status: String,
    val requesters: Int,
    val supporters: Int,
    val mine: Boolean,
    val voted: Boolean
)
